/*
 * Routes touches on a TextView's styled text to custom spans. onTouchEvent first hit-tests spans
 * that report their own clip rectangles, through findLinks, and then falls back to
 * character-offset lookup, through findLinks0, for URL, clickable and click-propagation spans.
 * Between events it keeps the last touched ITouchable and its widget through weak references, so
 * the previous one can be sent onFocusLose. It also keeps each widget's latest MotionEvent for
 * getEvent. Clicks fire only on ACTION_UP, and the Checker reports whether the click action ran
 * without throwing HasNotProcessedTouchEvent.
 */
package com.alsafen.parking;

import android.content.Context;
import android.graphics.Rect;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.core.util.Consumer;

import com.alsafen.parking.spans.i.IBounds;
import com.alsafen.parking.spans.i.IClickPropagationControlSpan;
import com.alsafen.parking.spans.i.IClickable;
import com.alsafen.parking.spans.i.ILongClickable;
import com.alsafen.parking.spans.i.ITouchable;
import com.alsafen.parking.tts.MyTTS;
import com.alsafen.parking.utils.Utils;
import com.robinlabs.utils.BaseUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.Map;
import java.util.WeakHashMap;

public class RobinLinkMovementMethod1 extends LinkMovementMethod {

	/**
	 * Weak keys let a widget be collected while its last event is still stored here; filled by
	 * onTouchEvent and read by getEvent.
	 */
	private Map<View, MotionEvent> lastEvents = new WeakHashMap<View, MotionEvent>();

	/**
	 * Touchable hit by the previous event, used to send onFocusLose when the touch moves off it;
	 * null when the previous event hit none.
	 */
	private WeakReference<ITouchable> prevTouchable = null;

	private WeakReference<TextView> prevWidget = null;


	/**
	 * Passes the event to the platform's scroll and selection handling through Utils.NpeSafe, with
	 * false as the fallback result.
	 */
	private static boolean Touch_onTouchEvent(TextView widget, Spannable buffer, MotionEvent event){
		return Utils.NpeSafe(() -> Touch.onTouchEvent(widget, buffer, event), false);
	}

	/**
	 * Returns the single hit from findLinks, or null when there is none.
	 */
	public static <T> T findLink(TextView widget, Spannable buffer,MotionEvent event, Class<T> clss){

		T [] links = findLinks(widget, buffer, event, clss);

		if(BaseUtils.isEmpty(links))
			return null;

		return links[0];
	}
	
	/**
	 * Returns the first span covering the touched character offset, or null when none of the
	 * requested class is there.
	 */
	public static <T> T findLink0(TextView widget, Spannable buffer,MotionEvent event, Class<T> clss){

		T [] links = findLinks0(widget, buffer, event, clss);

		if(BaseUtils.isEmpty(links))
			return null;

		return links[0];
	}

	/**
	 * Hit-tests by geometry instead of character offset: only spans implementing IBounds are
	 * checked against their clip rectangle. The result is an array of length one, or null when
	 * nothing matches.
	 */
	public static <T> T [] findLinks(TextView widget, Spannable buffer, MotionEvent event, Class<T> clss){
		Object [] res = null;
		int x = (int) event.getX();
		int y = (int) event.getY();

		// Converts view coordinates into text coordinates; for example x=50 with 10 px total left
		// padding and scrollX 5 gives 45.
		x -= widget.getTotalPaddingLeft();
		y -= widget.getTotalPaddingTop();

		x += widget.getScrollX();
		y += widget.getScrollY();

		Object [] ts = buffer.getSpans(0, buffer.length(), Object.class);

		if( ! BaseUtils.isEmpty(ts) ) {
			for( Object t:ts ){
				if( t instanceof IBounds ){					
					Rect rect = ((IBounds)t).getClipBounds();
					if( rect != null && rect.contains(x, y) ){
						// A hit span that is itself of the requested class wins outright.
						if( BaseUtils.isInstanceOf(t, clss) ) {
							res = (Object[]) Array.newInstance(clss, 1);
							res[0] = t;							
							return (T[]) res;
						}

						// take the first span of the requested class starting where the hit span starts
						int off0 = buffer.getSpanStart(t);
						// When this scan finds no match, the outer loop goes on to the next
						// bounded span.
						for( Object t1:ts ){
							if(
								buffer.getSpanStart(t1) == off0 
								&& BaseUtils.isInstanceOf(t1, clss) 
							){
								res = (Object[]) Array.newInstance(clss, 1);
								res[0] = t1;
								return (T[]) res;
							}
						}
					}
				}
			}
		}

		return null;
	}
	
