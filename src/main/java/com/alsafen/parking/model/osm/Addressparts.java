/*
 * Xml fills each field from the direct child element its annotation names; a part the reply lacks
 * keeps its null.
 */
package com.alsafen.parking.model.osm;

import com.alsafen.parking.orm.Xml;
import com.robinlabs.utils.BaseUtils;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * The address parts of a reverse lookup, one child element each.
 */
@Getter
@Setter
public class Addressparts implements Serializable {

    @Xml.ML( "house_number" )
    protected String houseNumber = null;

    @Xml.ML( "bus_stop" )
    protected String busStop = null;

    @Xml.ML( "road" )
    protected String road = null;

    @Xml.ML( "suburb" )
    protected String suburb = null;

    /**
     * Xml tries city, then town, then village, and keeps the first that has text.
     */
    @Xml.ML_alternatives( { @Xml.ML( "city" ), @Xml.ML( "town" ), @Xml.ML( "village" ) } )
    protected String city = null;

    @Xml.ML( "country" )
    protected String country = null;

    @Xml.ML( "country_code" )
    protected String countryCode = null;

    /**
     * True when the part has text, as BaseUtils.isEmpty judges it.
     */
    public static boolean has( String part ) {
        return !BaseUtils.isEmpty( part );
    }
}
