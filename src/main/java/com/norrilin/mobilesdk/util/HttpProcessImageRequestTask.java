/*
 * Uploads card or face images to a web service on a background thread and passes the reply, with a
 * status code, to a listener. The constructor or the setters fix the images, card type, region,
 * barcode text and key, and the task is executed with the endpoint URL as its first argument.
 * doInBackground JPEG-compresses each bitmap, patches the density bytes through setDpi, writes the
 * bytes to fixed files in the app cache dir, picks a body by cardType and cardRegion, and posts
 * it. codeError is set alongside the returned string, and onPostExecute hands both to
 * networkListener.
 */
package com.norrilin.mobilesdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.norrilin.mobilesdk.NorrilinAndroidMobileSDKController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpProcessImageRequestTask extends AsyncTask<String, String, String> {
    /**
     * JPEG quality per upload: 75 for the front and 100 for the back when cardType is 3, and 50
     * for both images otherwise.
     */
    private static final int SENT_IMAGE_QUALITY_JPEG_COMPRESSION = 50;
    private static final int SENT_FACIAL_IMAGE_QUALITY_JPEG_COMPRESSION = 75;
    private static final int SENT_FACIAL_ID_IMAGE_QUALITY_JPEG_COMPRESSION = 100;
    /**
     * Fixed names in the cache dir, so each run overwrites the files of the previous one;
     * DUAL_FRONT_IMAGE is only the upload name of the front file for cardType 0 with region 0 or
     * 1.
     */
    private static final String FRONT_IMAGE_FILE_NAME = "frontSideCardPhoto.JPEG";
    private static final String BACK_IMAGE_FILE_NAME = "backSideCardPhoto.JPEG";
    private static final String DUAL_FRONT_IMAGE = "photo1.JPEG";
    private static final String PDF417_FILE_NAME = "barcodeString.txt";
    private static final String TAG = HttpProcessImageRequestTask.class.getName();

    private int cardType;
    private int cardRegion;
    private Bitmap frontImage;
    private Bitmap backImage;
    private String pdf417;
    private String licenseKey;
    private Context context;
    /**
     * Replaced by a client with timeouts inside doInBackground before any call is made.
     */
    private OkHttpClient client = new OkHttpClient();
    protected NetworkListener networkListener;

    /**
     * Stays 200 on success, becomes 0 with no network, 5 on timeout and 4 on any other failure.
     */
    private int codeError = 200;

    /**
     * pdf417 is read only for cardType 0 with cardRegion 0 or 1.
     */
    public HttpProcessImageRequestTask(Context contextParam, Bitmap frontImageParam, Bitmap backImageParam, int cardType, int cardRegion, String licenseKeyParam, String pdf417) {
        this.context = contextParam;
        this.frontImage = frontImageParam;
        this.backImage = backImageParam;
        this.cardType = cardType;
        this.cardRegion = cardRegion;
        this.pdf417 = pdf417;
        this.licenseKey = licenseKeyParam;
    }

    protected void setLicenseKey(String key) {
        this.licenseKey = key;
    }

    protected void setFrontImage(Bitmap sendFrontImage) {
        this.frontImage = sendFrontImage;
    }

    protected void setBackImage(Bitmap sendBackImage) {
        this.backImage = sendBackImage;
    }

    protected void setCardType(int type) {
        this.cardType = type;
    }

    /**
     * If no listener is set by the time the task finishes, onPostExecute drops the result.
     */
    public void setListener(NetworkListener listener) {
        this.networkListener = listener;
    }

    // Writes the target density into the JFIF header (units and X/Y density fields)
    private static byte[] setDpi(byte[] imageData, int cardType) {
        // Arrays of 17 bytes or fewer, including the empty array from a null bitmap, come back
        // unchanged, since index 17 is written below.
        if (imageData != null && imageData.length > 17) {
            // Density defaults to 300 and changes only for the listed cardType and width pairs,
            // e.g. cardType 0 at width 1250 gives 370.
            int width = NorrilinAndroidMobileSDKController.getInstance().getWidth();
            int targetDPI = 300;
            if (cardType == 0) {
                if (width == 1250) {
                    targetDPI = 370;
                } else if (width == 2024) {
                    targetDPI = 600;
                }
            } else if (cardType == 1) {
                if (width == 1500) {
                    targetDPI = 444;
                }
            } else if (cardType == 2) {
                if (width == 1478) {
                    targetDPI = 300;
                }
            }

            // Patches the array in place: unit byte 1, then the density big-endian into the X and
            // Y fields; 370 is 0x0172, so bytes 14 and 16 get 0x01 and bytes 15 and 17 get 0x72.
            imageData[13] = 0x01;
            imageData[14] = (byte) (targetDPI >> 8);
            imageData[15] = (byte) (targetDPI & 0xff);
            imageData[16] = (byte) (targetDPI >> 8);
            imageData[17] = (byte) (targetDPI & 0xff);
        }
        return imageData;
    }

    @Override
    protected String doInBackground(String... uri) {
        // Without a connection it returns at once with code 0, before any file is written.
        if (!Utils.isNetworkAvailable(this.context)) {
            codeError = 0;
            return "CSSNProcessingErrorCouldNotReachServer";
        }

        RequestBody formBody;
        final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
        final MediaType MEDIA_TYPE_TEXT = MediaType.parse("text/plain");
        String responseString = null;
        try {
            // createNewFile leaves an existing file alone; the FileOutputStream below truncates
            // it, so stale bytes never remain.
            File frontImageFile = new File(context.getCacheDir(), FRONT_IMAGE_FILE_NAME);
            frontImageFile.createNewFile();
            ByteArrayOutputStream frontImageBaos = new ByteArrayOutputStream();
            // A null bitmap leaves the stream empty, so an empty file is still written and may be
            // uploaded.
            if (frontImage != null) {
                if (cardType == 3) {
                    frontImage.compress(Bitmap.CompressFormat.JPEG, SENT_FACIAL_IMAGE_QUALITY_JPEG_COMPRESSION, frontImageBaos);
                } else {
                    frontImage.compress(Bitmap.CompressFormat.JPEG, SENT_IMAGE_QUALITY_JPEG_COMPRESSION, frontImageBaos);
                }
            }
            byte[] frontImageByteArray = setDpi(frontImageBaos.toByteArray(), cardType);

            File backImageFile = new File(context.getCacheDir(), BACK_IMAGE_FILE_NAME);
            backImageFile.createNewFile();
            ByteArrayOutputStream backImageBaos = new ByteArrayOutputStream();
            if (backImage != null) {
                if (cardType == 3) {
                    backImage.compress(Bitmap.CompressFormat.JPEG, SENT_FACIAL_ID_IMAGE_QUALITY_JPEG_COMPRESSION, backImageBaos);
                } else {
                    backImage.compress(Bitmap.CompressFormat.JPEG, SENT_IMAGE_QUALITY_JPEG_COMPRESSION, backImageBaos);
                }
            }
            byte[] backImageByteArray = setDpi(backImageBaos.toByteArray(), cardType);

            FileOutputStream frontImageFos = new FileOutputStream(frontImageFile);
            frontImageFos.write(frontImageByteArray);
            frontImageFos.close();

            FileOutputStream backImageFos = new FileOutputStream(backImageFile);
            backImageFos.write(backImageByteArray);
            backImageFos.close();

            // Each branch below builds the body: multipart parts named "file" and "file2", with
            // the back image added only when present, except for cardType 3 which always sends
            // both files.
            if (cardType == 1) {
                if (backImage != null) {
                    formBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("file", FRONT_IMAGE_FILE_NAME,
                                    RequestBody.create(MEDIA_TYPE_PNG, frontImageFile))
                            .addFormDataPart("file2", BACK_IMAGE_FILE_NAME,
                                    RequestBody.create(MEDIA_TYPE_PNG, backImageFile))
                            .build();
                } else {
                    formBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("file", FRONT_IMAGE_FILE_NAME,
                                    RequestBody.create(MEDIA_TYPE_PNG, frontImageFile))
                            .build();
                }
            } else if (cardType == 0) {
                if (cardRegion == 0 || cardRegion == 1) {
                    // An empty barcode string is replaced by "NA" so the text part is never empty.
                    if (pdf417.isEmpty()) {
                        pdf417 = "NA";
                    }
                    File pdf417File = new File(context.getCacheDir(), PDF417_FILE_NAME);
                    pdf417File.createNewFile();
                    FileOutputStream pdf417Fos = new FileOutputStream(pdf417File);
                    pdf417Fos.write(pdf417.getBytes());
                    pdf417Fos.close();

                    // For this region the back image is not sent; the barcode text file takes the
                    // "file2" slot instead.
                    formBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("file", DUAL_FRONT_IMAGE,
                                    RequestBody.create(MEDIA_TYPE_PNG, frontImageFile))
                            .addFormDataPart("file2", PDF417_FILE_NAME,
                                    RequestBody.create(MEDIA_TYPE_TEXT, pdf417File))
                            .build();
                } else {
                    if (backImage != null) {
                        formBody = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("file", FRONT_IMAGE_FILE_NAME,
                                        RequestBody.create(MEDIA_TYPE_PNG, frontImageFile))
                                .addFormDataPart("file2", BACK_IMAGE_FILE_NAME,
                                        RequestBody.create(MEDIA_TYPE_PNG, backImageFile))
                                .build();
                    } else {
                        formBody = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("file", FRONT_IMAGE_FILE_NAME,
                                        RequestBody.create(MEDIA_TYPE_PNG, frontImageFile))
                                .build();
                    }
                }
            } else if (cardType == 3) {
                formBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", FRONT_IMAGE_FILE_NAME,
                                RequestBody.create(MEDIA_TYPE_PNG, frontImageFile))
                        .addFormDataPart("file2", BACK_IMAGE_FILE_NAME,
                                RequestBody.create(MEDIA_TYPE_PNG, backImageFile))
                        .build();
            } else {
                // Any other cardType posts only the front image bytes as the whole body, not as a
                // form.
                formBody = RequestBody.create(MEDIA_TYPE_PNG, frontImageFile);
            }

            // Sent as "NA" when no key is set.
            String authHeader = "NA";
            if (licenseKey != null) {
                authHeader = "LicenseKey " + Encoding.encode(licenseKey.getBytes());
                // Line breaks are stripped because OkHttp rejects header values that contain them.
                authHeader = authHeader.replaceAll("\n", "");
            }

            String headerAccept = "*/*";
            String acceptEncoding = "gzip, deflate";
            String acceptLanguage = "es, en, fr, de, ja, nl, it, pt, pt-PT, da, fi, nb, sv, ko, zh-Hans, zh-Hant, ru, pl, tr, uk, ar, hr, cs, el, he, ro, sk, th, id, ms, en-GB, ca, hu, vi, es-MX, en-AU, en-us;q=0.8";
            String userAgent = System.getProperty("http.agent");
            String userAgentValue = "idScanGO/".concat(userAgent);
            Request request = new Request.Builder()
                    .header("Accept", headerAccept)
                    .addHeader("Authorization", authHeader )
                    .addHeader("User-Agent", userAgentValue)
                    .addHeader("Accept-Encoding", acceptEncoding)
                    .addHeader("Accept-Language", acceptLanguage)
                    .url(uri[0])
                    .post(formBody)
                    .build();

            // A new client with 10 s connect, 15 s write and 30 s read timeouts is built for each
            // call.
            client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            // Synchronous call, which is allowed here since doInBackground runs off the main
            // thread.
            Response response = client.newCall(request).execute();
            // Any non-2xx response is logged, closed and thrown, so it ends in the IOException
            // handler below with code 4 and the "Unexpected code" text as result.
            if (!response.isSuccessful()) {
                Utils.appendLog(TAG, "Unexpected code " + response);
                response.close();
                throw new IOException("Unexpected code " + response);
            }

            // On 200 the body text is the result and codeError keeps its value of 200.
            if (response.code() == 200) {
                responseString = response.body().string();
            } else if (response.code() == 408) {
                Utils.appendLog(TAG, "webservice call, request timed out.");
                codeError = 5;
                responseString = "NorrilinErrorTimedOut";
            } else {
                Utils.appendLog(TAG, "failed: " + response.toString());
                codeError = 4;
                responseString = "NorrilinErrorUnknown";
            }
        } catch (SocketTimeoutException socketTimeout) {
            Utils.appendLog(TAG, "webservice call, request timed out.");
            codeError = 5;
            responseString = "NorrilinErrorTimedOut";
        } catch (IOException e) {
            Utils.appendLog(TAG, "failed: " + e.getMessage());
            codeError = 4;
            // The returned result is the exception message, which can be null.
            responseString = e.getMessage();
        }
        return responseString;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (networkListener != null) {
            networkListener.networkRequestCompleted(result, codeError);
        }
    }
}
