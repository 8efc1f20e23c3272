/*
 * Maps a search reply: an error code and message from child elements, the query string and a link
 * to more results from attributes, and the list of matching places. getPlaces also prepares each
 * place before returning that same array.
 */
package com.alsafen.parking.model.osm;

import com.alsafen.parking.orm.Xml;

import java.io.Serializable;

public class SearchResults implements Serializable {

    @Xml.ML( "code" )
    protected String errorCode = null;

    @Xml.ML( "message" )
    protected String message = null;

    @Xml.ML( attr = "more_url" )
    protected String moreUrl = null;

    @Xml.ML( attr = "querystring" )
    protected String queryString = null;

    @Xml.ML( "place" )
    protected Place[] places = null;

    public String getErrorCode( ) {
        return errorCode;
    }

    public String getMessage( ) {
        return message;
    }

    public String getMoreUrl( ) {
        return moreUrl;
    }

    public Place[] getPlaces( ) {
        // On each call, any place whose inherited box is still null gets it from its boundingbox
        // string; places that already have a box are left unchanged, so repeated calls do not redo
        // the work.
        if ( places != null )
            for ( Place p : places )
                if ( p.getbBox() == null )
                    p.setbBox( p.getBoundingbox() );
        return places;
    }

    public String getQueryString( ) {
        return queryString;
    }

    public void setErrorCode( String errorCode ) {
        this.errorCode = errorCode;
    }

    public void setMessage( String message ) {
        this.message = message;
    }

    public void setMoreUrl( String nextUrl ) {
        this.moreUrl = nextUrl;
    }

    public void setPlaces( Place[] places ) {
        this.places = places;
    }

    public void setQueryString( String queryString ) {
        this.queryString = queryString;
    }

}
