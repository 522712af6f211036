/*
 * Drives the camera screen end to end under Robolectric. The plug-in's open action starts
 * TakePhotoActivity, and a shadowed camera service offers a front and a back camera; each test
 * checks what the page and the file system see. setUp registers both cameras before any open. open
 * builds the started activity and makes the preview surface available. takePhoto also presses the
 * shutter and hands the activity a mocked image holding a JPEG of a drawn sheet. The shadowed
 * camera device runs session callbacks on the calling looper and records when a session closes,
 * which the disconnect test reads.
 */
package de.beldazo.plugins.cam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TakePhotoActivityTest.CameraDeviceOnCallersLooper.class)
public class TakePhotoActivityTest {

    /** Robolectric's camera device posts to the given handler only; a device, given none, calls back on the caller's looper */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl")
    public static class CameraDeviceOnCallersLooper extends ShadowCameraDeviceImpl {
        /**
         * Set when a session created through this shadow reports closed, cleared whenever a new
         * session is created; static so tests can read it without a handle on the shadow instance.
         */
        static boolean isSessionClosed;

        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            // Cleared per session so a close from an earlier session can't satisfy a later
            // assertion.
            isSessionClosed = false;
            // Wraps the caller's callback: configured and configure-failed pass straight through,
            // while a close is only recorded here and not forwarded.
            super.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    callback.onConfigured(session);
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    callback.onConfigureFailed(session);
                }

