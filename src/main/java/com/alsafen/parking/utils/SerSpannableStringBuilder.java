/*
 * A SpannableStringBuilder that Java serialization can write: writeObject puts the text and its
 * spans into a Parcel and stores the marshalled bytes, and readObject decodes them and appends the
 * result. The overridden edit methods only narrow the return type, so chained calls keep this
 * class.
 */
package com.alsafen.parking.utils;

import android.os.Parcel;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerSpannableStringBuilder extends SpannableStringBuilder implements Serializable {
    @Override
    public SpannableStringBuilder delete(int st, int en) {
        return super.delete(st, en);
    }

    public SerSpannableStringBuilder() {
        super();
    }

    public SerSpannableStringBuilder(CharSequence text, int start, int end) {
        super(text, start, end);
    }

    public SerSpannableStringBuilder(CharSequence text) {
        super(text);
    }

    @Override
    @SuppressWarnings("unchecked")
    public SerSpannableStringBuilder append(CharSequence text, Object what, int flags) {
        super.append(text, what, flags);
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public SerSpannableStringBuilder insert(int where, CharSequence tb, int start, int end) {
        super.insert(where, tb, start, end);
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public SerSpannableStringBuilder replace(int st, int en, CharSequence tb) {
        super.replace(st, en, tb);
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public SerSpannableStringBuilder append(CharSequence text, int start, int end) {
        super.append(text, start, end);
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public SerSpannableStringBuilder insert(int where, CharSequence tb) {
        super.insert(where, tb);
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public SerSpannableStringBuilder replace(final int st, final int en, CharSequence tb, int start, int end) {
        super.replace(st, en, tb, start, end);
        return this;
    }

    // SpannableStringBuilder is not Serializable: the text and its spans go as a marshalled Parcel.
    private void writeObject(ObjectOutputStream out) throws IOException {
        Parcel p = Parcel.obtain();
        try {
            TextUtils.writeToParcel(this, p, 0);
            // The whole Parcel goes out as one byte array, which readObject reads back with a
            // single call.
            out.writeObject(p.marshall());
        } finally {
            // Recycling in finally returns the Parcel to the pool even when writing the stream
            // fails.
            p.recycle();
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        byte[] data = (byte[]) in.readObject();
        Parcel p = Parcel.obtain();
        try {
            p.unmarshall(data, 0, data.length);
            // unmarshall leaves the read position at the end of the data, so it is reset before
            // decoding.
            p.setDataPosition(0);
            // Deserialization runs the no-argument SpannableStringBuilder constructor because that
            // class is not Serializable, so the builder starts empty and the decoded text is
            // appended to it.
            append(TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(p));
        } finally {
            p.recycle();
        }
    }

}
