/*
 * Thin Java binding to native detection with a check flag on each call; loading the class loads
 * cvlibbase and then zcard, and only cropNV21 is written in Java.
 */
package zallenix.zcard;

public class zpassportany {
    static {
        System.loadLibrary("cvlibbase");
        System.loadLibrary("zcard");
    }

    public native void create();

    public native void release();

    public native int detect(int[] _image, int _width, int _stride, int _check);

    public native int detectFromJPGBuffer(byte[] _imageBuffer, int isize, int _check);
    public native int detectBufferNV21(byte[] _nv21Buffer, int _width, int _height, int _check);

    public native int detectFromFile(String _imageFileName, int _check);

    public native int[] crop();

    public native int getCropWidth();

    public native int getCropHeight();

    /**
     * Public wrapper that returns the bytes of the private native crop unchanged.
     */
    public byte[] cropNV21() {
        return n_cropNV21();
    }

    private native byte[] n_cropNV21();
}
