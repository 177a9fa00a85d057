/*
 * Drives the SDK end to end on files named by system properties: card detection and crop, upload
 * of the crop, passport detection on the same image, then face liveness over several photos. Each
 * engine is created or initialised, used, then released.
 */
package com.norrilin.mobilesdk;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.norrilin.mobilesdk.util.HttpProcessImageRequestTask;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zallenix.zcard.zcardany;
import zallenix.zcard.zpassportany;
import zallenix.zfacelive.ZFaceInfo;
import zallenix.zfacelive.ZFaceLiveCapture;

/** What an app does with the SDK, run as the README says (mvn test does not run it). */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        String image = System.getProperty("card");
        zcardany card = new zcardany();
        card.create();
        // A return of 1 means found, and the crop sizes are read only in that case.
        if (card.detect(image) == 1) {
            int width = card.getCropWidth();
            int height = card.getCropHeight();
            System.out.println("Card found in " + image + ", cropped to " + width + " x " + height);
            Bitmap crop = Bitmap.createBitmap(card.crop(0), width, height, Bitmap.Config.ARGB_8888);
            // Set before the task runs, since the task reads this width to pick the JPEG density.
            NorrilinAndroidMobileSDKController.getInstance().setWidth(width);
            // No back side, card type 0, region 2, no barcode text.
            HttpProcessImageRequestTask task = new HttpProcessImageRequestTask(RuntimeEnvironment.getApplication(),
                    crop, null, 0, 2, System.getProperty("key"), null);
            task.setListener((result, code) -> System.out.println("Upload answered, code " + code + ":\n" + result));
            // get() blocks until the background upload finishes, and idling the main looper then
            // delivers the listener call.
            task.execute(System.getProperty("url")).get();
            shadowOf(Looper.getMainLooper()).idle();
        } else {
            System.out.println("No card found in " + image);
        }
        card.release();

        zpassportany passport = new zpassportany();
        passport.create();
        if (passport.detectFromFile(image, 0) == 1) {
            System.out.println("Passport found, cropped to " + passport.getCropWidth() + " x " + passport.getCropHeight());
        } else {
            System.out.println("No passport found in " + image);
        }
        passport.release();

        ZFaceLiveCapture capture = null;
        for (String face : System.getProperty("face").split(",")) {
            Bitmap bitmap = BitmapFactory.decodeFile(face);
            // Clearing the low bit rounds down to an even size, because NV21 shares chroma per 2 x
            // 2 block: 641 becomes 640.
            int width = bitmap.getWidth() & ~1;
            int height = bitmap.getHeight() & ~1;
            // One capture serves all faces so liveness can build up across frames, and its frame
            // size comes from the first photo.
            if (capture == null) {
                capture = new ZFaceLiveCapture();
                capture.setFrameSize(width, height);
                capture.setRotateMode(0);
                capture.init();
            }
            ZFaceInfo info = capture.extractFaceInfo(nv21(bitmap, width, height), 0);
            System.out.printf("%s: face %b, %d x %d, eyes open %b %b, %s%n", face, info.detectedFace,
                    info.region.width, info.region.height, info.leftEyeOpen, info.rightEyeOpen, capture.getStatus());
        }
        System.out.println("Face live: " + capture.isDetectedLiveness());
        capture.release();
    }

    /** The bitmap as a camera's NV21 frame, in grey. */
    private static byte[] nv21(Bitmap bitmap, int width, int height) {
        // A Y plane plus interleaved VU at quarter resolution: 640 x 480 gives 307200 + 153600 =
        // 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // 128 is zero chroma, so the frame is grey.
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Luminance runs from 0 to 1 and is scaled to a luma byte.
                nv21[y * width + x] = (byte) (Color.luminance(bitmap.getPixel(x, y)) * 255);
            }
        }
        return nv21;
    }
}