                @Override
                public void onClosed(CameraCaptureSession session) {
                    // The caller's onClosed is not called; only the flag records the close.
                    isSessionClosed = true;
                }
            }, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /**
     * Output format keys for the stream configuration maps below: photo sizes are listed under
     * JPEG_BLOB, preview sizes under PREVIEW.
     */
    private static final int JPEG_BLOB = 0x21, PREVIEW = 0x22;

    private PluginHarness host;
    private TakePhotoActivity screen;
    private CameraCharacteristics back;

    @Before
    public void setUp() {
        // A plain Robolectric activity hosts the plug-in, and the camera screen is started from
        // it.
        host = new PluginHarness(Robolectric.buildActivity(Activity.class).setup().get());
        CameraManager cameras = (CameraManager) host.activity.getSystemService(Context.CAMERA_SERVICE);
        // Camera 0 faces front and offers larger sizes. Tests expect back camera 1 to be chosen,
        // so its 640x480 preview size shows which camera opened.
        shadowOf(cameras).addCamera("0", camera(CameraMetadata.LENS_FACING_FRONT, new Size(1920, 1440), new Size(1920, 1440)));
        // Kept in a field so tests can change the back camera's characteristics after setUp and
        // before open.
        back = camera(CameraMetadata.LENS_FACING_BACK, new Size(1600, 1200), new Size(640, 480));
        shadowOf(cameras).addCamera("1", back);
    }

    private static CameraCharacteristics camera(int facing, Size jpeg, Size preview) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        // Each camera offers 640x480 plus the given size for photos, and 1440x1080 plus the given
        // size for preview.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(JPEG_BLOB, new Size(640, 480)).addOutputSize(JPEG_BLOB, jpeg)
                .addOutputSize(PREVIEW, new Size(1440, 1080)).addOutputSize(PREVIEW, preview).build());
        // Only auto focus and no manual-sensor capability is listed, with full hardware level, a
        // flash and auto white balance.
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CameraMetadata.CONTROL_AF_MODE_AUTO});
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[]{CameraMetadata.CONTROL_AWB_MODE_AUTO});
        return characteristics;
    }

    /** open as the page calls it; the renderer then makes the preview's surface ready */
    private void open(String language) throws Exception {
        host.exec("open", "80", language, "false");
        // open is expected to start the camera activity for a result; its intent carries the
        // page's arguments into the activity built next.
        Intent intent = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        screen = Robolectric.buildActivity(TakePhotoActivity.class, intent).setup().get();
        TextureView preview = screen.p2fCamLayout.getCamView();
        // No renderer runs under Robolectric, so a texture is attached by hand and the listener is
        // told of a portrait 480x640 surface.
        preview.setSurfaceTexture(new SurfaceTexture(0));
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(preview.getSurfaceTexture(), 480, 640);
        // Runs what the preview setup posted to the main looper, including the session callbacks
        // the shadow device posts there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(String name) {
        // Views are looked up by resource name; the result is null when no view with that id is in
        // the screen's current content.
        return screen.findViewById(screen.getResources().getIdentifier(name, "id", screen.getPackageName()));
    }

    /** Takes the photo; the camera delivers a JPEG of a sheet with the given code (none: null) */
    private Image takePhoto(String code) throws Exception {
        open("en");
        // The shutter is pressed first, then the image goes straight to the activity's photo
        // listener in place of a real camera delivery.
        screen.p2fCamLayout.getTakePhotoBtn().performClick();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A portrait 1200x1600 sheet with a 400-pixel code, compressed at quality 95 into the
        // bytes the mocked plane returns.
        PluginHarness.sheet(code, 1200, 1600, 400).compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, jpeg);
        ImageReader reader = mock(ImageReader.class);
        Image image = mock(Image.class);
        Image.Plane plane = mock(Image.Plane.class);
        // The reader yields one image with a single plane whose buffer wraps those JPEG bytes.
        when(reader.acquireNextImage()).thenReturn(image);
        when(image.getPlanes()).thenReturn(new Image.Plane[]{plane});
        when(plane.getBuffer()).thenReturn(ByteBuffer.wrap(jpeg.toByteArray()));
        screen.p2fCam.camPhotoAvailableListener.onImageAvailable(reader);
        // Processing needs real time as well as looper idling, so this polls up to 400 times every
        // 25 ms, about 10 seconds, until the check view appears; with no code there is nothing to
        // wait for, and the test waits on the result instead.
        for (int i = 0; i < 400 && code != null && view("checkSignaturePhoto") == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returned so a test can verify that the image was closed.
        return image;
    }

    @Test
    public void openAsksForPermissionsAndShowsTheBackCameraInGerman() throws Exception {
        // the back camera has no flash unit: the flash is optional
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
        open("de");

        // Opening is expected to request camera and then storage permission from the host
        // activity.
        ShadowActivity.PermissionsRequest asked = shadowOf(host.activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // The "de" language argument gives the German button label.
        assertEquals("Foto aufnehmen", ((TextView) view("photoButton")).getText().toString());
        assertEquals(View.VISIBLE, view("photoButton").getVisibility());
        // Only the back camera offers a 640x480 preview, so this shows the back camera was chosen
        // despite having no flash.
        assertEquals(new Size(640, 480), screen.p2fCam.previewSize);
        assertFalse(screen.isFinishing());
        // Nothing has been sent yet: open answers only when the screen closes.
        assertTrue(host.results.isEmpty());

        // with the camera granted, storage is still asked for
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host.exec("list");
        // A new request object shows the list action asked again for the permission not yet
        // granted.
        assertNotSame(asked, shadowOf(host.activity).getLastRequestedPermission());
    }

    @Test
    public void openWithoutALargeEnoughPhotoSizeSendsTheErrorAndCloses() throws Exception {
        // The only photo size is 1280x960, smaller than the 1600x1200 the other tests offer.
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(JPEG_BLOB, new Size(1280, 960)).addOutputSize(PREVIEW, new Size(640, 480)).build());
        host.exec("open", "80", "en", "false");
        screen = Robolectric.buildActivity(TakePhotoActivity.class, shadowOf(host.activity).getNextStartedActivityForResult().intent).setup().get();

        // The size error reaches the page through the host's queue, and the screen finishes.
        assertEquals(String.valueOf(CamErrors.NO_SUPPORTED_SIZE), host.next().getMessage());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void disconnectClosesTheSessionAndStopsScanning() throws Exception {
        open("en");
        screen.p2fCamLayout.getTakePhotoBtn().performClick();
        CameraManager cameras = (CameraManager) host.activity.getSystemService(Context.CAMERA_SERVICE);
        // The disconnect is triggered twice; the test then only checks that the session closed and
        // scanning stopped.
        shadowOf(cameras).triggerDisconnect();
        shadowOf(cameras).triggerDisconnect();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(CameraDeviceOnCallersLooper.isSessionClosed);
        // Clearing the list and waiting 100 ms shows that no scanner is still adding codes after
        // the disconnect.
        screen.p2fCam.barcodeList.clear();
        Thread.sleep(100);
        assertTrue(screen.p2fCam.barcodeList.isEmpty());
    }

    @Test
    public void photoIsSavedUnderItsCodeAndShown() throws Exception {
        // The delivered image must be closed once it has been processed.
        verify(takePhoto("SIG-77")).close();

        // Saved as the decoded code plus .jpg in the app's files directory.
        assertTrue(new File(host.activity.getFilesDir(), "SIG-77.jpg").exists());
        assertNotNull(((ImageView) view("checkSignaturePhoto")).getDrawable());
    }

    @Test
    public void photoWithoutCodeSendsTheErrorAndCloses() throws Exception {
        takePhoto(null);

        // With no code in the photo the error goes to the page and the screen closes.
        assertEquals(String.valueOf(CamErrors.BARCODE_NOT_FOUND), host.next().getMessage());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void confirmSendsUriAndAngle() throws Exception {
        takePhoto("SIG-78");
        view("confirmBtn").performClick();

        PluginResult result = host.next();
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        JSONObject json = new JSONObject(result.getMessage());
        assertEquals("file://" + new File(host.activity.getFilesDir(), "SIG-78.jpg").getPath(), json.getString("uri"));
        assertEquals("0.0000", json.getString("angle"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void retakeDeletesThePhotoAndShowsTheCamera() throws Exception {
        takePhoto("SIG-79");
        // Retaking deletes the photo and brings back the shutter button while the activity stays
        // open.
        view("confirmNotBtn").performClick();

        assertFalse(new File(host.activity.getFilesDir(), "SIG-79.jpg").exists());
        assertNotNull(view("photoButton"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void backDeletesThePhotoAndCancels() throws Exception {
        takePhoto("SIG-80");
        // Going back after a photo deletes it and sends the cancel error.
        screen.onBackPressed();

        assertFalse(new File(host.activity.getFilesDir(), "SIG-80.jpg").exists());
        assertEquals(String.valueOf(CamErrors.TAKE_PICTURE_CANCELED), host.next().getMessage());
        assertTrue(screen.isFinishing());
    }
}
