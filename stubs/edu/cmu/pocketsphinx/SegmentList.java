package edu.cmu.pocketsphinx;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for pocketsphinx's segment list (the native library is not served).
 */
public class SegmentList implements Iterable<Segment> {

    private final List<Segment> segments;

    SegmentList(List<Segment> segments) {
        this.segments = segments;
    }

    @Override
    public Iterator<Segment> iterator() {
        return segments.iterator();
    }
}
