package com.alsafen.parking.fetchers;

import com.robinlabs.utils.BaseUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Defers reading one response field. invoke may block on the network and throws IOException if the
 * connection fails.
 */
public final class Fetcher$$ExternalSyntheticLambda0 implements BaseUtils.Function0X {
    // 0 reads the response code, any other value the response message
    public final int kind;
    public final HttpURLConnection connection;

    public Fetcher$$ExternalSyntheticLambda0(HttpURLConnection connection, int kind) {
        this.kind = kind;
        this.connection = connection;
    }

    @Override
    public final Object invoke() throws IOException {
        switch (kind) {
            case 0:
                return Integer.valueOf(this.connection.getResponseCode());
            default:
                return this.connection.getResponseMessage();
        }
    }
}
