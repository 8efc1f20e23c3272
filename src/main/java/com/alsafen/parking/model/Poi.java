package com.alsafen.parking.model;

import android.graphics.drawable.Drawable;

import com.alsafen.parking.UnderstandingProcessorBase;
import com.alsafen.parking.model.hereCom.Tag;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A place of interest found for the user: what it is, where, how far, and how to reach it. A
 * source that can tell more on demand overrides fullfillDetails and the two request checks.
 */
@Getter
@Setter
@Accessors(chain = true)
public class Poi implements Serializable {

	protected String name;
	protected Long distance;
	protected DoublePoint point;
	protected String category;
	protected String source;
	protected String imageUrl;
	protected transient Drawable marker;
	protected CharSequence address;
	protected String phone;
	protected String url;
	protected Hours hours;
	protected CharSequence attribution;
	protected Tag[] tags;
	/** The place's id at its source. */
	protected String reference;

	/** Loads what the source has beyond the search result (phone, web site, full address). */
	public void fullfillDetails(UnderstandingProcessorBase up) {
	}

	public boolean isAddressRequestNeeded() {
		return false;
	}

	public boolean isDetailsRequestNeeded() {
		return false;
	}

	/** One opening interval within a day. */
	public static class Open implements Serializable {
		protected final Date start, end;

		public Open(Date start, Date end) {
			this.start = start;
			this.end = end;
		}

		@Override
		public String toString() {
			SimpleDateFormat f = new SimpleDateFormat("HH:mm");
			return f.format(start) + " - " + f.format(end);
		}
	}

	/** The intervals of one week day, seq 0 for Sunday to 6 for Saturday. */
	@Getter
	@Setter
	public static class Day implements Serializable {
		protected int seq;
		protected Open[] open;

		String name() {
			return new DateFormatSymbols().getShortWeekdays()[seq + 1];
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			for (Open o : open == null ? new Open[0] : open)
				if (o != null)
					sb.append(sb.length() > 0 ? ", " : "").append(o);
			return sb.toString();
		}
	}

	@Getter
	@Setter
	@Accessors(chain = true)
	public static class Hours implements Serializable {
		protected Day[] days;

		/** Monday first; following days with the same intervals merge into one range, e.g. "Mon-Thu: 08:00 - 23:00; Fri: 08:00 - 14:00". */
		@Override
		public String toString() {
			Day[] d = days == null ? new Day[0] : days.clone();
			Arrays.sort(d, Comparator.comparingInt(x -> (x.seq + 6) % 7));
			StringBuilder sb = new StringBuilder();
			for (int i = 0, j; i < d.length; i = j + 1) {
				for (j = i; j + 1 < d.length && d[j + 1].seq == (d[j].seq + 1) % 7 && d[j + 1].toString().equals(d[i].toString()); j++)
					;
				sb.append(sb.length() > 0 ? "; " : "").append(d[i].name()).append(j > i ? "-" + d[j].name() : "").append(": ").append(d[i]);
			}
			return sb.toString();
		}
	}
}
