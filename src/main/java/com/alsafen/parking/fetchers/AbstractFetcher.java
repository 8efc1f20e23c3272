/*
 * Default methods here turn a raw response from the implementer's invokeRequest into bytes, text
 * or mapped objects. bufferNetworkData reads the whole stream into memory one byte at a time with
 * retries, and bufferNetworkStream and textFromTheStream wrap its result. fetch chains the
 * request, buffering, XML parsing and Xml.setPropertiesFrom mapping. Implementers supply the
 * request and the failure hooks: exactNcePlace records where and why a step failed, and the
 * Runnable from getNCEHandler runs once fetch gives up.
 */
package com.alsafen.parking.fetchers;

import com.alsafen.parking.orm.Xml;
import com.alsafen.parking.utils.Utils;
import com.robinlabs.utils.BaseUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.w3c.dom.Document;

public interface AbstractFetcher
{
    int N_CONNECTION_ATTEMPTS = 4;

    /**
     * Tries allowed per byte in bufferNetworkData before the last read error is rethrown.
     */
    int N_READ_ATTEMPS = 4;

    int N_WRITE_ATTEMPTS = 4;

    void exactNcePlace(String place, Throwable e);

    void _handleNce();

    Runnable getNCEHandler(URL url);

    /** POSTs postData when it is non-null, else GETs; referer goes in the Referer header. */
    InputStream invokeRequest(URL url, String postData, String referer, String contentType) throws IOException;

    /**
     * Returns null for a null input, on thread interrupt, or when an implementer of
     * BaseUtils.IAborted reports abort; end of stream returns the bytes read so far, possibly an
     * empty array.
     */
    default byte[] bufferNetworkData(final InputStream input) throws IOException {
        if (input == null)
            return null;

        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        IOException ex = null;
        int chr = 0;

        for (;;) {
            ex = null;
            // each byte gets up to N_READ_ATTEMPS tries before the read error is reported
            for (int i = 0; i < N_READ_ATTEMPS; i++) {
                try {
                    if (Thread.currentThread().isInterrupted() ||
                            this instanceof BaseUtils.IAborted
                                    && ((BaseUtils.IAborted) this).isAborted())
                        return null;

                    // Retries wait 100 ms first, so a byte whose first three reads throw and whose
                    // fourth succeeds costs about 300 ms.
                    if (i > 0)
                        try {
                            Thread.sleep(100);
                        } catch (final InterruptedException e) {
                            return null;
                        }

                    if ((chr = input.read()) < 0)
                        return b.toByteArray();

                    // Clears the error from earlier failed tries so the byte that finally arrived
                    // is written instead of the error being rethrown.
                    ex = null;
                    break;
                } catch (final IOException e) {
                    ex = e;
                }
            }

            if (ex != null) {
                exactNcePlace("XMLFetcher#1", ex);
                throw ex;
            }
            b.write(chr);
        }

    }

    default InputStream bufferNetworkStream(final InputStream input) throws IOException {
        final byte[] br = bufferNetworkData(input);
        // A zero-length body is treated like no body, so callers see null in both cases.
        return BaseUtils.isEmpty(br) ? null : new ByteArrayInputStream(br);
    }

    default InputStream invokeRequestWBuffer(final URL url, final String postData, final String referer, final String contentType) throws IOException {
        return bufferNetworkStream(invokeRequest(url, postData, referer, contentType));
    }

    default String textFromTheStream(final InputStream in) throws IOException {
        return BaseUtils.toString(Utils.getTextFromStream(bufferNetworkStream(in)));
    }

    default <T> T fetch(final URL url, final Class<T> format) {
        final Runnable nce = getNCEHandler(url);
        try {
            final InputStream r = invokeRequest(url, null, null, null);
            if (r != null) {
                try {
                    final InputStream buffered = bufferNetworkStream(r);
                    if (buffered != null) {
                        final Document d = Xml.loadXmlFile(buffered);
                        if (d != null)
                            return Xml.setPropertiesFrom(d.getDocumentElement(), format);
                    }
                } finally {
                    r.close();
                }
            }
            // Reached when the stream, buffer or document was null; the place is recorded without
            // an exception and the handler below still runs.
            exactNcePlace(" consume(ABRoute)1", null);
        } catch (final IOException e) {
            exactNcePlace(" consume(ABRoute)2", e);
            e.printStackTrace();
        }
        nce.run();

        return null;
    }
}
