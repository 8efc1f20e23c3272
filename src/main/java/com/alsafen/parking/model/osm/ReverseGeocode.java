/*
 * Maps a reverse-geocoding reply: the query, attribution and timestamp come from attributes,
 * alongside a result element, its address parts and its name details. toString builds a short
 * comma-joined address from the name details and address parts, and falls back to the result's
 * text when that yields nothing. Result holds the matched object's identifiers, coordinates and
 * bounding box as attributes, and its text as element content.
 */
package com.alsafen.parking.model.osm;

import com.alsafen.parking.orm.Xml;
import com.robinlabs.utils.BaseUtils;

import java.io.Serializable;

public class ReverseGeocode implements Serializable {
    @Xml.ML( attr = "querystring" )
    protected String querystring = null;

    @Xml.ML( attr = "attribution" )
    protected String attribution = null;

    @Xml.ML( attr = "timestamp" )
    protected String timestamp = null;

    @Xml.ML( "result" )
    protected Result result = null;

    @Xml.ML( "addressparts" )
    protected Addressparts addressparts = null;

    @Xml.ML( "namedetails" )
    protected Namedetails namedetails = null;

    public Addressparts getAddressparts( ) {
        return addressparts;
    }

    public String getAttribution( ) {
        return attribution;
    }

    public Namedetails getNamedetails( ) {
        return namedetails;
    }

    public String getQuerystring( ) {
        return querystring;
    }

    public Result getResult( ) {
        return result;
    }

    public String getTimestamp( ) {
        return timestamp;
    }

    public void setAddressparts( Addressparts addressparts ) {
        this.addressparts = addressparts;
    }

    public void setAttribution( String attribution ) {
        this.attribution = attribution;
    }

    public void setNamedetails( Namedetails namedetails ) {
        this.namedetails = namedetails;
    }

    public void setQuerystring( String querystring ) {
        this.querystring = querystring;
    }

    public void setResult( Result result ) {
        this.result = result;
    }

    public void setTimestamp( String timestamp ) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        // Without a result there is nothing to show, so the default Object text is returned.
        Result r = getResult();
        if ( r == null )
            return super.toString();
        Addressparts ap = getAddressparts();
        // Parts are appended in the order name, house number or bus stop, road, suburb, city,
        // country, and haveStuff records whether a comma must precede the next part. For example,
        // name Cafe, house number 12, road Main St, city Town and country Land give "Cafe,12 Main
        // St,Town,Land", with no space after the commas.
        if ( ap != null ) {
            StringBuilder sb = new StringBuilder( );
            boolean haveStuff = false;

            // Name details rendered to text via BaseUtils.toString; empty text adds nothing.
            String name = BaseUtils.toString( getNamedetails() );
            if ( !BaseUtils.isEmpty( name ) ) {
                haveStuff = true;
                sb.append( name );
            }

            String houseNumber = ap.getHouseNumber();
            // A house number takes precedence: the bus stop is only looked at when no house number
            // is present.
            if ( Addressparts.has( houseNumber ) ) {
                if ( haveStuff )
                    sb.append( ',' );
                // the house number is followed by the road without a comma
                haveStuff = false;
                // Because haveStuff is reset, if no later part follows, the built text is
                // discarded and the result text is returned instead, as for a name plus house
                // number alone.
                sb.append( houseNumber );
                sb.append( ' ' );
            } else {
                String busStop = ap.getBusStop();
                if ( Addressparts.has( busStop ) ) {
                    if ( haveStuff )
                        sb.append( ',' );
                    haveStuff = true;
                    sb.append( busStop );
                }
            }

            String road = ap.getRoad();
            if ( Addressparts.has( road ) ) {
                if ( haveStuff )
                    sb.append( ',' );
                haveStuff = true;
                sb.append( road );
            }

            String suburb = ap.getSuburb();
            if ( Addressparts.has( suburb ) ) {
                if ( haveStuff )
                    sb.append( ',' );
                haveStuff = true;
                sb.append( suburb );
            }

            String city = ap.getCity();
            if ( Addressparts.has( city ) ) {
                if ( haveStuff )
                    sb.append( ',' );
                haveStuff = true;
                sb.append( city );
            }

            String country = ap.getCountry();
            if ( Addressparts.has( country ) ) {
                if ( haveStuff )
                    sb.append( ',' );
                haveStuff = true;
                sb.append( country );
            }

            // haveStuff is false here when no part was present or when the last appended part was
            // a house number; both cases fall through to the result text.
            if ( haveStuff ) {
                return sb.toString();
            }
        }
        // Also used when there are no address parts at all.
        return r.getValue();
    }

    /**
     * The result element: value is its text content and the other fields come from attributes;
     * each field starts as null.
     */
    public static class Result implements Serializable {
        @Xml.ML
        protected String value = null;

        @Xml.ML( attr = "place_id" )
        protected Long placeId = null;

        @Xml.ML( attr = "osm_type" )
        protected String osmType = null;

        @Xml.ML( attr = "osm_id" )
        protected Long osmId = null;

        @Xml.ML( attr = "ref" )
        protected String ref = null;

        @Xml.ML( attr = "lat" )
        protected Double lat = null;

        @Xml.ML( attr = "lon" )
        protected Double lon = null;

        @Xml.ML( attr = "boundingbox" )
        protected String boundingbox = null;

        public String getBoundingbox( ) {
            return boundingbox;
        }

        public Double getLat( ) {
            return lat;
        }

        public Double getLon( ) {
            return lon;
        }

        public Long getOsmId( ) {
            return osmId;
        }

        public String getOsmType( ) {
            return osmType;
        }

        public Long getPlaceId( ) {
            return placeId;
        }

        public String getRef( ) {
            return ref;
        }

        public String getValue( ) {
            return value;
        }

        public void setBoundingbox( String boundingbox ) {
            this.boundingbox = boundingbox;
        }

        public void setLat( Double lat ) {
            this.lat = lat;
        }

        public void setLon( Double lon ) {
            this.lon = lon;
        }

        public void setOsmId( Long osmId ) {
            this.osmId = osmId;
        }

        public void setOsmType( String osmType ) {
            this.osmType = osmType;
        }

        public void setPlaceId( Long placeId ) {
            this.placeId = placeId;
        }

        public void setRef( String ref ) {
            this.ref = ref;
        }

        public void setValue( String value ) {
            this.value = value;
        }

    }
}
