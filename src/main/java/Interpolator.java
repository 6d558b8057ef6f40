/**
 * Evaluates a keyed track at a time, with breakpoints holding key times in ascending order.
 * valueAt holds a key's value, or it interpolates toward the next key, using ImageCache.blendColor
 * in mode 0 and ImageCache.lerp otherwise.
 */
public class Interpolator {

    private int mode;
    private int values[];
    private int breakpoints[];
    private byte kinds[];
    private int period;

    /**
     * Scans from the end for the last key at or before i, so breakpoints {0, 10, 20} with i 15
     * give 1. A time before every key gives -1.
     */
    private int findSegment(int i) {
      int j = breakpoints.length;
      do {
        if (--j < 0) {
          break;
        }
        if (i >= breakpoints[j]) {
          return j;
        }
      } while (true);
      return -1;
    }

    private int defaultColor() {
      if (mode == 0) {
        return -8355712;
      }
      if (mode == 3 || mode == 4) {
        return 1024;
      } else {
        return 0;
      }
    }

    // wrap: interpolate from the last key back to the first over the period
    public int valueAt(int i, boolean wrap) {
      if (breakpoints.length == 0) {
        return defaultColor();
      }
      int j = findSegment(i);
      // Before the first key the first value holds.
      if (j == -1) {
        return values[0];
      }
      if (kinds[j] == 1) {
        return values[j];
      }
      // k is the time into the segment and l is its length. With wrap past the last key, the
      // segment runs to period and then back to key 0, so a period of 30 and a last key at 20 give
      // l 10.
      int k = i - breakpoints[j];
      int l = -1;
      int i1 = j + 1;
      if (i1 == breakpoints.length) {
        if (!wrap) {
          return values[j];
        }
        i1 = 0;
        l = period - breakpoints[j];
      } else {
        l = breakpoints[i1] - breakpoints[j];
      }
      if (kinds[j] == 0) {
        if (mode == 0) {
          return ImageCache.blendColor(values[j], values[i1], k, l);
        } else {
          return ImageCache.lerp(values[j], values[i1], k, l);
        }
      } else {
        return -1;
      }
    }
}
