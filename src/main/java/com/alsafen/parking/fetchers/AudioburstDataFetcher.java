/*
 * Builds Audioburst requests and maps their JSON replies onto model classes by converting the JSON
 * to a DOM element and passing it to Xml.setPropertiesFrom. The string-query overloads of
 * fetchABFeed2 resolve either to a direct sapi.audioburst.com URL or to a URL and body from
 * RequestFormers.createUnifiedAbRq, and both routes end in fetchABFeed2(URL, boolean, String).
 * Each fetch returns null on failure: parse or mapping errors run an error Runnable, a null stream
 * from invokeRequest calls _handleNce instead, and the implementer's setLastOnboardingQuery
 * receives the final query before a unified request.
 */
package com.alsafen.parking.fetchers;

import androidx.core.util.Pair;

import com.alsafen.parking.App;
import com.alsafen.parking.RequestFormers;
import com.alsafen.parking.model.audioburst.ABCategories;
import com.alsafen.parking.model.audioburst.ABFeed2;
import com.alsafen.parking.model.audioburst.ABRoute;
import com.alsafen.parking.model.audioburst.ABStaging;
import com.alsafen.parking.orm.Json;
import com.alsafen.parking.orm.Xml;
import com.robinlabs.utils.BaseUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

public interface AudioburstDataFetcher extends AbstractFetcher
{
    Object setLastOnboardingQuery(String query);

    default ABFeed2 fetchABFeed2(String q)
    {
        return fetchABFeed2(q, false);
    }

    default ABFeed2 fetchABFeed2(final String q, final boolean fTopStories)
    {
        return fetchABFeed2(q, fTopStories, false);
    }

    default ABRoute fetchABRoute(final URL url)
    {
        if (url != null)
        {
            // Route failures are reported to analytics instead of through the handler from
            // getNCEHandler.
            final Runnable onError = () -> App.self.getAnalytics().track_audioburstResponseError(url);

            try {
                final InputStream in = invokeRequest(url, null, null, null);

                if (in != null) {
                    try {
                        // The whole body is read as text before parsing, so a JSON error leaves
                        // dom null and the method falls through to null.
                        final String str = textFromTheStream(in);

                        org.w3c.dom.Element dom = null;
                        try {
                            dom = Json.convertToDom(new JSONObject(str));
                        } catch (final JSONException e) {
                            onError.run();
                            e.printStackTrace();
                        }

                        if (dom != null)
                            try {
                                return Xml.setPropertiesFrom(dom, ABRoute.class);
                            } catch (Throwable consumptionException) {
                                onError.run();
                                consumptionException.printStackTrace();
                            }
                    } finally {
                        if (in != null)
                            in.close();
                    }
                } else
                    _handleNce();
            } catch (final IOException e) {
                onError.run();
                e.printStackTrace();
            }
        }

        return null;
    }

    default ABFeed2 fetchABFeed2(final URL url)
    {
        return fetchABFeed2(url, false, null);
    }

    default ABFeed2 fetchABurst(final String burstId)
    {
        if (!BaseUtils.isEmpty(burstId))
            try {
                // The id is URL-encoded, so a burst id of "a b" is sent as burstid=a+b.
                return fetchABFeed2(new URL("https://sapi.audioburst.com/v2/burst?appkey=YOUR_APP_KEY&burstid=" + URLEncoder.encode(burstId, "UTF-8")), false, null);
            } catch (UnsupportedEncodingException | MalformedURLException e) {
                // an id that cannot be put into the URL yields no feed
            }
        return null;
    }

    default ABFeed2 fetchABurst(final ABStaging.Action action)
    {
        if (action != null)
        {
            final URL u = action.getBurstUrl();
            if (u != null)
                return fetchABFeed2(u, false, null);
        }

        return null;
    }

