// Stand-in for the torn framework's NumberRange: an inclusive range of numbers; a null bound is open.
package torn.util;

public class NumberRange {
    private final Comparable min;
    private final Comparable max;

    public NumberRange(Comparable min, Comparable max) {
        this.min = min;
        this.max = max;
    }

    @SuppressWarnings("unchecked")
    public boolean contains(Comparable value) {
        return (min == null || min.compareTo(value) <= 0) && (max == null || max.compareTo(value) >= 0);
    }

    public String toString() {
        return "[" + (min == null ? "" : min) + ", " + (max == null ? "" : max) + "]";
    }
}
