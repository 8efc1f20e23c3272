/*
 * Tests the base Fetcher: an XML answer from the local server is bound to a WhoisResources bean,
 * and a host that cannot be resolved gives null. A failed fetch sets networkCommunicationError,
 * calls onNetworkCommunicationError once, and records the exception both as exactNceException and
 * at the head of recentNCE.
 */
package com.alsafen.parking.fetchers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alsafen.parking.model.WhoisResources;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.net.UnknownHostException;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FetcherTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @Test
    public void fetchBindsTheXmlAnswerAndRecordsANetworkError() throws Exception {
        // A one-element array, so the anonymous subclass can count the calls to its handler.
        final int[] handled = {0};
        final Fetcher<Object> f = new Fetcher<Object>() {
            @Override
            protected void onNetworkCommunicationError() {
                handled[0]++;
            }
        };

        final WhoisResources w = f.fetch(new URL("https://data.test/whois?query-string=193.0.6.139"), WhoisResources.class);
        assertEquals("NL", w.getInetnum().getCountryCode());
        assertFalse(f.networkCommunicationError);

        // offline.test does not resolve, so fetch returns null instead of throwing.
        assertNull(f.fetch(new URL("https://offline.test/whois?query-string=193.0.6.139"), WhoisResources.class));
        assertTrue(f.networkCommunicationError);
        assertEquals(1, handled[0]);
        assertTrue(f.exactNceException instanceof UnknownHostException);
        // The newest entry in recentNCE pairs with the very same exception object.
        assertEquals(f.exactNceException, f.recentNCE.peek().second);
    }
}
