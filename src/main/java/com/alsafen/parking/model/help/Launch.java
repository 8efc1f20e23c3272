/*
 * Describes an activity to start: an activity name, an action string and named extras, with
 * toComponentName resolving the name inside this app's package.
 */
package com.alsafen.parking.model.help;

import android.content.ComponentName;

import com.alsafen.parking.App;
import com.alsafen.parking.orm.Xml.ML;
import com.alsafen.parking.orm.Xml.ML_alternatives;

import java.io.Serializable;

public class Launch implements Serializable {
	
	/**
	 * A name/value pair whose toString is just the value.
	 */
	public static class Extra implements Serializable {
		@ML (attr = "name")
		protected String name = null;

		@ML
		protected String value = null;
		
		public Extra () {
			super();
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setValue(String value) {
			this.value = value;
		}
		
		@Override
		public String toString() {
			return value;
		}
	}
	
	@ML_alternatives ({ @ML ("activity"), @ML})
	protected String activity = null;
	
	@ML ("action")
	protected String action = null;
	
	@ML ("id_extra")
	protected Extra[] idExtras = null;
	
	public Launch () {
		super();
	}

	public String getAction() {
		return action;
	}

	public String getActivity() {
		return activity;
	}

	public Extra[] getIdExtras() {
		return idExtras;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setActivity(String activity) {
		this.activity = activity;
	}

	public void setIdExtras(Extra[] idExtras) {
		this.idExtras = idExtras;
	}

	public ComponentName toComponentName() {
		// Plain concatenation, so the name needs its leading dot: package com.alsafen.parking with
		// activity .ui.Help gives class com.alsafen.parking.ui.Help, and a null activity yields a
		// class name ending in null.
		final String activity = getActivity();
		final String pkgName = App.self.getPackageName();
		// the activity name is relative to the app's package
		return new ComponentName( pkgName, pkgName + activity );
	}
	
	@Override
	public String toString() {
		// Returns the activity name, which may be null.
		return getActivity();
	}
}
