/*
 * A LinkMovementMethod that routes touches on spanned TextView text to custom span interfaces
 * before falling back to default touch handling. onTouchEvent records the event per widget and
 * tracks which ITouchable was last under the finger, so the previous one gets onFocusLose when the
 * finger leaves it. It then tries, in order: a ClickableSpan hit through clip bounds, a URLSpan at
 * the text offset, a ClickableSpan with no bounds-bearing overlap, and a propagation span that
 * clicks the nearest clickable ancestor. Two hit tests exist: findLinks matches IBounds clip
 * rectangles, and findLinks0 matches the character offset under the point.
 */
package com.alsafen.parking;

import android.annotation.SuppressLint;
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
import com.alsafen.parking.spans.i.ILongClickable;
import com.alsafen.parking.spans.i.ITouchable;
import com.alsafen.parking.tts.MyTTS;
import com.alsafen.parking.utils.Utils;
import com.robinlabs.utils.BaseUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.Map;
import java.util.WeakHashMap;

@SuppressLint("NewApi")
public class RobinLinkMovementMethod extends LinkMovementMethod {

	/**
	 * The last event seen per widget, read back through getEvent. Weak keys avoid retaining
	 * widgets.
	 */
	private Map<View, MotionEvent> lastEvents = new WeakHashMap<View, MotionEvent>();
	
	/**
	 * Together with prevWidget, this remembers which touchable received the previous event, so a
	 * change of target can trigger onFocusLose.
	 */
	private WeakReference<ITouchable> prevTouchable = null;
	private WeakReference<TextView> prevWidget = null;
	
	/**
	 * Touch.onTouchEvent runs inside Utils.NpeSafe with Boolean.FALSE as the fallback result.
	 */
	private static boolean Touch_onTouchEvent(final TextView widget, final Spannable buffer, final MotionEvent event) {
	    
	    return Utils.NpeSafe(() -> Touch.onTouchEvent(widget, buffer, event), Boolean.FALSE);
	}

	
	public static <T> T findLink(TextView widget, Spannable buffer, MotionEvent event, Class<T> typeFilter) {
		T[] clickables = findLinks(widget, buffer, event, typeFilter);
		return BaseUtils.isEmpty(clickables) ? null : clickables[0];
	}

	public static <T> T findLink0(TextView widget, Spannable buffer, MotionEvent event, Class<T> typeFilter) {
		T[] clickables = findLinks0(widget, buffer, event, typeFilter);
		return BaseUtils.isEmpty(clickables) ? null : clickables[0];
	}

	/**
	 * Maps the event into text coordinates by subtracting padding and adding scroll: x=50 with
	 * left padding 10 and scrollX 5 gives 45. Only spans implementing IBounds can be hit. For the
	 * first one whose clip rect contains the point, it returns that span if it matches typeFilter,
	 * and otherwise a matching span that starts at the same offset. The result is a one-element
	 * array or null, never an empty array.
	 */
	public static <T> T[] findLinks(TextView widget, Spannable buffer, MotionEvent event, Class<T> typeFilter) {

		int x = (int) event.getX();
		int y = (int) event.getY();

		x -= widget.getTotalPaddingLeft();
		y -= widget.getTotalPaddingTop();

		x += widget.getScrollX();
		y += widget.getScrollY();

		Object[] links = buffer.getSpans(0, buffer.length(), Object.class);

		if( !BaseUtils.isEmpty(links) )
			
    		for (Object o : links)
    			if(o instanceof IBounds){
    				
    				Rect cl = ((IBounds)o).getClipBounds();
    				if( cl!=null && cl.contains(x, y) ){
    					
    					if( BaseUtils.isInstanceOf(o, typeFilter) ){
    						@SuppressWarnings("unchecked")
                            T[] roa = (T[]) Array.newInstance(typeFilter, 1);
                            roa[0] = (T) o;
                            return roa;
    					}
    					
    					// This covers a clickable span that is a separate object from the
    					// bounds-bearing span but starts at the same text offset.
    					int os = buffer.getSpanStart(o);
    					
    					for (Object o1 : links){
    						
    						if(buffer.getSpanStart(o1) == os) {
    							
    							if( BaseUtils.isInstanceOf(o1, typeFilter) ){
    								@SuppressWarnings("unchecked")
    	                            T[] roa = (T[]) Array.newInstance(typeFilter, 1);
    	                            roa[0] = (T) o1;
    	                            return roa;
    							}
    							
    						}
    					}
    				}
    			}

		return null;

	}
	

