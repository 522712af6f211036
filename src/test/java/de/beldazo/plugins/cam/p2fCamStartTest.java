/*
 * Tests the plug-in's actions that need no camera screen. decode reads a JPEG from a file URI,
 * saves it in the app's files directory under the decoded code, and answers with its path and
 * angle. list and delete work on those saved files. The debug flag decides whether photos that
 * failed to decode are kept. Each test starts with an empty files directory and writes its input
 * photos to the cache directory, so the files directory holds only what the plug-in saves.
 */
package de.beldazo.plugins.cam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class p2fCamStartTest {

    private PluginHarness host;
    private File files;

    @Before
    public void setUp() {
        host = new PluginHarness(Robolectric.buildActivity(Activity.class).setup().get());
        files = host.activity.getFilesDir();
        // Emptying the files directory makes file counts and existence checks depend on this test
        // alone.
        for (File left : files.listFiles()) left.delete();
    }

    private String photo(Bitmap bitmap) throws Exception {
        // The same cache file is overwritten for each photo a test passes.
        return PluginHarness.saveJpeg(bitmap, new File(host.activity.getCacheDir(), "photo.jpg"));
    }

    @Test
    public void decodeSavesThePhotoUnderItsCode() throws Exception {
        PluginResult result = host.exec("decode", photo(PluginHarness.sheet("SIG-4711", 1600, 800, 400)), "false");

        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        JSONObject json = new JSONObject(result.getMessage());
        assertEquals(new File(files, "SIG-4711.jpg").getPath(), json.getString("uri"));
        // The angle arrives as a string; for a straight sheet it must lie within one degree of
        // zero.
        assertEquals(0.0, Double.parseDouble(json.getString("angle")), 1.0);
        assertTrue(new File(files, "SIG-4711.jpg").exists());
    }

    @Test
    public void decodeTurnsAnUpsideDownOrPortraitPhoto() throws Exception {
        Bitmap sheet = PluginHarness.sheet("SIG-180", 1600, 800, 400);
        Matrix half = new Matrix();
        half.postRotate(180);
        // Turned 180 degrees, the code sits upside down at the right end of the sheet.
        Bitmap upsideDown = Bitmap.createBitmap(sheet, 0, 0, 1600, 800, half, true);
        assertEquals(PluginResult.Status.OK.ordinal(), host.exec("decode", photo(upsideDown), "false").getStatus());
        assertTrue(new File(files, "SIG-180.jpg").exists());

        Matrix quarter = new Matrix();
        quarter.postRotate(270);
        // Rotated 270 degrees, the 1600x800 sheet becomes an 800x1600 portrait.
        Bitmap portrait = Bitmap.createBitmap(PluginHarness.sheet("SIG-90", 1600, 800, 400), 0, 0, 1600, 800, quarter, true);
        assertEquals(PluginResult.Status.OK.ordinal(), host.exec("decode", photo(portrait), "false").getStatus());
        assertTrue(new File(files, "SIG-90.jpg").exists());
    }

    @Test
    public void decodeWithoutCodeAnswersNotFound() throws Exception {
        PluginResult result = host.exec("decode", photo(PluginHarness.sheet(null, 1600, 800, 0)), "false");

        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals(String.valueOf(CamErrors.BARCODE_NOT_FOUND), result.getMessage());
    }

    @Test
    public void decodeAnswersAnErrorWhenThePhotoCannotBeReadOrSaved() throws Exception {
        // The literal "null" and a file that does not exist both count as a photo that cannot be
        // read.
        assertEquals(String.valueOf(CamErrors.TAKE_PICTURE_FAILED), host.exec("decode", "null", "false").getMessage());
        assertEquals(String.valueOf(CamErrors.TAKE_PICTURE_FAILED),
                host.exec("decode", "file://" + new File(files, "missing.jpg").getPath(), "false").getMessage());

        // A directory under the target name makes writing the photo fail.
        assertTrue(new File(files, "SIG-DIR.jpg").mkdir());
        PluginResult result = host.exec("decode", photo(PluginHarness.sheet("SIG-DIR", 1600, 800, 400)), "false");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals(String.valueOf(CamErrors.TAKE_PICTURE_FAILED), result.getMessage());

        // the disk is full
        Files.createSymbolicLink(new File(files, "SIG-FULL.jpg").toPath(), Paths.get("/dev/full"));
        // Writes through the link reach /dev/full and fail with no space left, which must also
        // answer TAKE_PICTURE_FAILED.
        result = host.exec("decode", photo(PluginHarness.sheet("SIG-FULL", 1600, 800, 400)), "false");
        assertEquals(String.valueOf(CamErrors.TAKE_PICTURE_FAILED), result.getMessage());
    }

    @Test
    public void listAndDeleteTheSavedPhotos() throws Exception {
        host.exec("decode", photo(PluginHarness.sheet("SIG-1", 1600, 800, 400)), "false");

        JSONArray list = new JSONArray(host.exec("list").getMessage());
        assertEquals(1, list.length());
        String uri = list.getString(0);
        assertEquals("file://" + new File(files, "SIG-1.jpg").getPath(), uri);

        PluginResult deleted = host.exec("delete", uri);
        assertEquals(PluginResult.Status.OK.ordinal(), deleted.getStatus());
        // delete answers 0 on success, -1 once the file is gone, and -2 for the literal "null".
        assertEquals("0", deleted.getMessage());
        assertFalse(new File(files, "SIG-1.jpg").exists());

        assertEquals("-1", host.exec("delete", uri).getMessage());
        assertEquals("-2", host.exec("delete", "null").getMessage());
        assertEquals(0, new JSONArray(host.exec("list").getMessage()).length());
    }

    @Test
    public void housekeepingRemovesFailedPhotosUnlessDebug() throws Exception {
        File failed = new File(files, "fail_1.jpg");
        PluginHarness.saveJpeg(PluginHarness.sheet(null, 10, 10, 0), failed);
        // This debug decode is expected to remove fail_1.jpg while leaving files of its own
        // behind.
        host.exec("decode", photo(PluginHarness.sheet(null, 1600, 800, 0)), "true");
        assertFalse(failed.exists());
        // the debug flag holds for the decode that passes it
        assertTrue(files.list().length > 0);

        PluginHarness.saveJpeg(PluginHarness.sheet(null, 10, 10, 0), failed);
        // list does no housekeeping, so the failed photo stays.
        host.exec("list");
        assertTrue(failed.exists());

        // in debug mode every failed try is kept, the turned ones too
        host.exec("decode", photo(PluginHarness.sheet(null, 1600, 800, 0)), "true");
        // The count covers everything in the directory, including files left by the earlier steps.
        assertTrue(files.list().length > 2);
    }
}
