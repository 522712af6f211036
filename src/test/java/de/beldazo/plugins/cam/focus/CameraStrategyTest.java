/*
 * Tests the focus strategies against a mocked camera device and capture session. The device hands
 * out real CaptureRequest builders over empty metadata, so the requests a strategy sends can be
 * read back and inspected. startPreview runs the call order the strategy needs (init,
 * createCameraPreview, startCameraPreview) and captures the repeating request's callback. deliver
 * pushes made-up results with chosen focus and exposure states through that callback, as the
 * camera would. captured and stillCapture read back every capture call, newest first, and pick out
 * the still by its target, the photo reader's surface.
 */
package de.beldazo.plugins.cam.focus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.media.ImageReader;
import android.view.Surface;

import de.beldazo.plugins.cam.helper.Properties;
import de.beldazo.plugins.cam.ui.CamLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class CameraStrategyTest {

    private final CameraDevice device = mock(CameraDevice.class);
    private final CameraCaptureSession session = mock(CameraCaptureSession.class);
    private final ImageReader photoReader = mock(ImageReader.class);
    private final Surface photoSurface = mock(Surface.class);

    @Before
    public void setUp() throws Exception {
        // Each call gets a fresh builder over empty native metadata, so keys the strategy sets can
        // be read from the built request.
        when(device.createCaptureRequest(anyInt())).thenAnswer(call -> new CaptureRequest.Builder(new CameraMetadataNative(), false, -1, "0", null));
        // stillCapture recognises the photo request by this surface among its targets.
        when(photoReader.getSurface()).thenReturn(photoSurface);
        // A mock layout is registered in the shared Properties singleton before any strategy runs,
        // so it absorbs any layout calls.
        Properties.getInstance().setP2fCamLayout(mock(CamLayout.class));
    }

    private static CameraCharacteristics camera(int[] capabilities, int[] afModes) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, capabilities);
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, afModes);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadow.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[]{CameraMetadata.CONTROL_AWB_MODE_AUTO});
        // Minimum focus distance 10, which the manual strategy is expected to use as the lens
        // focus distance.
        shadow.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
        return characteristics;
    }

    /** Opens the preview as p2fCam does; returns the callback that gets the camera's results */
    private CameraCaptureSession.CaptureCallback startPreview(CameraStrategy strategy) throws Exception {
        // No capabilities and no AF modes: the strategy under test is passed in directly, not
        // chosen through getBestStrategy.
        strategy.init(device, photoReader, camera(new int[0], new int[0]));
        strategy.createCameraPreview(mock(Surface.class));
        // Quality 80, which must reappear as JPEG_QUALITY in the still request.
        strategy.startCameraPreview(session, (byte) 80);
        ArgumentCaptor<CameraCaptureSession.CaptureCallback> callback = ArgumentCaptor.forClass(CameraCaptureSession.CaptureCallback.class);
        // The preview runs as a repeating request with a null handler; its callback is the one
        // that receives results.
        verify(session).setRepeatingRequest(any(), callback.capture(), isNull());
        return callback.getValue();
    }

    private void deliver(CameraCaptureSession.CaptureCallback callback, Integer afState, Integer aeState) {
        TotalCaptureResult result = mock(TotalCaptureResult.class);
        when(result.get(CaptureResult.CONTROL_AF_STATE)).thenReturn(afState);
        when(result.get(CaptureResult.CONTROL_AE_STATE)).thenReturn(aeState);
        // Only the AF and AE states are stubbed; any other key read from the mocked result returns
        // null.
        callback.onCaptureCompleted(session, mock(CaptureRequest.class), result);
    }

    /** The requests sent to the camera one at a time, the last one first */
    private List<CaptureRequest> captured() throws Exception {
        ArgumentCaptor<CaptureRequest> requests = ArgumentCaptor.forClass(CaptureRequest.class);
        // atLeast(0) collects the capture calls without requiring any, each with a null handler.
        verify(session, atLeast(0)).capture(requests.capture(), any(), isNull());
        List<CaptureRequest> all = new ArrayList<>(requests.getAllValues());
        // Reversed so that index 0 is the newest request.
        Collections.reverse(all);
        return all;
    }

    private CaptureRequest stillCapture() throws Exception {
        // The newest request aimed at the photo reader's surface, or null while no still has been
        // sent.
        for (CaptureRequest request : captured())
            if (request.getTargets().contains(photoSurface)) return request;
        return null;
    }

    @Test
    public void bestStrategyPrefersManualThenContinuousThenAutoFocus() {
        int manual = CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR;
        int continuous = CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE, auto = CameraMetadata.CONTROL_AF_MODE_AUTO;
        // The manual-sensor capability wins whatever AF modes exist; without it, continuous
        // picture beats plain auto, and the auto-focus strategy's toString names the mode it
        // chose.
        assertEquals(CameraStrategyManualFocus.class,
                CameraStrategy.getBestStrategy(camera(new int[]{manual}, new int[]{auto, continuous})).getClass());
        assertEquals(CameraStrategyAutoFocus.class.getName() + "(CONTINUOUS)",
                CameraStrategy.getBestStrategy(camera(new int[0], new int[]{auto, continuous})).toString());
        assertEquals(CameraStrategyAutoFocus.class.getName() + "(AutoFocus)",
                CameraStrategy.getBestStrategy(camera(new int[0], new int[]{auto})).toString());
    }

    @Test
    public void autoFocusTakesTheStillOnceFocused() throws Exception {
        CameraStrategy strategy = new CameraStrategyAutoFocus(CaptureRequest.CONTROL_AF_MODE_AUTO);
        CameraCaptureSession.CaptureCallback callback = startPreview(strategy);

        strategy.takePhoto();
        // takePhoto first sends an AF trigger, and the still waits for a focused result.
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int) captured().get(0).get(CaptureRequest.CONTROL_AF_TRIGGER));
        assertNull(stillCapture());

        // With focus locked and exposure converged, the still goes out with the still-capture
        // intent and the quality from startPreview.
        deliver(callback, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED, CaptureResult.CONTROL_AE_STATE_CONVERGED);
        assertEquals(CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE, (int) stillCapture().get(CaptureRequest.CONTROL_CAPTURE_INTENT));
        assertEquals(80, (byte) stillCapture().get(CaptureRequest.JPEG_QUALITY));
    }

    @Test
    public void autoFocusRunsThePrecaptureWhenExposureHasNotConverged() throws Exception {
        CameraStrategy strategy = new CameraStrategyAutoFocus(CaptureRequest.CONTROL_AF_MODE_AUTO);
        CameraCaptureSession.CaptureCallback callback = startPreview(strategy);
        strategy.takePhoto();

        // Exposure is still searching, so a precapture trigger is sent before any still.
        deliver(callback, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED, CaptureResult.CONTROL_AE_STATE_SEARCHING);
        assertEquals(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START, (int) captured().get(0).get(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER));
        assertNull(stillCapture());

        // No still while exposure reports precapture; the converged result that follows releases
        // it.
        deliver(callback, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED, CaptureResult.CONTROL_AE_STATE_PRECAPTURE);
        assertNull(stillCapture());
        deliver(callback, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED, CaptureResult.CONTROL_AE_STATE_CONVERGED);
        assertNotNull(stillCapture());
    }

    @Test
    public void autoFocusTriesThreeTimesForEachPhotoAndGoesOnWithoutAFocusState() throws Exception {
        // Run twice, each round with a fresh strategy and cleared session calls, and each
        // expecting the same count.
        for (int photo = 0; photo < 2; photo++) {
            clearInvocations(session);
            CameraStrategy strategy = new CameraStrategyAutoFocus(CaptureRequest.CONTROL_AF_MODE_AUTO);
            CameraCaptureSession.CaptureCallback callback = startPreview(strategy);
            strategy.takePhoto();
            // Two not-focused-locked results hold the still back; the third lets it through
            // without focus.
            deliver(callback, CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED, CaptureResult.CONTROL_AE_STATE_CONVERGED);
            deliver(callback, CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED, CaptureResult.CONTROL_AE_STATE_CONVERGED);
            assertNull(stillCapture());
            deliver(callback, CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED, CaptureResult.CONTROL_AE_STATE_CONVERGED);
            assertNotNull(stillCapture());
        }

        // a camera that reports no focus state takes the still at once
        clearInvocations(session);
        CameraStrategy strategy = new CameraStrategyAutoFocus(CaptureRequest.CONTROL_AF_MODE_AUTO);
        CameraCaptureSession.CaptureCallback callback = startPreview(strategy);
        strategy.takePhoto();
        // Neither an AF nor an AE state in the result.
        deliver(callback, null, null);
        assertNotNull(stillCapture());
    }

    @Test
    public void manualFocusTakesTheStill() throws Exception {
        CameraStrategy strategy = new CameraStrategyManualFocus();
        CameraCaptureSession.CaptureCallback callback = startPreview(strategy);

        strategy.takePhoto();
        // Manual focus also sends the still only once the next result arrives.
        assertNull(stillCapture());
        deliver(callback, null, null);
        // The lens distance equals the camera's minimum focus distance of 10.
        assertEquals(10f, stillCapture().get(CaptureRequest.LENS_FOCUS_DISTANCE), 0f);
    }
}