	/**
	 * An offset-based hit test: the point is mapped to a line, then to the nearest character
	 * offset on that line, so a touch past a line's end still maps to its last offset. It returns
	 * the typeFilter spans covering that offset, possibly an empty array.
	 */
	public static <T> T[] findLinks0(TextView widget, Spannable buffer, MotionEvent event, Class<T> typeFilter) {

		int x = (int) event.getX();
		int y = (int) event.getY();

		x -= widget.getTotalPaddingLeft();
		y -= widget.getTotalPaddingTop();

		x += widget.getScrollX();
		y += widget.getScrollY();

		Layout layout = widget.getLayout();
		int line = layout.getLineForVertical(y);
		int off = layout.getOffsetForHorizontal(line, x);

		return buffer.getSpans(off, off, typeFilter);
		
	}

	public static RobinLinkMovementMethod get(TextView widget) {
		if (widget != null) {
			MovementMethod m = widget.getMovementMethod();
			if ((m != null) && m instanceof RobinLinkMovementMethod)
				return (RobinLinkMovementMethod) m;
		}
			
		
		return null;
	}
	
	/**
	 * Returns null when the widget does not use this movement method or has not yet received an
	 * event through it.
	 */
	public static MotionEvent getEvent(TextView widget) {
		RobinLinkMovementMethod rlmm = get(widget);
		
		if ( rlmm == null ) return null;
		
		return rlmm.lastEvents.get(widget);
	}
	
	/**
	 * An existing RobinLinkMovementMethod is left in place, so its recorded events survive
	 * repeated calls.
	 */
	public static void setTo(TextView widget) {
		if (widget != null) {
			MovementMethod m = widget.getMovementMethod();
			if ((m == null) || !(m instanceof RobinLinkMovementMethod))
				widget.setMovementMethod(new RobinLinkMovementMethod());
		}
	}
	
	/**
	 * Thrown by click handlers to report that they did not consume the touch; Checker catches it
	 * and records the event as unused.
	 */
	public static class HasNotProcessedTouchEvent extends RuntimeException {
		
		public static class Checker {
			
			boolean eventUsed = false;
			
			/**
			 * eventUsed becomes true only if the runnable finishes normally. Other exceptions
			 * propagate and leave it false.
			 */
			public boolean check(Runnable r){
				eventUsed = false;
				try {
					r.run();
					eventUsed = true;
				} catch (HasNotProcessedTouchEvent e){
				}
				return eventUsed;
			}

			public boolean withCheck(Consumer<ClickableSpan> consumer, ClickableSpan link) {

				eventUsed = false;
				try {
					consumer.accept(link);
					eventUsed = true;
				} catch (HasNotProcessedTouchEvent e){
				}
				return eventUsed;

			}

			public boolean isEventUsed() {
				return eventUsed;
			}

			/**
			 * Reports the touch as handled if either the checked handler consumed it or default
			 * Touch handling did. eventUsed stays false when no handler ran, as on non-UP actions.
			 */
			public boolean onTouchEvent(final TextView widget, final Spannable buffer, final MotionEvent event){

                Boolean b = Utils.NpeSafe(() -> Touch.onTouchEvent(widget, buffer, event), Boolean.FALSE);
                return eventUsed || b;
			}
		}
		
	}
	

