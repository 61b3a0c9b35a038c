/*
 * A first-in, first-out queue of ExtendedToastInfo backed by an ArrayList: enqueue and offer
 * append at the tail, and poll and removeHead take from index 0. AbstractQueue's add, remove and
 * element methods are built on offer, poll and peek.
 */
package com.brareno.ui.internal;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Iterator;

public class ExtendedToastQueue extends AbstractQueue<ExtendedToastInfo> {
	private ArrayList<ExtendedToastInfo> items = new ArrayList<ExtendedToastInfo>();

	private ExtendedToastInfo peekHead() {
		return items.isEmpty() ? null : items.get(0);
	}

	/**
	 * Throws IndexOutOfBoundsException on an empty queue, whereas poll checks for emptiness first
	 * and returns null. remove(head) drops index 0, because the first element equal to head is
	 * head itself.
	 */
	public final ExtendedToastInfo removeHead() {
		ExtendedToastInfo head = items.get(0);
		items.remove(head);
		return head;
	}

	public final boolean enqueue(ExtendedToastInfo info) {
		// The assert runs only when assertions are enabled; otherwise a null is appended like any
		// other item.
		assert info != null;
		return items.add(info);
	}

	@Override
	public Iterator<ExtendedToastInfo> iterator() {
		return null;
	}

	@Override
	public boolean offer(ExtendedToastInfo object) {
		return enqueue(object);
	}

	@Override
	public ExtendedToastInfo peek() {
		return items.isEmpty() ? null : items.get(0);
	}

	@Override
	public ExtendedToastInfo poll() {
		return items.isEmpty() ? null : removeHead();
	}

	@Override
	public int size() {
		return items.size();
	}
}
