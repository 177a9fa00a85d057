/*
 * Feeds synthetic grey NV21 frames to the liveness capture and checks the face region, eye states
 * and status text. It also checks that liveness is reported only after a blink: open, closed, then
 * open again.
 */
package zallenix.zfacelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZFaceLiveCaptureTest {
    private static final int SIZE = 100;

    /** An NV21 frame: a face at (20, 20), 60 x 70, on white, with dark eyes when open. */
    private static byte[] frame(boolean face, boolean eyesOpen) {
        byte[] nv21 = new byte[SIZE * SIZE * 3 / 2];
        // Everything is set to neutral first, then the luma plane is overwritten with white, and
        // chroma stays 128.
        Arrays.fill(nv21, (byte) 128);
        Arrays.fill(nv21, 0, SIZE * SIZE, (byte) 255);
        // Face rows 20 to 89 and columns 20 to 79 give 60 wide by 70 high.
        for (int y = 20; y < 90 && face; y++) {
            Arrays.fill(nv21, y * SIZE + 20, y * SIZE + 80, (byte) 180);
            // Eyes are dark bands in rows 22 to 51, columns 22 to 47 and 52 to 77.
            if (eyesOpen && y >= 22 && y < 52) {
                Arrays.fill(nv21, y * SIZE + 22, y * SIZE + 48, (byte) 20);
                Arrays.fill(nv21, y * SIZE + 52, y * SIZE + 78, (byte) 20);
            }
        }
        return nv21;
    }

    /**
     * Frame size and rotation are set before init.
     */
    private static ZFaceLiveCapture capture() {
        ZFaceLiveCapture capture = new ZFaceLiveCapture();
        capture.setFrameSize(SIZE, SIZE);
        capture.setRotateMode(0);
        capture.init();
        return capture;
    }

    @Test
    public void blinkIsLiveness() {
        ZFaceLiveCapture capture = capture();
        ZFaceInfo open = capture.extractFaceInfo(frame(true, true), 0);
        assertTrue(open.detectedFace && open.leftEyeOpen && open.rightEyeOpen);
        assertEquals(20, open.region.x);
        assertEquals(70, open.region.height);
        // One open-eyed frame alone is not a blink.
        assertFalse(capture.isDetectedLiveness());

        ZFaceInfo closed = capture.extractFaceInfo(frame(true, false), 0);
        assertFalse(closed.leftEyeOpen || closed.rightEyeOpen);
        assertEquals(0f, closed.leftEyeValue, 0f);
        assertFalse(capture.isDetectedLiveness());

        capture.extractFaceInfo(frame(true, true), 0);
        assertTrue(capture.isDetectedLiveness());
        assertEquals("live", capture.getStatus());
        // The image length equals the luma plane, 100 x 100.
        assertEquals(SIZE * SIZE, capture.getImage().length);
        capture.release();
    }

    @Test
    public void noFaceIsNotDetected() {
        ZFaceLiveCapture capture = capture();
        assertFalse(capture.extractFaceInfo(frame(false, false), 0).detectedFace);
        assertEquals("noface", capture.getStatus());
        capture.release();
    }
}
