/*
 * Holds a Parcelable as marshalled Parcel bytes so it can pass through Java serialization;
 * readResolve swaps in the Parcelable it rebuilds.
 */
package com.alsafen.parking.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ObjectStreamException;

public class SerializerOfParcellable<T extends Parcelable> implements SmartSerializable.ReadResolve {

	private byte[] data = null;

	public SerializerOfParcellable(T args) {
		Parcel p = Parcel.obtain();
		try {
			p.writeValue(args);
			data = p.marshall();
		} finally {
			p.recycle();
		}
	}

	@Override
	public Object readResolve() throws ObjectStreamException {
		if (data != null) {
			Parcel p = Parcel.obtain();
			try {
				p.unmarshall(data, 0, data.length);
				p.setDataPosition(0);
				// readValue relies on the type marker writeValue wrote and finds the Parcelable
				// class through this class's loader.
				return p.readValue(getClass().getClassLoader());
			} finally {
				p.recycle();
			}
		}
		return null;
	}

}
