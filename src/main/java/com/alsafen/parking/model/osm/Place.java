/*
 * Maps one place entry of an OSM search result. Identifiers, ranking and display fields come from
 * attributes, address parts come from child elements, and polygons, extra tags and name details
 * come from nested lists. It extends DoublePoint.WithBoundingBox but keeps the boundingbox
 * attribute as a plain string here, and SearchResults.getPlaces copies that string into the
 * inherited box when the box is unset. The nested Polygon, Tag and NameDetail classes are the
 * element types of those lists. Some setters return the Place for chaining and the others return
 * void.
 */
package com.alsafen.parking.model.osm;

import com.alsafen.parking.model.DoublePoint;
import com.alsafen.parking.orm.Xml;
import com.robinlabs.utils.BaseUtils;

import java.io.Serializable;

public class Place extends DoublePoint.WithBoundingBox {

    public static class Polygon {
        public static class Converter {
            /**
             * Turns a whitespace-separated coordinate string into points with one DoublePoint.from
             * call per token, so three tokens give a three-element array; a null or empty source
             * gives null.
             */
            public static DoublePoint[] convert( String src ) {
                if ( !BaseUtils.isEmpty( src ) ) {
                    // Splits on runs of whitespace, so several spaces or a line break between two
                    // points count as a single separator.
                    String[] points = src.split( "\\s+" );
                    if ( !BaseUtils.isEmpty( points ) ) {
                        DoublePoint[] rv = new DoublePoint[points.length];
                        for ( int i = 0; i < points.length; i++ )
                            rv[i] = DoublePoint.from( points[i] );
                        return rv;
                    }
                }
                return null;
            }
        }

        /**
         * Filled through Converter from the coordinates text rather than from separate child
         * elements.
         */
        @Xml.ML( converter = Converter.class, indirect = true, value = "coordinates" )
        DoublePoint[] points = null;

        public DoublePoint[] getPoints( ) {
            return points;
        }

        /**
         * Returns the polygon so setting can chain.
         */
        public Polygon setPoints( DoublePoint[] points ) {
            this.points = points;
            return this;
        }

    }

    /**
     * Key and value of one extra tag, both read from attributes of a tag element.
     */
    public static class Tag implements Serializable {
        @Xml.ML( attr = "key" )
        protected String key = null;

        @Xml.ML( attr = "value" )
        protected String value = null;

        public String getKey( ) {
            return key;
        }

        public String getValue( ) {
            return value;
        }

        public void setKey( String key ) {
            this.key = key;
        }

        public void setValue( String value ) {
            this.value = value;
        }

    }

    /**
     * One name variant: its text is the element content and its desc attribute says which variant
     * it is; the setters chain.
     */
    public static class NameDetail implements Serializable {

        @Xml.ML
        protected String name = null;

        @Xml.ML( attr = "desc" )
        protected String desc = null;

        public String getDesc( ) {
            return desc;
        }

        public String getName( ) {
            return name;
        }

        public NameDetail setDesc( String desc ) {
            this.desc = desc;
            return this;
        }

        public NameDetail setName( String name ) {
            this.name = name;
            return this;
        }

    }

    /**
     * Each polygon gets its points through Polygon.Converter.
     */
    @Xml.ML( indirect = true, value = "Polygon" )
    protected Polygon[] poligons = null;

    @Xml.ML( indirect = true, tag = "tag" )
    protected Tag[] extraTags = null;

    @Xml.ML( attr = "place_id" )
    protected Long placeId = null;

    @Xml.ML( attr = "osm_type" )
    protected String osmType = null;

    @Xml.ML( attr = "osm_id" )
    protected Long osmId = null;

    @Xml.ML( attr = "place_rank" )
    protected Integer placeRank = null;

    /**
     * Raw bounding box text, not parsed in this class; SearchResults.getPlaces copies it into the
     * inherited box.
     */
    @Xml.ML( attr = "boundingbox" )
    protected String boundingbox = null;

    @Xml.ML( attr = "display_name" )
    protected String displayName = null;

    /**
     * Holds the class attribute, since a Java field cannot be named class.
     */
    @Xml.ML( attr = "class" )
    protected String placeClass = null;

    @Xml.ML( attr = "type" )
    protected String type = null;

    @Xml.ML( attr = "importance" )
    protected Double importance = null;

