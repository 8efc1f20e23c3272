/*
 * Reads a response body as text, parses it as a JSON array when fArray is set or as a JSON object
 * otherwise, and hands it to the matching consumeJsonData hook for subclasses to turn into T. By
 * default an object is returned as is and an array gives null; a null stream or null text also
 * gives null.
 */
package com.alsafen.parking.fetchers;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonFetcher<T> extends Fetcher<T>
{
    protected boolean fArray = false;

    public JsonFetcher()
    {
        super();
    }

    public JsonFetcher(final boolean fArray)
    {
        this.fArray = fArray;
    }

    protected T consumeJsonData(final JSONArray a)
    {
        return null;
    }

    protected T consumeJsonData(final JSONObject o)
    {
        // The cast is unchecked under erasure, so a T other than JSONObject fails only where the
        // caller uses the result.
        return (T)o;
    }

    @Override
    protected T consumeInputStream(final InputStream responseStream) throws IOException
    {
        if (responseStream != null)
        {
            try
            {
                final String text = textFromTheStream(responseStream);

                if (text != null)
                {
                    final JSONTokener t = new JSONTokener(text);
                    final Object o = fArray ? new JSONArray(t) : new JSONObject(t);

                    if (fArray)
                    {
                        return consumeJsonData((JSONArray) o);
                    }
                    else
                    {
                        return consumeJsonData((JSONObject) o);
                    }
                }
            }
            catch (NullPointerException e)
            {
                // Both parse errors and null-text failures surface as an IOException carrying the
                // same message.
                throw new IOException(e.getMessage());
            }
            catch (JSONException e)
            {
                throw new IOException(e.getMessage());
            }
        }

        return null;
    }
}
