/*
 * Integer rectangle whose constructor needs an array of at least four ints, or it throws.
 */
package zallenix.base;

public class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    // The native region array: x, y, width, height.
    public Rect(int[] region) {
        x = region[0];
        y = region[1];
        width = region[2];
        height = region[3];
    }
}
