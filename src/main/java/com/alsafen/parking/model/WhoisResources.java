/*
 * Binds a WHOIS XML response to objects. It selects the object element whose type attribute is
 * inetnum, and within it reads the value attribute of the attribute element named country.
 */
package com.alsafen.parking.model;

import com.alsafen.parking.orm.Xml.ML;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
public class  WhoisResources {

	@ML(tag = "object", withAttr = "type", havingValue = "inetnum", indirect = true)
	protected Inetnum inetnum = null;

	@Getter
	@Setter
	@Accessors(chain = true)
	public static class Inetnum {
		@ML(tag = "attribute", withAttr = "name", havingValue = "country", attr = "value", indirect = true)
		protected String countryCode = null;
	}

}