	/**
	 * Maps the touch to a character offset through the widget's Layout and returns every span of
	 * the class that covers that offset. It can return several spans, or an empty array.
	 */
	public static <T> T [] findLinks0(TextView widget, Spannable buffer, MotionEvent event, Class<T> clss){
		int x = (int) event.getX();
		int y = (int) event.getY();

		x -= widget.getTotalPaddingLeft();
		y -= widget.getTotalPaddingTop();

		x += widget.getScrollX();
		y += widget.getScrollY();
		
		int off;

		Layout layout = widget.getLayout();
		int line = layout.getLineForVertical(y);
		off = layout.getOffsetForHorizontal(line, x);
		
		return buffer.getSpans(off, off, clss);
	}

	/**
	 * Returns the TextView's movement method only when it is an instance of this class, otherwise
	 * null.
	 */
	public static RobinLinkMovementMethod1 get(TextView tv){
		if( tv != null ) {
			MovementMethod movementMethod = tv.getMovementMethod();
			if (movementMethod != null && movementMethod instanceof RobinLinkMovementMethod1)
				return (RobinLinkMovementMethod1) movementMethod;
		}

		return null;
	}

	public static MotionEvent getEvent( TextView tv ){
		RobinLinkMovementMethod1 me = get(tv);

		return me == null ? null: me.lastEvents.get(tv);
	}

	/**
	 * Thrown from inside a click action to signal that the touch was not consumed.
	 */
	public static class HasNotProcessedTouchEvent extends RuntimeException {

		public static class Checker {
			boolean eventUsed = false;

			/**
			 * Resets eventUsed, then sets it to true only if the action finishes without throwing
			 * HasNotProcessedTouchEvent; other exceptions propagate.
			 */
			public boolean check(Runnable clickAction) {
				eventUsed = false;

				try {
					clickAction.run();
					eventUsed = true;
				} catch (HasNotProcessedTouchEvent e) {
				}

				return eventUsed;
			}

			public boolean isEventUsed() {
				return eventUsed;
			}

			/**
			 * Ignores its arguments and reports the result of the last check or withCheck; it is
			 * false when no check ran.
			 */
			public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
				return eventUsed;
			}

			public boolean withCheck(Consumer<IClickable> action, IClickable arg) {
				eventUsed = false;

				try {
					action.accept(arg);
					eventUsed = true;
				} catch (HasNotProcessedTouchEvent e) {
				}

				return eventUsed;
			}
			
