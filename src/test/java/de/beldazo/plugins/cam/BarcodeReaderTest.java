package de.beldazo.plugins.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import de.beldazo.plugins.cam.helper.BarcodeReader;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeReaderTest {

    /** The signature strip as the photo job hands it on, with no preview frames to fall back on */
    private static String decodeStrip(Bitmap strip, int expectedError) {
        // A fresh reader for each strip, so getLastError tells only of this decode.
        BarcodeReader reader = new BarcodeReader();
        String code = reader.decode(strip, new Vector<Bitmap>());
        assertEquals(expectedError, reader.getLastError());
        return code;
    }

    @Test
    public void rejectsTiltedSmudgedAndTooSmallCodes() throws Exception {
        Bitmap straight = PluginHarness.sheet("SIG-T", 1600, 800, 400);
        Bitmap tilted = Bitmap.createBitmap(1600, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tilted);
        canvas.drawColor(Color.WHITE);
        // Tilts 6 degrees about the code's centre: with left 1600 / 20 = 80 and top (800 - 400) /
        // 2 = 200, a 400-pixel code is centred at (280, 400).
        canvas.rotate(6, 280, 400);
        canvas.drawBitmap(straight, 0, 0, null);
        assertNull(decodeStrip(tilted, CamErrors.BARCODE_TILTED));

        // a photo without a code leaves the next one to the same checks
        BarcodeReader reader = new BarcodeReader();
        assertNull(reader.decode(PluginHarness.sheet(null, 1600, 800, 0), new Vector<Bitmap>()));
        assertNull(reader.decode(tilted, new Vector<Bitmap>()));
        assertEquals(CamErrors.BARCODE_TILTED, reader.getLastError());

        // ink over the middle of the code spoils its checksum
        Bitmap smudged = straight.copy(Bitmap.Config.ARGB_8888, true);
        // A 60-pixel square in the default black fill, centred on the code at (280, 400).
        new Canvas(smudged).drawRect(250, 370, 310, 430, new Paint());
        assertNull(decodeStrip(smudged, CamErrors.BARCODE_CHECKSUM_ERROR));

        // The same layout with a 100-pixel code in place of 400.
        assertNull(decodeStrip(PluginHarness.sheet("SIG-S", 1600, 800, 100), CamErrors.BARCODE_NOT_BIG_ENOUGH));
        assertEquals("SIG-T", decodeStrip(straight, 0));
    }
}
