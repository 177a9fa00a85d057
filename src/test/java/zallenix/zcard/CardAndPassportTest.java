/*
 * Checks card and passport detection on a synthetic dark card over white, from pixels, a JPEG
 * buffer and a JPEG file, including crop sizes. Blank or unreadable input must give 0 and an empty
 * crop.
 */
package zallenix.zcard;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardAndPassportTest {
    private static final int WIDTH = 200;
    private static final int HEIGHT = 120;
    private static final int CARD = 0xff203080;

    /** A 120 x 80 card at (30, 20) on white. */
    private static int[] pixels() {
        int[] pixels = new int[WIDTH * HEIGHT];
        Arrays.fill(pixels, Color.WHITE);
        // Rows 20 to 99 and columns 30 to 149 make the 120 x 80 card.
        for (int y = 20; y < 100; y++) {
            Arrays.fill(pixels, y * WIDTH + 30, y * WIDTH + 150, CARD);
        }
        return pixels;
    }

    private static byte[] jpeg(int[] pixels) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(pixels, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    @Test
    public void findsAndCropsCardFromPixelsAndJpeg() {
        zcardany card = new zcardany();
        card.create();
        assertEquals(1, card.detectBuffer(pixels(), WIDTH, WIDTH));
        // The crop must match the drawn card exactly.
        assertEquals(120, card.getCropWidth());
        assertEquals(80, card.getCropHeight());
        int[] crop = card.crop(0);
        assertEquals(120 * 80, crop.length);
        // A card-coloured first pixel shows the crop starts on the card, not on the white.
        assertEquals(CARD, crop[0]);
        // The expected length treats the crop as 60 x 40: 2400 luma plus 1200 chroma bytes.
        assertEquals(60 * 40 * 3 / 2, card.cropNV21(60).length);

        byte[] jpeg = jpeg(pixels());
        // JPEG loss at quality 95 must not move the detected edges.
        assertEquals(1, card.detectJPGBuffer(jpeg, jpeg.length));
        assertEquals(120, card.getCropWidth());
        assertEquals(80, card.getCropHeight());
        card.release();
    }

    @Test
    public void blankOrUnreadableImageGivesNoCard() {
        zcardany card = new zcardany();
        card.create();
        int[] blank = new int[WIDTH * HEIGHT];
        Arrays.fill(blank, Color.WHITE);
        assertEquals(0, card.detectBuffer(blank, WIDTH, WIDTH));
        // Three arbitrary bytes cannot decode, so detection gives 0.
        assertEquals(0, card.detectJPGBuffer(new byte[]{1, 2, 3}, 3));
        assertEquals(0, card.crop(0).length);
        card.release();
    }

    @Test
    public void findsPassportInFileAndCropsToNV21() throws Exception {
        // detectFromFile takes a path, so the JPEG goes to a temporary file.
        File file = File.createTempFile("passport", ".jpg");
        Files.write(file.toPath(), jpeg(pixels()));
        zpassportany passport = new zpassportany();
        passport.create();
        assertEquals(1, passport.detectFromFile(file.getPath(), 0));
        assertEquals(120, passport.getCropWidth());
        assertEquals(80, passport.getCropHeight());
        byte[] nv21 = passport.cropNV21();
        assertEquals(120 * 80 * 3 / 2, nv21.length);
        // The Y plane holds the card's brightness, far below the white around it.
        assertEquals(52, nv21[0] & 0xff, 8);
        passport.release();
    }
}