			public boolean withCheck(Consumer<ClickableSpan> action, ClickableSpan arg) {
				eventUsed = false;

				try {
					action.accept(arg);
					eventUsed = true;
				} catch (HasNotProcessedTouchEvent e) {
				}

				return eventUsed;
			}
		}

	}

	@Override
	public boolean onTouchEvent(final TextView widget, final Spannable buffer, MotionEvent event) {
		// Serialises access to lastEvents and the previous-touchable references.
		synchronized (this) {
			boolean handled = false;

			lastEvents.put(widget, event);
			ITouchable touchable = findLink(widget, buffer, event, ITouchable.class);

			final ITouchable ptouchable = BaseUtils.get(this.prevTouchable);
			final TextView pwidget = BaseUtils.get(this.prevWidget);

			final int action = event.getAction();

			// Focus moves only when the hit touchable or the widget changed. A new touchable makes
			// the old one lose focus at once; a touch on no touchable defers onFocusLose by 10 ms
			// on the old widget.
			if (ptouchable != touchable || pwidget != widget) {

				if (touchable != null) {
					if (ptouchable != null && pwidget != null) {
						ptouchable.onFocusLose(pwidget, buffer, event);
					}
				} else {
					if (ptouchable != null && pwidget != null) {
						pwidget.postDelayed(new Runnable() {
							@Override public void run() {
								ptouchable.onFocusLose(pwidget, buffer, event);
							}
						}, 10);
					}
				}

			}

			final Consumer<IClickable> clickAction = cl -> handleClick(event, widget, cl);


			// The touchable sees every action, not only ACTION_UP.
			if(	touchable != null ){
				touchable.onTouchEvent(widget, buffer, event);

				this.prevWidget = new WeakReference<TextView>(widget);
				this.prevTouchable = new WeakReference<ITouchable>(touchable);
			}else{
				this.prevWidget = null;
				this.prevTouchable = null;
			}

			// A ClickableSpan takes priority over a span implementing only IClickable.
			IClickable clickable = IClickable.from(findLink(widget, buffer, event, ClickableSpan.class));

			if (clickable == null) {
				clickable = findLink(widget, buffer, event, IClickable.class);
			}

			final HasNotProcessedTouchEvent.Checker checker = new HasNotProcessedTouchEvent.Checker();

			if (clickable != null) {

				if (action == MotionEvent.ACTION_UP) {

					checker.withCheck(clickAction, clickable);
				}

				// For actions other than ACTION_UP no check ran, so this stays false and the event
				// is reported as not handled.
				handled = checker.onTouchEvent(widget, buffer, event);

			} else {

				URLSpan linkURLSpan = findLink0(widget, buffer, event, URLSpan.class);

				// URL spans open only on ACTION_UP, but every action stops speech output and goes
				// on to scrolling.
				if (linkURLSpan != null) {

					MyTTS.abort();

					Context context = widget.getContext();
					if( context instanceof MainActivity && event.getAction() == MotionEvent.ACTION_UP ) {
						MainActivity activity = (MainActivity) context;
						activity.openUrl(linkURLSpan.getURL());
					} else if( event.getAction() == MotionEvent.ACTION_UP ) {
						linkURLSpan.onClick(widget);
					}

					return Touch_onTouchEvent(widget, buffer, event);
				}


				clickable = IClickable.from(findLink0(widget, buffer, event, ClickableSpan.class));

				if (clickable == null) {
					clickable = findLink0(widget, buffer, event, IClickable.class);
				}

				if (clickable != null) {

					Object span = clickable.getSpan();

					// Offset-based clicks are skipped when the span, or any span over its range,
					// has bounds; those are left to the geometric hit test, so a touch outside
					// their rectangle does not click them.
					if (!(span instanceof IBounds)) {
						int start = buffer.getSpanStart(span);
						int end = buffer.getSpanEnd(span);

						Object [] spans = buffer.getSpans(start, end, Object.class);

						boolean found = false;

						if( spans != null ) {
							for (Object s : spans) {
								if (s instanceof IBounds) {
									found = true;
									break;
								}
							}
						}

						if (!found) {

							if (action == MotionEvent.ACTION_UP) {
								checker.withCheck(clickAction, clickable);
							}

							return checker.onTouchEvent(widget, buffer, event);
						}
					}
				}

				IClickPropagationControlSpan propagationSpan = findLink0(widget, buffer, event, IClickPropagationControlSpan.class);
				// Invokes the click handler of the nearest clickable ancestor view, on whatever
				// action reached this point.
				if( propagationSpan != null && propagationSpan.shouldPropagateClicks() ){
					
					ViewParent parent = widget.getParent();
					while( parent != null && parent instanceof View ) {
						View parentView = (View)parent;
						if( parentView.isClickable() ){
							parentView.callOnClick();
							break;
						}
						parent = parent.getParent();
					}
				}
				
				// Falls through to platform scrolling when no click or URL took the event.
				return Touch_onTouchEvent(widget, buffer, event);
			}

			return handled;
		}
	}
	
	private static void handleClick(MotionEvent event, TextView widget, IClickable clickable){
		// A press lasting at least 900 ms counts as a long click when the span supports it; a DOWN
		// at 1000 ms and an UP at 1950 ms give 950 ms, so onLongClick runs. Otherwise onClick
		// runs.
		if (clickable.handlesLongClick() && event.getEventTime() - event.getDownTime() >= 900) {
			((ILongClickable) clickable).onLongClick(widget);
		} else {
			clickable.onClick(widget);
		}
	}

	/**
	 * Installs a new instance only when the widget does not already use this class, so any stored
	 * state survives repeated calls.
	 */
	public static void setTo(TextView tv){
		if( tv != null ) {
			MovementMethod movementMethod = tv.getMovementMethod();
			boolean myMethod = movementMethod != null && movementMethod instanceof RobinLinkMovementMethod1;
			if ( !myMethod )
				tv.setMovementMethod(new RobinLinkMovementMethod1());
		}
	}
	
}
