package com.alsafen.parking;

import static org.junit.Assert.assertEquals;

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
}
