/*
 * Runs as an AsyncTask. doInBackground takes the URL, post data and referer from the execute
 * arguments, opens the request through invokeRequest, hands the body to consumeInputStream and
 * closes it afterwards. Each failure, whether an error status or an IOException, goes through
 * exactNcePlace and then _handleNce. exactNcePlace records where and why the failure happened.
 * _handleNce sets networkCommunicationError and calls the overridable onNetworkCommunicationError.
 */
package com.alsafen.parking.fetchers;

import android.os.AsyncTask;
import android.util.Pair;

import com.alsafen.parking.Log;
import com.alsafen.parking.utils.Http;
import com.alsafen.parking.utils.SizedStack;
import com.alsafen.parking.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Base of the fetchers. execute(url, postData, referer) runs the request off the main thread and
 * hands consumeInputStream's result (null on any failure) to onPostExecute on the main thread.
 * Network errors are recorded here.
 */
public class Fetcher<T> extends AsyncTask<Object, Void, T> implements AbstractFetcher
{
    private static final String TAG = "Fetcher";

    /**
     * Stays true once any failure has been handled; nothing here resets it.
     */
    protected boolean networkCommunicationError = false;
    protected String xStackTrace = null;
    protected Throwable exactNceException = null;
    protected String exactNcePlace = null;
    /**
     * A history of (place, throwable) pairs, filled by pushRecentNce; its size bound is
     * SizedStack's.
     */
    protected SizedStack<Pair<String, Throwable>> recentNCE = new SizedStack<>(10);
    protected String recentResponseMessage = null;
    /**
     * Zero until a request connects; -1 when the status could not be read.
     */
    protected int recentResponseCode = 0;

    public Fetcher()
    {
        super();
    }

    @Override
    protected T doInBackground(final Object... params)
    {
        try {
            // params must hold a URL, then the post data and the referer as strings or null;
            // another type throws a ClassCastException, which this catch does not take.
            final InputStream in = invokeRequest((URL) params[0], (String) params[1], (String) params[2], null);
            if (in == null) {
                _handleNce();
                return null;
            }
            try {
                return consumeInputStream(in);
            } finally {
                // Closes the stream even when consumeInputStream throws; an IOException from
                // either is then handled by the catch below.
                in.close();
            }
        } catch (final IOException e) {
            exactNcePlace("Fetcher#doInBackground", e);
            _handleNce();
            return null;
        }
    }

    @Override
    protected void onPostExecute(final T result)
    {
        super.onPostExecute(result);
    }

    /** Turns the response body into the result; the base fetcher keeps none. */
    protected T consumeInputStream(final InputStream in) throws IOException
    {
        return null;
    }

    /** The response body, or null (with the code and message recorded) when the server answers an error. */
    @Override
    public InputStream invokeRequest(final URL url, final String postData, final String referer, final String contentType) throws IOException
    {
        final HttpURLConnection connection = Http.httpRq(url, postData, referer, contentType);
        connection.connect();
        // The fallback -1 given to xSafe falls outside 200..299, so an unreadable status counts as
        // an error.
        recentResponseCode = Utils.xSafe(connection::getResponseCode, -1);
        setRecentResponseMessage(Utils.xSafe(connection::getResponseMessage, null));
        // Only 2xx codes return the body; a 304 or a 404, for example, is recorded as an error and
        // yields null.
        if (recentResponseCode >= 200 && recentResponseCode < 300)
            return connection.getInputStream();
        exactNcePlace("Fetcher#invokeRequest", new IOException(url + ": " + recentResponseCode + " " + recentResponseMessage));
        // Disconnects only on the error path; on success the caller owns the returned stream.
        connection.disconnect();
        return null;
    }

    @Override
    public void exactNcePlace(final String place, final Throwable e)
    {
        exactNcePlace = place;
        exactNceException = e;
        xStackTrace = e == null ? null : android.util.Log.getStackTraceString(e);
        // Each recorded failure is also logged and pushed onto recentNCE.
        pushRecentNce(new Pair<>(place, e));
    }

    @Override
    public void _handleNce()
    {
        networkCommunicationError = true;
        onNetworkCommunicationError();
    }

    @Override
    public Runnable getNCEHandler(final URL url)
    {
        // Ignores the URL: every handler it returns calls this fetcher's own _handleNce.
        return this::_handleNce;
    }

    /** Called on each network error; subclasses tell the user. */
    protected void onNetworkCommunicationError()
    {
        Log.i(TAG, "network error at " + exactNcePlace + ": " + exactNceException);
    }

    protected void setRecentResponseMessage(final String recentResponseMessage)
    {
        this.recentResponseMessage = recentResponseMessage;
    }

    protected void pushRecentNce(final Pair<String, Throwable> nce)
    {
        Log.d(TAG, "network error at " + nce.first, nce.second);
        recentNCE.push(nce);
    }
}
