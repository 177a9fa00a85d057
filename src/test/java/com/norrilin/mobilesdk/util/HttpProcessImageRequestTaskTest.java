/*
 * Runs the upload task against a local mock server and checks the request it builds for each card
 * type and region, its headers, the JPEG density taken from the controller width, and the
 * listener's code and text on success, server error and no network. Each test queues one answer,
 * runs the task, drains the main looper so the listener fires, then reads what the server
 * recorded.
 */
package com.norrilin.mobilesdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpProcessImageRequestTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * Default answer, which a test replaces before calling upload to change what the server
     * returns.
     */
    private MockResponse response = new MockResponse().setBody("processed");
    private String result;
    /**
     * Stays -1 until the listener runs, so a missing callback shows.
     */
    private int code = -1;
    private String body;
    private HttpProcessImageRequestTask task;

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private static Bitmap image() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        return bitmap;
    }

    /** Runs the task as an app does; returns the request the server got, null if none. */
    private RecordedRequest upload(int cardType, int cardRegion, Bitmap back, String key, String pdf417) throws Exception {
        // Queued before the task starts so the server has an answer ready.
        server.enqueue(response);
        task = new HttpProcessImageRequestTask(context, image(), back, cardType, cardRegion, key, pdf417);
        task.setListener((result, code) -> {
            this.result = result;
            this.code = code;
        });
        // get waits up to 20 seconds for the background work, and idling the main looper then runs
        // anything posted there, such as the listener call.
        task.execute(server.url("/process").toString()).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // A zero wait returns null at once when nothing reached the server.
        RecordedRequest request = server.takeRequest(0, TimeUnit.SECONDS);
        // ISO-8859-1 maps each byte to one char, so JPEG bytes survive for text matching.
        body = request == null ? null : new String(request.getBody().readByteArray(), StandardCharsets.ISO_8859_1);
        return request;
    }

    @Test
    public void postsBothSidesWithDensityAndLicenseKey() throws Exception {
        // The test expects this width to give a density of 370.
        NorrilinAndroidMobileSDKController.getInstance().setWidth(1250);
        RecordedRequest request = upload(0, 2, image(), "ABC123", null);

        assertEquals(200, code);
        assertEquals("processed", result);
        // QUJDMTIz is the Base64 of ABC123.
        assertEquals("LicenseKey QUJDMTIz", request.getHeader("Authorization"));
        assertTrue(body.contains("name=\"file\"; filename=\"frontSideCardPhoto.JPEG\""));
        assertTrue(body.contains("name=\"file2\"; filename=\"backSideCardPhoto.JPEG\""));
        // Both JFIF headers, after the version: units 1 (dpi), densities 370 = 0x0172 = "\1r".
        assertEquals(3, body.split("JFIF\0..\1\1r\1r").length);
    }

    @Test
    public void regionZeroSendsTheBarcodeText() throws Exception {
        // Region 0 with empty barcode text sends a text part holding NA instead of a back image.
        upload(0, 0, image(), "key", "");
        assertTrue(body.contains("filename=\"photo1.JPEG\""));
        assertTrue(body.contains("name=\"file2\"; filename=\"barcodeString.txt\""));
        assertTrue(body.contains("\r\n\r\nNA\r\n"));
        assertFalse(body.contains("backSideCardPhoto"));
    }

    @Test
    public void cardTypeOneWithoutBackSendsOnePart() throws Exception {
        upload(1, 0, null, "key", null);
        assertTrue(body.contains("name=\"file\""));
        assertFalse(body.contains("name=\"file2\""));
    }

    @Test
    public void otherCardTypePostsTheRawImage() throws Exception {
        RecordedRequest request = upload(2, 0, null, "key", null);
        assertEquals("image/png", request.getHeader("Content-Type"));
        // FF D8 is the JPEG start-of-image marker, so the body is the image bytes alone, not
        // multipart.
        assertTrue(body.startsWith("\u00ff\u00d8"));
    }

    @Test
    public void noLicenseKeySendsNA() throws Exception {
        // A null key gives the bare NA header, without the LicenseKey prefix.
        assertEquals("NA", upload(1, 0, null, null, null).getHeader("Authorization"));
    }

    @Test
    public void failedAnswerGivesCodeFour() throws Exception {
        response = new MockResponse().setResponseCode(500).setBody("error");
        upload(1, 0, null, "key", null);
        assertEquals(4, code);
        assertTrue(result.startsWith("Unexpected code"));
        // The answer is closed, so its connection goes back to the pool.
        Field client = HttpProcessImageRequestTask.class.getDeclaredField("client");
        client.setAccessible(true);
        assertEquals(1, ((OkHttpClient) client.get(task)).connectionPool().idleConnectionCount());
    }

    @Test
    public void offlineGivesCodeZeroAndPostsNothing() throws Exception {
        // No active network makes the connectivity check fail before any request.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(upload(1, 0, null, "key", null));
        assertEquals(0, code);
        assertEquals("CSSNProcessingErrorCouldNotReachServer", result);
    }
}
