/*
 * Base for entries in a help list: flags for debug-only, usonly, configurable, clickable, icon and
 * divider-before, an icon name with optional size, and a payload. T is the subclass's own type, so
 * setPayload can return it for chaining, and getIcon turns an icon name into a Drawable.
 */
package com.alsafen.parking.model.help;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.alsafen.parking.App;
import com.alsafen.parking.AppI;
import com.alsafen.parking.orm.Xml.ML;
import com.alsafen.parking.utils.Utils;
import com.robinlabs.utils.BaseUtils;

import java.io.Serializable;

public class ListElement <T, P extends Serializable> implements Serializable {
	
	public ListElement () {
		super();
	}
	
	@ML (attr = "debug_only")
	protected boolean debugOnly = false;
	
	@ML (attr = "usonly")
	protected boolean usonly = false;
	
	protected P payload = null;
	
	@ML (attr = "configurable")
	protected boolean configurable = false;
	
	@ML (attr = "clickable")
	protected boolean clickable = true;
	
	/**
	 * Private, so subclasses see it only through shouldHaveIcon, which they may override.
	 */
	@ML (attr = "has_icon")
	private boolean hasIcon = false;

	@ML (attr = "dividerBefore")
	protected boolean dividerBefore = false;

	@ML ("icon")
	protected String iconUrl = null;
	
	@ML (tag = "icon", attr = "width")
	protected Integer iconWidth = null;
	
	@ML (tag = "icon", attr = "height")
	protected Integer iconHeight = null;

	public Drawable getIcon() {
		return getIcon( iconUrl );
	}
	
	public Integer getIconHeight() {
		return iconHeight;
	}
	
	public String getIconUrl() {
		return iconUrl;
	}
	
	public Integer getIconWidth() {
		return iconWidth;
	}
	
	public P getPayload() {
		return payload;
	}

	/**
	 * Empty names give null. A name ending in .xml loses those four characters and is looked up as
	 * a drawable resource, so car.xml loads vector drawable car. A name with no dot goes to
	 * App.self.getMyDrawable. Any other name, such as car.png, is loaded from RESOURCES_BASE plus
	 * help/car.png.
	 */
	public static Drawable getIcon( final String iconName ) {
		if (!(BaseUtils.isEmpty( iconName ))) {
			if (iconName.endsWith( ".xml" )) {
				final Resources res = App.self.getResources();
				return VectorDrawableCompat.create( res, res.getIdentifier( iconName.substring( 0, iconName.length() - 4 ), "drawable", App.self.getPackageName() ),null );
			}
			// The .xml test must come first, because those names also contain a dot and would
			// otherwise fall through to the help/ path.
			if (iconName.indexOf('.') < 0)
				return App.self.getMyDrawable( iconName );
			return Utils.getImgResourceDrawable( AppI.RESOURCES_BASE + "help/" + iconName );
		}

		return null;
	}

	public boolean hasDividerBefore() {
		return dividerBefore;
	}

	public boolean isClickable() {
		return clickable;
	}

	public boolean isConfigurable() {
		return configurable;
	}

	public boolean isDebugOnly() {
		return debugOnly;
	}
	public boolean isUsonly() {
		return usonly;
	}

	public void setConfigurable(boolean configurable) {
		this.configurable = configurable;
	}

	public void setDebugOnly( boolean debugOnly ) {
		this.debugOnly = debugOnly;
	}

	public void setIconHeight(Integer iconHeight) {
		this.iconHeight = iconHeight;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
	
	public void setIconWidth(Integer iconWidth) {
		this.iconWidth = iconWidth;
	}

	@SuppressWarnings("unchecked")
	public T setPayload(P payload) {
		this.payload = payload;
		return (T)this;
	}
	
	public void setUsonly(boolean usonly) {
		this.usonly = usonly;
	}

	public boolean shouldHaveIcon () { return hasIcon; }
}