    @Xml.ML( attr = "icon" )
    protected String icon = null;

    /**
     * Name variants collected from repeated name elements, in the same text-plus-desc shape as
     * Namedetails.Name.
     */
    @Xml.ML( indirect = true, tag = "name" )
    protected NameDetail[] nameDetails = null;

    /**
     * Filled from a city element or, as the alternative, a town element, so a town name also ends
     * up in city and getCity.
     */
    @Xml.ML_alternatives( { @Xml.ML( "city" ), @Xml.ML( "town" ) } )
    protected String city = null;

    @Xml.ML( "county" )
    protected String county = null;

    @Xml.ML( "state" )
    protected String state = null;

    @Xml.ML( "state_district" )
    protected String stateDistrict = null;

    @Xml.ML( "road" )
    protected String road = null;

    @Xml.ML( "country" )
    protected String country = null;

    @Xml.ML( "country_code" )
    protected String countryCode = null;

    @Xml.ML( "postcode" )
    protected String postcode = null;

    public String getBoundingbox( ) {
        return boundingbox;
    }

    public String getCity( ) {
        return city;
    }

    public String getCountry( ) {
        return country;
    }

    public String getCountryCode( ) {
        return countryCode;
    }

    public String getCounty( ) {
        return county;
    }

    public String getDisplayName( ) {
        return displayName;
    }

    public Tag[] getExtraTags( ) {
        return extraTags;
    }

    public String getIcon( ) {
        return icon;
    }

    public Double getImportance( ) {
        return importance;
    }

    public NameDetail[] getNameDetails( ) {
        return nameDetails;
    }

    public Long getOsmId( ) {
        return osmId;
    }

    public String getOsmType( ) {
        return osmType;
    }

    public String getPlaceClass( ) {
        return placeClass;
    }

    public Long getPlaceId( ) {
        return placeId;
    }

    public Integer getPlaceRank( ) {
        return placeRank;
    }

    public Polygon[] getPoligons( ) {
        return poligons;
    }

    public String getPostcode( ) {
        return postcode;
    }

    public String getRoad( ) {
        return road;
    }

    public String getState( ) {
        return state;
    }

    public String getStateDistrict( ) {
        return stateDistrict;
    }

    public String getType( ) {
        return type;
    }

    /**
     * Tests the type attribute, not the city field, so a place that has a city name but another
     * type returns false.
     */
    public boolean isCity( ) {
        return "city".equals( getType() );
    }

    public void setBoundingbox( String boundingbox ) {
        this.boundingbox = boundingbox;
    }

    public void setCity( String city ) {
        this.city = city;
    }

    /**
     * A chaining setter, as are setNameDetails, setPoligons and setRoad; the remaining setters
     * return void.
     */
    public Place setCountry( String country ) {
        this.country = country;
        return this;
    }

    public void setCountryCode( String countryCode ) {
        this.countryCode = countryCode;
    }

    public void setCounty( String county ) {
        this.county = county;
    }

    public void setDisplayName( String displayName ) {
        this.displayName = displayName;
    }

    public void setExtraTags( Tag[] extraTags ) {
        this.extraTags = extraTags;
    }

    public void setIcon( String icon ) {
        this.icon = icon;
    }

    public void setImportance( Double importance ) {
        this.importance = importance;
    }

    public Place setNameDetails( NameDetail[] nameDetails ) {
        this.nameDetails = nameDetails;
        return this;
    }

    public void setOsmId( Long osmId ) {
        this.osmId = osmId;
    }

    public void setOsmType( String osmType ) {
        this.osmType = osmType;
    }

    public void setPlaceClass( String placeClass ) {
        this.placeClass = placeClass;
    }

    public void setPlaceId( Long placeId ) {
        this.placeId = placeId;
    }

    public void setPlaceRank( Integer placeRank ) {
        this.placeRank = placeRank;
    }

    public Place setPoligons( Polygon[] poligons ) {
        this.poligons = poligons;
        return this;
    }

    public void setPostcode( String postcode ) {
        this.postcode = postcode;
    }

    public Place setRoad( String road ) {
        this.road = road;
        return this;
    }

    public void setState( String state ) {
        this.state = state;
    }

    public void setStateDistrict( String stateDistrict ) {
        this.stateDistrict = stateDistrict;
    }

    public void setType( String type ) {
        this.type = type;
    }

}
