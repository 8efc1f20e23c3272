/*
 * Holds the name variants of a place, each a value tagged by a desc attribute, and picks one by
 * language. getNameByLocale reduces a locale to its lowercased language code and hands it to
 * getNameByLang, which looks for the matching variant and otherwise falls back to getDefaultName.
 * toString applies this to the JVM default locale.
 */
package com.alsafen.parking.model.osm;

import com.alsafen.parking.orm.Xml;
import com.robinlabs.utils.BaseUtils;

import java.io.Serializable;
import java.util.Locale;

public class Namedetails implements Serializable {
    @Xml.ML("name")
    protected Name[] names = null;

    public String getDefaultName() {
        if ( names != null )
            for ( Name name : names )
                if ( "name".equals( name.getDescription() ) )
                    return name.getValue();
        return null;
    }

    public String getNameByLang( String lang ) {
        if ( names != null ) {
            // Variants are matched by desc: for lang "de" the key becomes "name:de", while an
            // empty or null lang keeps the plain key "name".
            String ref = "name";
            if ( !BaseUtils.isEmpty( lang ) )
                ref += ":" + lang;
            for ( Name name : names )
                if ( ref.equals( name.getDescription() ) )
                    return name.getValue();
        }
        // Reached when no variant matches or names is null; getDefaultName then also returns null
        // if there is no plain "name" entry.
        return getDefaultName();
    }

    public String getNameByLocale( Locale loc ) {
        return getNameByLang( loc == null ? null : BaseUtils.toLowerCase( loc.getLanguage() ) );
    }

    public Name[] getNames( ) {
        return names;
    }

    public void setNames( Name[] names ) {
        this.names = names;
    }

    @Override
    public String toString() {
        return getNameByLocale( Locale.getDefault() );
    }

    public static class Name implements Serializable {
        @Xml.ML( attr = "desc" )
        protected String description = null;

        @Xml.ML
        protected String value = null;

        public String getDescription( ) {
            return description;
        }

        public String getValue( ) {
            return value;
        }

        public void setDescription( String description ) {
            this.description = description;
        }

        public void setValue( String value ) {
            this.value = value;
        }

    }
}
