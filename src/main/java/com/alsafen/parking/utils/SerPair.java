/*
 * A two-field pair that Java serialization can write; when the second value is Parcelable but not
 * Serializable, writeReplace substitutes a pair whose second value is wrapped in
 * SerializerOfParcellable.
 */
package com.alsafen.parking.utils;

import android.os.Parcelable;

import com.robinlabs.utils.BaseUtils;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class SerPair<X, Y> implements SmartSerializable.WriteReplace {
	public X first = null;
	public Y second = null;

	public SerPair(X a, Y b) {
		first = a;
		second = b;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SerPair))
			return false;
		SerPair p = (SerPair) o;
		return BaseUtils.eq(p.first, first)
				&& BaseUtils.eq(p.second, second);
	}

	@Override
	public int hashCode() {
		// XOR of the field hashes: hashes 5 and 3 give 6, and equal hashes on both sides give 0.
		return (first == null ? 0 : first.hashCode())
				^ (second == null ? 0 : second.hashCode());
	}

	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder("SerPair{");
		sb.append(String.valueOf(first)).append(" ").append(String.valueOf(second)).append("}");
		return sb.toString();
	}
	
	public static class Exception extends java.io.ObjectStreamException {
		public Exception() {
			super("Second pair element should Parcelable or Serializable");
		};

	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		if (second != null) {
			// Only second is inspected; a value that is neither Serializable nor Parcelable throws
			// SerPair.Exception.
			if( !(second instanceof Serializable)){
				if (second instanceof android.os.Parcelable)
					return new SerPair<X, SerializerOfParcellable>(first,
						new SerializerOfParcellable((Parcelable)second));
				throw new SerPair.Exception();
			}
		}
		return this;
	}
}
