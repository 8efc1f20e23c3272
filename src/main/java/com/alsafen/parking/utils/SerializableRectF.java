/*
 * A RectF usable with Java serialization; the constructors copy from four coordinates, a RectF or
 * an integer Rect.
 */
package com.alsafen.parking.utils;

import android.graphics.Rect;
import android.graphics.RectF;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializableRectF extends RectF implements Serializable {
    public SerializableRectF(float left, float top, float right, float bottom) {
        super(left, top, right, bottom);
    }

    public SerializableRectF(RectF r) {
        super(r);
    }

    public SerializableRectF(Rect r) {
        super(r);
    }

    // RectF is not Serializable, so its coordinates are written and read here.
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeFloat(left);
        out.writeFloat(top);
        out.writeFloat(right);
        out.writeFloat(bottom);
    }

    /**
     * Java evaluates the readFloat arguments left to right, so they come back in the left, top,
     * right, bottom order that writeObject used, filling the empty rectangle that RectF's
     * no-argument constructor built.
     */
    private void readObject(ObjectInputStream in) throws IOException {
        set(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
    }
}
