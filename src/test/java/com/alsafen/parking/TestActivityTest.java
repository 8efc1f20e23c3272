/*
 * Checks that TestActivity prints "OK" when set up, and that SerializableRectF and
 * SerSpannableStringBuilder survive a BaseUtils.cloneSerializable round trip with their values and
 * span positions intact.
 */
package com.alsafen.parking;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.alsafen.parking.utils.SerSpannableStringBuilder;
import com.alsafen.parking.utils.SerializableRectF;
import com.robinlabs.utils.BaseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Test
    public void clonesSerPairHoldingAnIntentAndPrintsOk() {
        // System.out is swapped for a buffer while the activity sets up and is restored in
        // finally, so a failure still leaves the real stream in place.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Robolectric.buildActivity(TestActivity.class).setup();
        } finally {
            System.setOut(out);
        }
        assertEquals("OK", printed.toString().trim());
    }

    @Test
    public void aRectAndASpannedTextSurviveSerialization() throws Exception {
        assertEquals(new RectF(1, 2, 30, 40), new RectF(BaseUtils.cloneSerializable(new SerializableRectF(1, 2, 30, 40))));

        SerSpannableStringBuilder text = new SerSpannableStringBuilder("Allow the microphone?");
        // The bold span covers characters 10 to 20, and the copy must report the same bounds for
        // its span.
        text.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 10, 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SerSpannableStringBuilder copy = BaseUtils.cloneSerializable(text);
        assertEquals("Allow the microphone?", copy.toString());
        StyleSpan bold = copy.getSpans(0, copy.length(), StyleSpan.class)[0];
        assertEquals(10, copy.getSpanStart(bold));
        assertEquals(20, copy.getSpanEnd(bold));
    }
}
