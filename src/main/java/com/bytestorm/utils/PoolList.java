package com.bytestorm.utils;

import java.util.ArrayList;

/**
 * A fixed pool of elements. addNewChecked takes a free element and remove gives it back; both are
 * safe to call from different threads.
 */
public class PoolList<E> {
	private final ArrayList<E> free;

	public PoolList(int capacity) {
		this.free = new ArrayList<E>(capacity);
	}

	public synchronized void addPoolElement(E element) {
		free.add(element);
	}

	/**
	 * Returns a free element, or null when all of them are taken.
	 */
	public synchronized E addNewChecked() {
		return free.isEmpty() ? null : free.remove(free.size() - 1);
	}

	public synchronized void remove(E element) {
		free.add(element);
	}
}
