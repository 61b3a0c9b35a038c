/*
 * A process-wide singleton that keeps toast queues and a state for each integer category, and
 * decides whether queued toasts may be taken. updateState records a category's state. When that
 * category has queued toasts, state 0 clears the shared suspended flag and asks PPDelegateImpl to
 * show a queued toast, and state 1 sets the flag. nextToast returns null while the flag is set.
 * The single suspended flag holds back every category at once.
 */
package com.brareno.ui.internal;

import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPDelegateImpl;

import java.util.HashMap;

/**
 *         Toast Queue State Handling Helper Class
 * 
 */
public class ExtendedToastQueueHelper {
	private static ExtendedToastQueueHelper instance;
	private boolean suspended;

	private HashMap<Integer, Integer> states = new HashMap<Integer, Integer>();
	private HashMap<Integer, ExtendedToastQueue> queues = new HashMap<Integer, ExtendedToastQueue>();

	/**
	 * The instance is created on the first call and then reused for the life of the process.
	 */
	public static ExtendedToastQueueHelper getInstance() {
		if (instance == null) {
			instance = new ExtendedToastQueueHelper();
		}
		return instance;
	}

	private boolean isQueueEmpty(int codeCategory) {
		return queues.get(codeCategory) == null
				|| queues.get(codeCategory).isEmpty();
	}

	public final ExtendedToastInfo nextToast(int codeCategory) {
		// Returns null when the category has no queue, has an empty queue, or the helper is
		// suspended; otherwise it removes and returns the head.
		return isQueueEmpty(codeCategory) || suspended ? null : queues.get(
				codeCategory).removeHead();
	}

	public final void updateState(PPDelegate delegate, int codeCategory,
			int state) {
		// The state is stored even when the queue is empty, so getMainState still sees it.
		states.put(codeCategory, state);

		// Ignore State Change On Empty Queue
		if (isQueueEmpty(codeCategory)) {
			return;
		}

		switch (state) {
		case 0: // idle: resume and show the queued toast
			suspended = false;
			((PPDelegateImpl) delegate).showQueuedToast(codeCategory);
			break;
		case 1: // busy: hold the queue
			suspended = true;
			break;
		}
	}

	public final void enqueueDefault(ExtendedToastInfo info) {
		// Always uses category 2 and creates its queue on first use.
		if (queues.get(2) == null) {
			queues.put(2, new ExtendedToastQueue());
		}
		queues.get(2).enqueue(info);
	}

	public final void resetStates(int... categories) {
		for (int category = 0; category < categories.length; category++) {
			states.put(categories[category], 0);
		}
	}

	public final int getMainState() {
		// Unboxes states.get(2), so it throws NullPointerException unless updateState or
		// resetStates has stored a state for category 2.
		return states.get(2);
	}
}
