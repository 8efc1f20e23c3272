/*
 * Runs fetches as FutureTasks on App.self.tpx, each bound to its own new ConcurrentFetcher so the
 * error state the fetch records stays with that task. The static new* methods only build a task
 * whose callable invokes a function on its owning fetcher, and the run* methods also submit it.
 * Callers then wait with safeGet or getWithError, which copies the owning fetcher's error details
 * into the caller's Fetcher. setLastOnboardingQuery does nothing here, so query-based feed tasks
 * leave no onboarding query behind.
 */
package com.alsafen.parking.fetchers;

import android.util.Pair;

import com.alsafen.parking.App;
import com.alsafen.parking.Log;
import com.alsafen.parking.RequestFormers;
import com.alsafen.parking.model.audioburst.ABFeed2;
import com.alsafen.parking.model.audioburst.ABRoute;

import java.net.URL;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kotlin.jvm.functions.Function1;

public class ConcurrentFetcher<T> extends Fetcher<T> implements AudioburstDataFetcher
{
    @Override
    public Object setLastOnboardingQuery(String query)
    {
        return null;
    }

    public class FFutureTask extends FutureTask<T>
    {
        /**
         * Label for callers; the callable never reads it, and tasks made by newFetchTask(ABRoute)
         * get none, so getQuery returns null for them.
         */
        protected String query = null;

        public FFutureTask(final Function1<ConcurrentFetcher<T>, T> function)
        {
            super(() -> function.invoke(ConcurrentFetcher.this));
        }

        public FFutureTask setQuery(final String query)
        {
            this.query = query;
            return this;
        }

        public String getQuery()
        {
            return query;
        }

        public T safeGet()
        {
            try {
                // Waits at most 10 seconds; a timeout, interruption, cancellation or exception in
                // the callable is logged and returns null, and a timed-out task is not cancelled
                // by this wait.
                return get(10, TimeUnit.SECONDS);
            } catch (ExecutionException | InterruptedException | CancellationException | TimeoutException e) {
                Log.d("Fetcher<T>", e.getMessage(), e);
                return null;
            }
        }

        public ConcurrentFetcher getFetcher()
        {
            return ConcurrentFetcher.this;
        }

        public T getWithError(final Fetcher dest)
        {
            try {
                final T output = get(10, TimeUnit.SECONDS);
                // A null result or an error flag on the owning fetcher both count as failure, and
                // the details go to dest before null is returned; exceptions from the wait skip
                // that export.
                if (output != null && !ConcurrentFetcher.this.networkCommunicationError)
                {
                    return output;
                }
                else
                {
                    exportErrorInfoInto(dest);
                    return null;
                }
            }
            catch (ExecutionException | InterruptedException | CancellationException | TimeoutException e)
            {
                Log.d("Fetcher<T>", e.getMessage(), e);
                return null;
            }
        }
    }

    private static ConcurrentFetcher<ABFeed2>.FFutureTask newFetchAbFeedTask(final String query)
    {
        return new ConcurrentFetcher<ABFeed2>().new FFutureTask((fetcher) ->
        {
            // Plain search: a string query, no top stories, and a unified request rather than a
            // direct URL.
            return fetcher.fetchABFeed2(query);
        }).setQuery(query);
    }

    public static ConcurrentFetcher<ABFeed2>.FFutureTask runFetchAbFeedTask(final String query)
    {
        final ConcurrentFetcher<ABFeed2>.FFutureTask rc = newFetchAbFeedTask(query).setQuery(query);
        App.self.tpx.submit(rc);
        return rc;
    }

    private static ConcurrentFetcher<ABRoute>.FFutureTask newFetchAbRouteTask(final String query)
    {
        return new ConcurrentFetcher<ABRoute>().new FFutureTask((fetcher) ->
            fetcher.fetchABRoute(RequestFormers.createAudioburstRoutingRq(query))
        ).setQuery(query);
    }

    private static ConcurrentFetcher<ABFeed2>.FFutureTask newFetchTask(final ABRoute route)
    {
        return new ConcurrentFetcher<ABFeed2>().new FFutureTask((fetcher) ->
            route.toABFeed(fetcher)
        );
    }

    public static <T> ConcurrentFetcher<ABRoute>.FFutureTask runFetchAbRouteTask(final String query)
    {
        final ConcurrentFetcher<ABRoute>.FFutureTask rc = newFetchAbRouteTask(query);
        App.self.tpx.submit(rc);
        return rc;
    }

    private static <T> ConcurrentFetcher<T>.FFutureTask newFetchTask(final URL url, final Class<T> format)
    {
        return new ConcurrentFetcher<T>().new FFutureTask((fetcher) -> fetcher.fetch(url, format));
    }

    public static <T> ConcurrentFetcher<T>.FFutureTask runFetchTask(final URL url, final Class<T> format, final String query)
    {
        final ConcurrentFetcher<T>.FFutureTask rc = ConcurrentFetcher.<T>newFetchTask(url, format).setQuery(query);
        App.self.tpx.submit(rc);
        return rc;
    }

    protected void exportErrorInfoInto(final Fetcher dest)
    {
        if (networkCommunicationError)
        {
            // Runs only when this fetcher saw a communication error; references are assigned, so
            // dest shares this instance's recentNCE object, and dest's onNetworkCommunicationError
            // runs last.
            dest.networkCommunicationError = networkCommunicationError;
            dest.xStackTrace = xStackTrace;
            dest.exactNceException = exactNceException;
            dest.exactNcePlace = exactNcePlace;
            dest.recentNCE = recentNCE;
            dest.setRecentResponseMessage(recentResponseMessage);
            dest.recentResponseCode = recentResponseCode;
            dest.onNetworkCommunicationError();
        }
    }

    @Override
    protected void pushRecentNce(final Pair<String, Throwable> nce)
    {
        // Stores on this instance so exportErrorInfoInto can later hand the entries to another
        // fetcher.
        recentNCE.push(nce);
    }

    @Override
    protected void setRecentResponseMessage(final String recentResponseMessage)
    {
        this.recentResponseMessage = recentResponseMessage;
    }
}