    default ABCategories fetchABCategoryList()
    {
        final URL url = RequestFormers.createAudioburstCategoriesRq();
        final Runnable nce = getNCEHandler(url);
        try (final InputStream r = invokeRequest(url, null, null, null)) {
            if (r != null) {
                final String st = textFromTheStream(r);
                try {
                    // The response root is a JSON array; its entries are converted under the
                    // element name "category".
                    final Element dom = Json.convertToDom(new JSONArray(st), "category");
                    if (dom != null) {
                        try {
                            final ABCategories acs = Xml.setPropertiesFrom(dom, ABCategories.class);
                            // A mapped result with no categories counts as failure and yields null
                            // without running the handler.
                            return acs != null && !BaseUtils.isEmpty(acs.getCategories()) ? acs : null;
                        } catch (final Throwable e) {
                            nce.run();
                            e.printStackTrace();
                        }
                    }
                } catch (final JSONException e) {
                    nce.run();
                    e.printStackTrace();
                }
            } else
                _handleNce();
        } catch (IOException e) {
            nce.run();
            e.printStackTrace();
        }

        return null;
    }

    default ABFeed2 fetchABFeed2(URL url, final boolean fTS, final String postData)
    {
        final Runnable nce = getNCEHandler(url);
        // With postData null the request is a GET, otherwise the body is POSTed;
        // try-with-resources closes the stream on every path.
        try (final InputStream r = invokeRequest(url, postData, null, null)) {
            if (r != null) {
                org.w3c.dom.Element dom = null;
                try {
                    final String st = textFromTheStream(r);
                    dom = Json.convertToDom(new JSONObject(st));
                } catch (final JSONException | NullPointerException e) {
                    nce.run();
                    e.printStackTrace();
                }
                if (dom != null)
                    try {
                        return Xml.setPropertiesFrom(dom, ABFeed2.class);

                    } catch (final Throwable e) {
                        nce.run();
                        e.printStackTrace();
                    }
            } else
                _handleNce();
        } catch (final IOException e) {
            nce.run();
            e.printStackTrace();
        }

        return null;
    }

    // nullable
    default ABFeed2 fetchABFeed2(final String q, final boolean fTopStories, final boolean fDirectFetch)
    {
        String finalQuery = null;
        // General top stories means top stories were asked for with an empty query or "top" in any
        // letter case.
        final boolean fGeneralTopStories = fTopStories && (BaseUtils.isEmpty(q) || "top".equalsIgnoreCase(q));
        final String query = q == null ? "" : q;

        try {
            if (fDirectFetch) {
                // For example, q "sports" with fTopStories picks the category endpoint and ends in
                // &category=sports&userId= followed by the effective user id; without fTopStories
                // the same q goes to the search endpoint as q=sports.
                finalQuery = fTopStories
                        ? fGeneralTopStories
                        ? "https://sapi.audioburst.com/v2/topstories?appkey=YOUR_APP_KEY&device=mobile"
                        : "https://sapi.audioburst.com/v2/topstories/category?appkey=YOUR_APP_KEY&device=mobile&category="
                        : "https://sapi.audioburst.com/v2/search?appkey=YOUR_APP_KEY&device=mobile&q=";
                // The general top-stories URL takes no query text, so only the user id is
                // appended.
                finalQuery += (fGeneralTopStories ? "" : URLEncoder.encode(query, "UTF-8")) + "&userId=" + App.selfI.getEffectiveUserId();
                return fetchABFeed2(new URL(finalQuery), fTopStories, null);
            }

            finalQuery = query;
            // Without direct fetch the query is rewritten for the unified request: "top" or empty
            // becomes "top stories" and "sports" becomes "sports category"; plain searches pass
            // through unchanged, with null already turned into an empty string.
            if (fTopStories) {
                if (fGeneralTopStories)
                    finalQuery = "top stories";
                else
                    finalQuery += " category";
            }
            setLastOnboardingQuery(finalQuery);

            final Pair<URL, String> urlAndBody = RequestFormers.createUnifiedAbRq(finalQuery);
            if (urlAndBody != null)
                return fetchABFeed2(urlAndBody.first, fTopStories, urlAndBody.second);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
