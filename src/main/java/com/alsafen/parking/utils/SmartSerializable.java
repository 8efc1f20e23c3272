/*
 * Marks Serializable types whose subinterfaces declare the writeReplace or readResolve hook that
 * serialization calls by reflection.
 */
package com.alsafen.parking.utils;

import java.io.ObjectStreamException;
import java.io.Serializable;

public interface SmartSerializable extends Serializable {

	public interface ReadResolve extends SmartSerializable {
		public abstract Object readResolve() throws ObjectStreamException;
	}

	public interface WriteReplace extends SmartSerializable {
		public Object writeReplace() throws ObjectStreamException;
	}

}
