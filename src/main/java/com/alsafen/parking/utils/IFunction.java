/*
 * Maps one value of type T to a result of type R.
 */
package com.alsafen.parking.utils;

@FunctionalInterface
public interface IFunction<T, R> {
	public R apply(T t);
}
