/*
 * Tests JsonDomFetcher's asynchronous path: execute posts a JSON body to the local token endpoint,
 * and onPostExecute delivers the bound TokenResponse on the main looper. A rejected secret
 * delivers null and leaves networkCommunicationError set with the HTTP code 401.
 */
package com.alsafen.parking.fetchers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alsafen.parking.model.oauth.TokenResponse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class JsonDomFetcherTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    private final List<Object> delivered = new ArrayList<>();

    /**
     * The subclass records the looper it ran on, then the result; the loop idles the main looper
     * every 20 ms until delivery or for at most 10 s.
     */
    private JsonDomFetcher<TokenResponse> post(final String body) throws Exception {
        final JsonDomFetcher<TokenResponse> f = new JsonDomFetcher<TokenResponse>(TokenResponse.class) {
            @Override
            protected void onPostExecute(final TokenResponse result) {
                super.onPostExecute(result);
                delivered.add(Looper.myLooper());
                delivered.add(result);
            }
        };
        f.execute(new URL("https://data.test/token"), body, null);
        for (long end = System.currentTimeMillis() + 10000; delivered.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
        return f;
    }

    @Test
    public void executePostsTheBodyAndHandsTheBoundBeanToTheMainThread() throws Exception {
        final JsonDomFetcher<TokenResponse> f = post("{\"client_id\":\"robin\",\"client_secret\":\"robin-secret\"}");
        // The result is handed over on the main thread, not on the worker.
        assertSame(Looper.getMainLooper(), delivered.get(0));
        final TokenResponse token = (TokenResponse) delivered.get(1);
        assertEquals(Long.valueOf(3600), token.getExpiresIn());
        assertTrue(token.isNotExpired());
        assertFalse(f.networkCommunicationError);

        delivered.clear();
        final JsonDomFetcher<TokenResponse> refused = post("{\"client_id\":\"robin\",\"client_secret\":\"guess\"}");
        // The delivery still happens on rejection, but with a null result.
        assertNull(delivered.get(1));
        assertTrue(refused.networkCommunicationError);
        assertEquals(401, refused.recentResponseCode);
    }
}
