package com.alsafen.parking.model.hereCom;

import com.alsafen.parking.orm.Xml.ML;
import com.robinlabs.utils.BaseUtils;

import java.io.Serializable;

public class Tag implements Serializable {

	@ML("title")
	protected String title = null;

	public String getTitle() {
		return title;
	}

	/** The titles joined with ", " as the place's attribution; tags without one are skipped. */
	public static CharSequence toCharSequence(Tag[] tags) {
		StringBuilder sb = new StringBuilder();
		if (tags != null)
			for (Tag t : tags)
				if (t != null && !BaseUtils.isEmpty(t.title))
					sb.append(sb.length() > 0 ? ", " : "").append(t.title);
		return sb;
	}
}
