/*
 * Thin Java binding to native card detection: loading the class loads cvlibbase and then zcard,
 * and every method except cropNV21 is implemented natively.
 */
package zallenix.zcard;

public class zcardany {
    static {
        System.loadLibrary("cvlibbase");
        System.loadLibrary("zcard");
    }

    public native void create();

    public native void release();

    public native int detectBuffer(int[] _image, int _width, int _stride);

    public native int detectJPGBuffer(byte[] _imageBuffer, int isize);
    public native int detectBufferNV21(byte[] _imageBuffer, int _width, int _height);

    public native int detect(String _imageFileName);

    public native int[] crop(int _option);

    /**
     * Public wrapper that forwards the width to the private native crop and returns its bytes
     * unchanged.
     */
    public byte[] cropNV21(int ncropwidth) {
        return n_cropNV21(ncropwidth);
    }
    public native int getCropWidth();
    public native int getCropHeight();

    private native byte[] n_cropNV21(int ncropwidth);
}
