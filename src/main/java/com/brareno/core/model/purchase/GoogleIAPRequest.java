/*
 * Holds an in-app product id and a payload, set only through the two-argument constructor; the
 * no-argument constructor leaves both null.
 */
package com.brareno.core.model.purchase;

public class GoogleIAPRequest {
  private String inappId;
  private String payload;

  public GoogleIAPRequest() {
  }

  public GoogleIAPRequest(String inappId, String payload) {
    this.inappId = inappId;
    this.payload = payload;
  }

  public String getDeveloperPayload() {
    return payload;
  }

  public String getInAppProductId() {
    return inappId;
  }

  @Override
  public String toString() {
    return "GoogleIAPRequest [inappId=" + inappId + ", payload=" + payload + "]";
  }
}
