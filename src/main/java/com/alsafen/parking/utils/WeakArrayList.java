/*
 * A collection that holds items through weak references, so items collected elsewhere drop out;
 * add and size prune cleared references, and the iterator skips them.
 */
package com.alsafen.parking.utils;

import java.lang.ref.WeakReference;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;

public class WeakArrayList<T> extends AbstractCollection<T> {

	private ArrayList<WeakReference<T>> items = new ArrayList<WeakReference<T>>();

	/**
	 * Indexes count only entries still alive after pruning; the one-argument add comes from
	 * AbstractCollection and throws UnsupportedOperationException.
	 */
	public void add(int index, T item) {
		removeReleased();
		items.add(index, new WeakReference<T>(item));
	}

	public void addFirst(T item) {
		add(0, item);
	}

	public T get(int index) {
		// No pruning happens here, so the index can land on a cleared entry and return null.
		return items.get(index).get();
	}

	public T getFirst(){
		// On an empty list this returns null rather than throwing.
		return iterator().next();
	}
	
	public int lastIndexOf(Object t) {
		for (int i = items.size(); --i >= 0;)
			if (items.get(i).get() == t)
				return i;
		return -1;
	}

	public int removeReleased() {
		for (Iterator<WeakReference<T>> t = items.iterator(); t.hasNext();){
			WeakReference<T> r=  t.next();
			if(r.get()==null){
				t.remove();
			}
		}
		return items.size();
	}

	@Override
	public int size() {
		return removeReleased();
	}

	public class WeakListIterator implements Iterator<T> {
		private int position = 0;


		public int getI(){
			return position;
		}
		
		@Override
		public boolean hasNext() {
			for(int i = position;i<items.size();i++ ){
				if (get(i) != null)
					return true;
			}
			return false;
		}

		@Override
		public T next() {
			// released entries are skipped; past the end null is returned
			while (true) {
				try {
					if (position >= items.size()) {
						return null;
					} else {
						// With entries A, cleared, B, successive calls return A, then B (the
						// finally moves position past the cleared slot), then null.
						T t = WeakArrayList.this.get(position);
						if (t != null)
							return t;
					}
				} finally {
					position++;
				}
			}
		}

		@Override
		public void remove() {
			// next() has already moved past the returned entry, so it is the one before position.
			if (position > 0 && position <= items.size()) {
				items.remove(--position);
			}
		}

	}

	@Override
	public WeakListIterator iterator() {
		return new WeakListIterator();
	}
}
