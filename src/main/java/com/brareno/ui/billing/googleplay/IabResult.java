/*
 * Pairs a billing result code with a readable message, built once in the constructor from the
 * caller's text and IabHelper's description of the code; isSuccess tests for the OK code only.
 */
package com.brareno.ui.billing.googleplay;

/**
 * Outcome of an in-app billing operation: a billing response code (0-8) or one of IabHelper's own
 * negative codes, with a message.
 */
public class IabResult {
	int response;
	String message;

	public IabResult(int response, String message) {
		this.response = response;
		// Blank or null text yields just the description, while "Timeout" yields "Timeout
		// (response: " followed by the description and ")".
		if (message == null || message.trim().length() == 0) {
			this.message = IabHelper.getResponseDesc(response);
		} else {
			this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
		}
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public String toString() {
		return "IabResult: " + getMessage();
	}
}
