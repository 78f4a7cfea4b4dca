// Stand-in for the torn framework's SegmentCache: hands out reusable text Segments.
package torn.editor.common;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.Segment;

public class SegmentCache {
    private static final List<Segment> free = new ArrayList<>();

    public static synchronized Segment getSegment() {
        return free.isEmpty() ? new Segment() : free.remove(free.size() - 1);
    }

    public static synchronized void releaseSegment(Segment segment) {
        segment.array = null;
        segment.count = 0;
        free.add(segment);
    }
}
