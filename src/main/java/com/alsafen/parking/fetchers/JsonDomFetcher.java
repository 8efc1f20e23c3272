/*
 * Maps a JSON object response onto cls: the object becomes a DOM element through Json.convertToDom
 * and Xml.setPropertiesFrom fills the fields, with a null object or a null DOM giving null.
 */
package com.alsafen.parking.fetchers;

import com.alsafen.parking.orm.Json;
import com.alsafen.parking.orm.Xml;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class JsonDomFetcher<T> extends JsonFetcher<T>
{
    protected final Class<T> cls;

    public JsonDomFetcher(final Class<T> cls) {
        this.cls = cls;
    }

    @Override
    protected T consumeJsonData(JSONObject o) {
        if (o != null) {
            final Element dom = Json.convertToDom(o);
            if (dom != null) {
                return Xml.setPropertiesFrom(dom, cls);
            }
        }

        return null;
    }

}