	/**
	 * Synchronized because lastEvents and the previous-touchable fields are shared by every widget using
	 * this instance.
	 */
	@Override
	public synchronized boolean onTouchEvent(TextView widget, final Spannable buffer, final MotionEvent event) {

		// Stored before any span callback runs, so handlers can read the current event through
		// getEvent.
		lastEvents.put(widget, event);

		ITouchable[] touchables = findLinks(widget, buffer, event, ITouchable.class);
		ITouchable onTouchable = BaseUtils.isEmpty(touchables) ? null : touchables[0];
		ITouchable prevTochable = BaseUtils.get(prevTouchable);
		TextView prevWidget0 = BaseUtils.get(prevWidget);

		int action = event.getAction();
		
		// On a change of touchable or widget, the previous touchable loses focus. If the finger
		// moved off every touchable, this is posted 10 ms later on the old widget. If it moved
		// onto another touchable, it runs immediately, before the new one gets its event below.
		if ( prevTochable != onTouchable || prevWidget0 != widget ) {
			
			if ( onTouchable == null ) {
				
				if( prevTochable!=null && prevWidget0!=null ) {
				    
                    prevWidget0.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            prevTochable.onFocusLose(prevWidget0, buffer, event);
                        }
                    }, 10);

				}
				
			} else {
				if( prevTochable!=null && prevWidget0!=null )
					 prevTochable.onFocusLose(prevWidget0, buffer, event);
			}
			
		}

		ClickableSpan link = null;
		
		// a press held for at least 900 ms is delivered as a long click
		Consumer<ClickableSpan> consumer = clsp -> {

			// For example, down at 1000 ms and up at 1950 ms gives 950 ≥ 900, which is a long
			// click. Spans that are not ILongClickable always get onClick.
			if(clsp instanceof ILongClickable && (event.getEventTime()-event.getDownTime())>=900 ){
				((ILongClickable)clsp).onLongClick(widget);
			} else {
				clsp.onClick(widget);
			}
			
		};
		
		if (onTouchable!=null){
			onTouchable.onTouchEvent(widget, buffer, event);
			
			// These are remembered only when a touchable was hit; otherwise they are cleared, so
			// the next hit counts as a change of target.
			prevWidget = new WeakReference<TextView>( widget );
			prevTouchable = new WeakReference<ITouchable>( onTouchable );
			
		} else {
							
			prevWidget = null;
			prevTouchable = null;

		}
		
		// A bounds-based ClickableSpan has priority over every offset-based lookup below. Its
		// callback fires only on ACTION_UP, but every action is reported through the Checker.
		if ((link = findLink(widget, buffer, event, ClickableSpan.class)) != null) {
			
			HasNotProcessedTouchEvent.Checker c = new HasNotProcessedTouchEvent.Checker();
			
			//;;;this is the place to invoke the call back
			
			if( action == MotionEvent.ACTION_UP )
				c.withCheck(consumer, link);
			
			return c.onTouchEvent(widget, buffer, event);
			
		}

		// Speech is aborted on every action over a URLSpan, including ACTION_DOWN. The URL opens
		// only on ACTION_UP: through MainActivity.openUrl when the widget lives in MainActivity,
		// otherwise through the span's own onClick.
		URLSpan link3 = findLink0(widget, buffer, event, URLSpan.class);
		if ( link3 != null ) {
			
			MyTTS.abort();
			
			Context ctx = widget.getContext();
			if ( ctx instanceof MainActivity && action == MotionEvent.ACTION_UP ){
				MainActivity activity = (MainActivity) ctx;
				activity.openUrl(link3.getURL());
			} else {
				if( action == MotionEvent.ACTION_UP )
					link3.onClick(widget);
			}
				
			return Touch_onTouchEvent(widget, buffer, event);
		}

		ClickableSpan link2 = findLink0(widget, buffer, event, ClickableSpan.class);

		// Bounds-bearing clickables are left to the first pass. A clickable whose range overlaps
		// any IBounds span is also skipped, so such text reacts only inside the clip rectangle.
		if ( link2 != null && ! (link2 instanceof IBounds) ) {

			Object[] spans = buffer.getSpans(buffer.getSpanStart(link2), buffer.getSpanEnd(link2), Object.class);

			boolean onlyNonClipped = true;

			if( spans != null )
				for ( Object span : spans ){
					
					if ( span instanceof IBounds ){
						onlyNonClipped = false;
						break;
					}
					
				}

			if ( onlyNonClipped ) {

				HasNotProcessedTouchEvent.Checker c = new HasNotProcessedTouchEvent.Checker();

				if( action == MotionEvent.ACTION_UP )
					c.withCheck(consumer, link2);
				
				return c.onTouchEvent(widget, buffer, event);

			}

		}

		// For every action, not only ACTION_UP, the parent chain is walked up to the first
		// clickable View, and callOnClick is invoked on it.
		IClickPropagationControlSpan cpcspan = findLink0(widget, buffer, event, IClickPropagationControlSpan.class);
		
		if( cpcspan != null && cpcspan.shouldPropagateClicks() ){
			
			ViewParent vgr = widget.getParent();
			
			while(vgr!=null && vgr instanceof View ) {
				
				View v = (View) vgr;
				
				if(!v.isClickable())
					vgr = vgr.getParent();
				else {
					v.callOnClick();
					break;
				}
				
			}
			
		}
		
		// Default Touch handling, such as scrolling, covers every touch not returned above,
		// including the propagation case.
		return Touch_onTouchEvent(widget, buffer, event);
		
	}

}
