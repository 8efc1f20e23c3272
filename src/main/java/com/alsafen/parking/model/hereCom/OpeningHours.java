/*
 * Holds opening hours as free text, a label, an open flag and structured entries, and converts the
 * structured entries into Poi.Hours. Each Structured turns the BYDAY part of its recurrence into
 * weekday numbers, 0 for SU through 6 for SA, and its start and duration into one Poi.Open
 * interval. toPoiHours then appends that interval to every day the entry names. The text, label
 * and open flag play no part in the conversion or in isEmpty.
 */
package com.alsafen.parking.model.hereCom;

import com.alsafen.parking.model.Poi;
import com.alsafen.parking.orm.Xml.ML;
import com.robinlabs.utils.BaseUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class OpeningHours implements Serializable {
	
	public static class Structured implements Serializable {
		
		/**
		 * Two-character codes are uppercased and looked up in dys, so mo gives 1 and sa gives 6;
		 * any other length gives -1.
		 */
		public static int dy2int( final String dy ) {
			
			if (BaseUtils.sizeof( dy ) == 2) {
				final String dys = dy.toUpperCase();
				return BaseUtils.indexOf( Structured.dys, dys );				
			}
			
			return -1;
		}
		
		private static final String dys[] = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };

		@ML ("duration")
		protected String duration = null;

		@ML ("recurrence")
		protected String recurrence = null;
		
		@ML ("start")
		protected String start = null;

		public String getByDayStr() {
			if (BaseUtils.isEmpty( recurrence ))
				return null;
			// Only the first part that starts with BYDAY: counts, and the match is case-sensitive:
			// FREQ:DAILY;BYDAY:MO,TU gives MO,TU.
			for (String i : recurrence.split( "[;]" ))
				if (i.startsWith( "BYDAY:" ))
					return i.substring( 6 );
			return null;
		}

		public int[] getDayNumbers() {

			final String[] days = getDays();
			
			if (BaseUtils.isEmpty( days ))
				return null;
			
			// Buffer for up to seven day numbers; unrecognised codes are skipped rather than
			// stored.
			int re[] = new int[ 7 ];
			int k = 0;
			
			for (String i : days) {
				int j = dy2int( i );
				
				if (j > -1)
					re[ k++ ] = j;
			}
			
			// Exactly seven matches return the buffer itself, fewer return a trimmed copy, and
			// none returns null: MO,XX,FR gives [1, 5].
			if (k > 0)
				return k == 7 ? re : Arrays.copyOf( re, k );
			
			return null;
		}

		public String[] getDays() {

			final String byday = getByDayStr();

			if (BaseUtils.isEmpty( byday ))
				return null;

			// Spaces around codes are trimmed, so "SA, SU" gives SA and SU.
			final String[] re = byday.split( "[,]" );

			for (int i = 0; i < re.length; ++i)
				re[ i ] = BaseUtils.trim( re[ i ] );

			return re;
		}

		public String getDuration() {
			return duration;
		}

		public String getRecurrence() {
			return recurrence;
		}

		public String getStart() {
			return start;
		}

		public Structured setDuration( final String duration ) {
			this.duration = duration;
			return this;
		}

		public Structured setRecurrence( final String recurrence ) {
			this.recurrence = recurrence;
			return this;
		}

		public Structured setStart( final String start ) {
			this.start = start;
			return this;
		}

		public Poi.Open toOpen () {
 
			Date s = null;
			GregorianCalendar cl = null;
			
			// The start needs a T followed by hours and minutes: T080000 gives 08:00, and the
			// seconds are ignored. The calendar is first reset to the epoch in the default time
			// zone, so intervals differ only in time of day.
			if (BaseUtils.sizeof( start ) >= 5 && start.charAt( 0 ) == 'T') {
				try {
					cl =  new GregorianCalendar();
					cl.setTimeInMillis( 0 );
					cl.set( Calendar.HOUR_OF_DAY, Integer.parseInt( start.substring( 1, 3 ) ) );
					cl.set( Calendar.MINUTE, Integer.parseInt( start.substring( 3, 5 ) ) );
					s = cl.getTime();
				} catch (Throwable e) {
					// an unparsable start time leaves the interval undefined
				}
			} 
			
			Date e = null;
			
			// The duration must read PT, two hour digits, H, two minute digits, M. It is added to
			// the start, so T080000 with PT15H00M ends at 23:00, and an end past midnight moves to
			// the next date.
			if (s != null && BaseUtils.sizeof( duration ) >= 8 && duration.startsWith( "PT" ) && duration.charAt( 4 ) == 'H' && duration.charAt( 7 ) == 'M')				{
				
				try {
					cl.add( Calendar.HOUR_OF_DAY, Integer.parseInt( duration.substring( 2, 4 ) ) );
					cl.add( Calendar.MINUTE, Integer.parseInt( duration.substring( 5, 7 ) ) );
					e = cl.getTime();
				} catch (Throwable aThrowable) {
					aThrowable.printStackTrace();
				}
			}
			
			// A missing start or end gives null instead of a half-open interval.
			return s != null && e != null ? new Poi.Open( s, e ) : null;
		}
	}
	
	public static boolean isEmpty(OpeningHours hours) {
		return hours == null || hours.isEmpty();
	}
	
	public static void main( String[] args ) {
		OpeningHours oh = new OpeningHours();
		// Sunday appears in two entries, so its day gets two intervals, 08:00-23:00 and
		// 18:00-23:00.
		oh.setStructured( new Structured[]{
				new Structured().setDuration( "PT15H00M" ).setStart( "T080000" ).setRecurrence( "FREQ:DAILY;BYDAY:MO,TU,WE,TH,SU" ),
				new Structured().setDuration( "PT06H00M" ).setStart( "T080000" ).setRecurrence( "FREQ:DAILY;BYDAY:FR" ),
				new Structured().setDuration( "PT05H00M" ).setStart( "T180000" ).setRecurrence( "FREQ:DAILY;BYDAY:SA,SU" )

		} );
		oh.setText( "Пн-Чт, Вс: 08:00 - 23:00 Пт: 08:00 - 14:00 Сб: 18:00 - 23:00" );
		Poi.Hours hours = oh.toPoiHours();
		
		System.out.println( hours );
	}
	
	@ML ("text")
	protected String text = null;
	
	@ML("label")
	protected String label = null;

	@ML("isOpen")
	protected Boolean isOpen = null;
	
	@ML ("structured")
	protected Structured[] structured = null;

	public String getLabel() {
		return label;
	}

	public Boolean getOpen() {
		return isOpen;
	}

	public Structured[] getStructured() {
		return structured;
	}

	public String getText() {
		return text;
	}
	public void setLabel(String label) {
		this.label = label;
	}

	public void setOpen(Boolean isOpen) {
		this.isOpen = isOpen;
	}

	public void setStructured(Structured[] structured) {
		this.structured = structured;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Poi.Hours toPoiHours() {
		final Structured[] structured = getStructured();

		if (!BaseUtils.isEmpty(structured)) { 
			// Keyed by weekday number so intervals from several entries collect on one Poi.Day;
			// the final array follows HashMap order, not weekday order.
			final HashMap<Integer, Poi.Day> ds = new HashMap<Integer, Poi.Day> ();
			
			for (Structured i : structured) {
				final int days[] = i.getDayNumbers();
				if (!BaseUtils.isEmpty(days)) {
					// Computed once per entry and shared by all its days; it may be null and is
					// still appended.
					final Poi.Open op = i.toOpen();
					for (int j : days) {
						Poi.Day d = ds.get( j );
						if (d == null) {
							d = new Poi.Day();
							d.setSeq( j );
							ds.put( j, d );
						}

						Poi.Open p[] = d.getOpen();
						if (p == null)
							d.setOpen( new Poi.Open[]{op} );
						else {
							// Grows the array by one, so intervals keep the order of the entries.
							final Poi.Open np[] = Arrays.copyOf( p, p.length + 1 );
							np[ p.length ] = op;
							d.setOpen( np );
						}
					}
				}
			}
			if (!BaseUtils.isEmpty( ds )) {
				return new Poi.Hours().setDays( ds.values().toArray( new Poi.Day[ ds.size() ] ) );
			}
		}
		// Null when there are no structured entries or none of them names a recognised day.
		return null;
	}
	
	public boolean isEmpty() {
		return BaseUtils.isEmpty( getStructured() );
	}
}
