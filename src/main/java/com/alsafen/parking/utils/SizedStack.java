package com.alsafen.parking.utils;

import java.util.Stack;

public class SizedStack<T> extends Stack<T> {
	
	private int maxSize;

	public SizedStack(int size) {
		super();
		this.maxSize = size;
	}

	/**
	 * Drops the oldest (bottom) items first. With maxSize 3 holding a, b, c, pushing d leaves b,
	 * c, d.
	 */
	@Override
	public T push(T object) {
		//If the stack is too big, remove elements until it's the right size.
		while (this.size() >= this.maxSize) {
			this.remove(0);
		}
		return super.push(object);
	}
}
