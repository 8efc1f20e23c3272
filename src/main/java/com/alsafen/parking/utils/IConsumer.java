/*
 * A one-argument callback that returns nothing, usable as a lambda.
 */
package com.alsafen.parking.utils;

@FunctionalInterface
public interface IConsumer<T> {
	public void accept(T t);
}
