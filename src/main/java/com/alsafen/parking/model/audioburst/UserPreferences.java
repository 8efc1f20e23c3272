/*
 * Holds a user's audio preference profile as a serializable model: identifiers, a location and an
 * array of Preference entries, each with a name, a source, take and offer counts and an array of
 * Key entries. Fields are filled through plain setters or the @ML-annotated fields and read back
 * through getters with no checks. The outer refineKeys walks the non-null Preference entries and
 * has each one collapse Key entries that share a key string. Preference orders itself by name so
 * that arrays of them can be sorted.
 */
package com.alsafen.parking.model.audioburst;

import com.alsafen.parking.orm.Xml.ML;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import static com.alsafen.parking.utils.Utils.silentNpeSafe;
import static com.robinlabs.utils.BaseUtils.is;
import static com.robinlabs.utils.BaseUtils.isEmpty;

public class UserPreferences implements Serializable{

	@ML("id")
	protected String id = null;

	@ML("userId")
	protected String userId = null;

	@ML("appKey")
	protected String appKey = null;

	@ML("location")
	protected String location = null;

	@ML("preferences")
	protected Preference[] preferences = null;

	/**
	 * One selectable entry inside a Preference; its key string is what Preference.refineKeys uses
	 * to spot duplicates.
	 */
	public static class Key implements Serializable{

		@ML("key")
		protected String key = null;

		@ML("segCategory")
		protected String segCategory = null;

		@ML("source")
		protected String source = null;

		@ML("sourceId")
		protected Integer sourceId = null;

		@ML("position")
		protected Integer position = null;

		@ML("selected")
		protected Boolean selected = null;

		public String getKey() {
			return key;
		}

		public Integer getPosition() {
			return position;
		}

		public String getSegCategory() {
			return segCategory;
		}

		public String getSource() {
			return source;
		}

		public Integer getSourceId() {
			return sourceId;
		}

		public boolean isSelected() {
			return is(selected);
		}

		public void setKey(String key) {
			this.key = key;
		}

		public void setPosition(Integer position) {
			this.position = position;
		}

		public void setSegCategory(String segCategory) {
			this.segCategory = segCategory;
		}

		public void setSelected(Boolean selected) {
			this.selected = selected;
		}

		public void setSource(String source) {
			this.source = source;
		}

		public void setSourceId(Integer sourceId) {
			this.sourceId = sourceId;
		}

	}

	/**
	 * Sorting by this order puts named preferences first in string order and unnamed ones after
	 * them.
	 */
	public static class Preference implements Serializable, Comparable<Preference>{

		@ML("name")
		protected String name = null;

		@ML("source")
		protected String source = null;

		@ML("take")
		protected Integer take = null;

		@ML("offer")
		protected Integer offer = null;

		@ML("keys")
		protected Key[] keys = null;

		/**
		 * A missing other name sorts that one last. Throws NullPointerException when only this name
		 * is null or the other preference is null.
		 */
		private Integer compareNames(Preference another) {
	        if (another.getName() == null)
	            return getName() == null ? 0 : -1;
	        return  getName().compareTo(another.getName()) ;
	    }

		public Key[] getKeys() {
			return keys;
		}

		public String getName() {
			return name;
		}

		public Integer getOffer() {
			return offer;
		}

		public String getSource() {
			return source;
		}

		public Integer getTake() {
			return take;
		}

		// Removes keys with duplicate values; the last entry wins, first-seen order is kept
		void refineKeys() {
			// Only arrays that isEmpty reports as non-empty are rebuilt; each element must be
			// non-null, since getKey() is called on it, and keys whose key string is null collapse
			// into one entry because LinkedHashMap accepts a null key.
			if ( !isEmpty( keys ) ) {
				Map<String, Key> tmpm = new LinkedHashMap<>();
				// Example: keys a1, b, a2, where a1 and a2 both have key "a", give the map a→a2,
				// b→b, so the result is [a2, b]: a2 takes the slot where "a" was first seen.
				for ( Key key : keys )
					tmpm.put(key.getKey(), key);

				// A new array replaces the field, so anyone holding the old array still sees the
				// duplicates.
				Key nkeys[] = new Key[tmpm.size()];
				int i = 0;
				for ( Key key : tmpm.values() )
					nkeys[i++] = key;

				setKeys( nkeys );
			}

		}
		public void setKeys(Key[] keys) {
			this.keys = keys;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setOffer(Integer offer) {
			this.offer = offer;
		}

		public void setSource(String source) {
			this.source = source;
		}

		public void setTake(Integer take) {
			this.take = take;
		}

		// A missing name makes this preference compare as greater
		@Override
		public int compareTo (Preference _another) {

	        // The 1 is the result used when compareNames throws, e.g. this unnamed against another
	        // named "b", or another itself null; both unnamed gives 0, and two names compare
	        // lexically.
	        return silentNpeSafe( () -> compareNames( _another ), 1 );
	    }

	}

	public String getAppKey() {
		return appKey;
	}

	public String getId() {
		return id;
	}

	public String getLocation() {
		return location;
	}

	public Preference[] getPreferences() {
		return preferences;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * Null preferences are skipped, but each remaining one must hold only non-null keys.
	 */
	public void refineKeys() {
		if ( !isEmpty( preferences ) ) {
			for ( Preference p: preferences )
				if ( p!=null )
					p.refineKeys();
		}
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setPreferences(Preference[] preferences) {
		this.preferences = preferences;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

}
