/*
 * Plays the host's side for the plug-in tests: it wraps a Robolectric activity in a Cordova
 * interface, initialises the plug-in against it, and collects every result the plug-in sends into
 * a queue. exec passes an action and string arguments in the shape cordova.exec uses. next drains
 * the queue while idling the main looper, so results posted to the UI thread can arrive. sheet
 * draws a white bitmap with a QR code, and saveJpeg writes a bitmap to disk and returns its file
 * URI, the form the decode action receives.
 */
package de.beldazo.plugins.cam;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/** The host's side of the plug-in: a Cordova activity, the page's callbacks, and photos of signature sheets. */
class PluginHarness {

    final Activity activity;
    final CordovaInterfaceImpl cordova;
    final p2fCamStart plugin = new p2fCamStart();
    /**
     * Results may be added from whichever thread the plug-in answers on; the blocking queue lets
     * next wait with a timeout.
     */
    final LinkedBlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

    PluginHarness(Activity activity) {
        this.activity = activity;
        this.cordova = new CordovaInterfaceImpl(activity);
        // The plug-in is initialised with null in place of a web view, so every action reaches it
        // through exec.
        plugin.initialize(cordova, null);
    }

    /** Calls the plug-in as cordova.exec does, every argument a string */
    PluginResult exec(String action, String... args) throws Exception {
        // The callback id is fixed and no web view is given; overriding sendPluginResult captures
        // each result into the queue instead of delivering it to a page.
        plugin.execute(action, new JSONArray(args), new CallbackContext("p2fCam1", null) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                results.add(pluginResult);
            }
        });
        // Tests fetch open's result later through next, once the camera screen has closed.
        return action.equals("open") ? null : next();
    }

    /** Waits for the next result, letting the UI thread run meanwhile */
    PluginResult next() throws InterruptedException {
        // At most 600 rounds of idling plus a 50 ms poll, about 30 seconds, before the test fails.
        for (int i = 0; i < 600; i++) {
            // Idling the main looper runs tasks the plug-in posted to the UI thread, which may be
            // what sends the result.
            shadowOf(Looper.getMainLooper()).idle();
            PluginResult result = results.poll(50, TimeUnit.MILLISECONDS);
            if (result != null) return result;
        }
        // Reached only on timeout: asserting that null is not null fails the test with the message
        // "no result".
        assertNotNull("no result", null);
        return null;
    }

    /** A signature sheet: white, with a QR code at the left of the strip in the middle */
    static Bitmap sheet(String code, int width, int height, int qrSize) throws Exception {
        Bitmap sheet = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(sheet).drawColor(Color.WHITE);
        if (code != null) {
            BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, qrSize, qrSize);
            // The code is a qrSize square, a twentieth of the width in from the left and centred
            // vertically; for 1600x800 with 400 that is left 80, top 200, covering rows 200 to
            // 599.
            int left = width / 20, top = (height - qrSize) / 2;
            for (int x = 0; x < qrSize; x++)
                for (int y = 0; y < qrSize; y++)
                    if (matrix.get(x, y)) sheet.setPixel(left + x, top + y, Color.BLACK);
        }
        return sheet;
    }

    static String saveJpeg(Bitmap bitmap, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Highest JPEG quality keeps compression loss on the QR modules small.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return "file://" + file.getAbsolutePath();
    }
}
