/*
 * Runs a back-camera Camera2 capture for the plugin and turns the resulting JPEG into a saved,
 * barcode-named photo. The constructor's init picks the camera, the JPEG and preview sizes and the
 * CameraStrategy. Once the TextureView surface exists, the listener opens the background thread,
 * builds the ImageReader and opens the device. onOpened then builds the preview session, and the
 * strategy drives focus and capture from there. takePhoto starts a timer that buffers preview
 * frames in barcodeList. When the JPEG arrives, a PhotoSaver on the background handler crops it,
 * reads the barcode with the help of those frames, saves it and updates the layout or reports an
 * error through ResultHandler.
 */
package de.beldazo.plugins.cam;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import de.beldazo.plugins.cam.focus.CameraStrategy;
import de.beldazo.plugins.cam.helper.BarcodeReader;
import de.beldazo.plugins.cam.helper.ImageWorker;
import de.beldazo.plugins.cam.helper.Properties;
import de.beldazo.plugins.cam.helper.ResultHandler;
import de.beldazo.plugins.cam.ui.AutoFitTextureViewStrategy;
import de.beldazo.plugins.cam.ui.CamLayout;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

public class p2fCam {

    private CallbackContext callBack = null;
    private ResultHandler resultHandler = null;
    private CordovaWebView webView = null;
    private String PLUGIN_TAG = null;
    private CordovaInterface cordova;

    /**
     * Default only; the constructor replaces it with the Properties quality. It is later cast to
     * byte for the strategy and passed as the save quality.
     */
    private int photoQuality = 75;

    /**
     * Every JPEG output size of the chosen camera, reordered in place by chooseCameraSize's sort.
     */
    private Size[] cameraSizes = null;
    /**
     * Smallest-area JPEG size whose height reaches MIN_CAM_WIDTH; setupCamera sizes the
     * ImageReader from it.
     */
    private Size chosenCameraSize = null;
    private CamErrors ERROR = null;

    private CamLayout camLayout = null;

    // Barcode zeugs
    private BarcodeReader barcodeReader = null;
    /**
     * Guards against starting a second scan timer while one is still scheduled.
     */
    private boolean isBarcodeTimerRunning = false;
    /**
     * Written by the timer thread and read or cleared by PhotoSaver on the background thread;
     * Vector's synchronized methods keep the single calls consistent.
     */
    Vector<Bitmap> barcodeList = new Vector<>();
    /**
     * Set by PhotoSaver after a successful save and used by deleteTakenPhoto; stays null until
     * then.
     */
    String photoUri = null;

    private Timer scanBarcodeTimer = null;

    /**
     * Assigned inside chooseCameraSize and used as the preview SurfaceTexture buffer size.
     */
    Size previewSize = null;

    private String photoName = null;

    /**********************************************************************************************/
    /*	Camera settings */
    /**********************************************************************************************/

    private static final int MIN_CAM_WIDTH = 1200;

    /**
     * Ties the camera lifecycle to the preview surface: the camera opens only once the surface
     * exists, and it is closed when the surface goes away.
     */
    private TextureView.SurfaceTextureListener cameraViewListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            // The background handler must exist before any photo arrives, because onImageAvailable
            // posts its PhotoSaver to it.
            openBackgroundThread();
            // The ImageReader has to be built before opening, since onOpened hands it to the
            // strategy and its surface becomes a session output.
            setupCamera();
            openCamera();
            camLayout.setPhotoViewinCamView(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            camLayout.setPhotoViewinCamView(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Returning false tells TextureView not to release the SurfaceTexture itself.
            closeCamera();
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    private String camId = null;
    private CameraCharacteristics camCharacteristics = null;
    private CameraManager camManager =  null;
    private CameraDevice camDevice = null;
    private CameraDevice.StateCallback camDeviceStateCallBack = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice) {
            camDevice = cameraDevice;
            // The strategy gets the device, reader and characteristics before the session is
            // requested, because createCameraPreviewSession calls
            // cameraStrategy.createCameraPreview.
            cameraStrategy.init(cameraDevice, camPhotoReader, camCharacteristics);
            createCameraPreviewSession();
            // Passes the field as it stands right now; the configured session also reaches the
            // strategy through startCameraPreview in onConfigured.
            cameraStrategy.setCaptureSession(camCaptureSession);
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            stop();
        }

        @Override
        public void onError(@NonNull CameraDevice cameraDevice, int i) {
            // Every device error code is reported the same way, as UNKNOWN.
            resultHandler.fail(CamErrors.UNKNOWN);
        }
    };

    private CameraStrategy cameraStrategy;

    private CameraCaptureSession camCaptureSession = null;
    private ImageReader camPhotoReader = null;

    /**********************************************************************************************/
    /*	Photo session */
    /**********************************************************************************************/
    private ImageWorker imageWorker = null;

    /**
     * Copies shared settings from the Properties singleton. The layout from Properties is
     * overwritten by the cll argument, so the argument wins. init runs last because it needs
     * cordova and resultHandler.
     */
    public p2fCam(Activity activity, CamLayout cll) {
        Properties props = Properties.getInstance();
        this.PLUGIN_TAG = Properties.getPluginTag();
        this.cordova = props.getCordova();
        this.callBack = props.getCallbackContext();
        this.camLayout = props.getP2fCamLayout();
        this.photoQuality = props.getQuality();
        this.webView = props.getWebView();
        this.resultHandler = props.getResultHandler();
        barcodeReader = new BarcodeReader();
        imageWorker = new ImageWorker();
        this.camLayout = cll;
        init();
    }

    private void init() {
        camManager = (CameraManager) this.cordova.getActivity().getSystemService(Context.CAMERA_SERVICE);
        // chooseCameraSize also sets camId, camCharacteristics, cameraStrategy and previewSize.
        // For that reason it must run before setPreviewSize below.
        chosenCameraSize = chooseCameraSize();
        camLayout.setCamLayout();
        camLayout.initCameraLayout(cameraViewListener, chosenCameraSize);
        camLayout.setPreviewSize(previewSize);

    }

    /**
     * Every 10 ms from time zero, the Timer thread snapshots the preview bitmap into barcodeList.
     */
    public void startScanningBarcode() {
        final long delay = 0L;
        final long period = 10L;

        if (!isBarcodeTimerRunning) {
            isBarcodeTimerRunning = true;
            scanBarcodeTimer = new Timer();

            final TimerTask scanBarcodeTask = new TimerTask() {
                @Override
                public void run() {
                    Bitmap curBitmap = camLayout.getCamView().getBitmap();

                    // keep only the latest 10 preview frames
                    if (barcodeList.size() == 10) {
                        // Drops the oldest frame once 10 are held, so the list never grows past
                        // 10. At the 10 ms period that is nominally the last 100 ms of preview.
                        barcodeList.remove(barcodeList.firstElement());
                    }
                    barcodeList.add(curBitmap);
                }
            };

            scanBarcodeTimer.schedule(scanBarcodeTask, delay, period);
        }
    }

    /**
     * A cancelled Timer cannot be rescheduled, which is why startScanningBarcode creates a new one
     * each time.
     */
    private void stopScanningBarcode() {
        if (isBarcodeTimerRunning) {
            scanBarcodeTimer.cancel();
            isBarcodeTimerRunning = false;
        }
    }

    /**
     * Opens and sets up the camera here only when the camera view reports ready; otherwise the
     * surface listener does it. init then re-chooses the sizes and rebuilds the layout.
     */
    public void start() {
        openBackgroundThread();
        stopScanningBarcode();
        if (camLayout.getCamView().isReady()) {
            setupCamera();
            openCamera();
        }
        init();
    }

    public void stop() {
        // Camera resources are released before the background thread is joined.
        closeCamera();
        closeBackgroundThread();
    }

    public int deleteTakenPhoto() {
        // Returns 0 when no photo has been saved in this instance; otherwise it returns
        // ImageWorker's result.
        return (photoUri != null) ? imageWorker.deleteBitmap(photoUri) : 0;
    }

    public void openCamera() {
        // Locks the activity to portrait before the device opens.
        this.cordova.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        camManager = (CameraManager) this.cordova.getActivity().getSystemService(Context.CAMERA_SERVICE);
            try {
                // With a null handler, the state callbacks run on the calling thread's looper.
                // Both access and permission exceptions are reported as NO_ACCESS.
                camManager.openCamera(camId, camDeviceStateCallBack, null);
            } catch (CameraAccessException e) {
                resultHandler.fail(CamErrors.NO_ACCESS);
                e.printStackTrace();
            } catch (SecurityException e) {
                resultHandler.fail(CamErrors.NO_ACCESS);
                e.printStackTrace();
            }
    }

    public void closeCamera() {
        // Stops frame grabbing first, so the timer no longer reads the view while the camera shuts
        // down.
        stopScanningBarcode();
        if (this.camCaptureSession != null) {
            this.camCaptureSession.close();
            // Each resource is nulled after closing, so repeated calls do nothing. onConfigured
            // also checks camDevice for null to ignore sessions that finish after a close.
            this.camCaptureSession = null;
        }
        if (this.camDevice != null) {
            this.camDevice.close();
            this.camDevice = null;
        }
        if (this.camPhotoReader != null) {
            this.camPhotoReader.close();
            this.camPhotoReader = null;
        }
    }

    public void takePhoto() {
        // The timer starts after the capture request, so barcodeList fills while the JPEG is
        // produced; onImageAvailable stops it.
        camLayout.showStatusAsText();
        cameraStrategy.takePhoto();
        startScanningBarcode();
    }

    public void success() {
        JSONObject result = new JSONObject();
        try {
            // Builds a file URI for photoName plus ".jpg" in the app's private files directory.
            // photoName comes from the last successful PhotoSaver run.
            result.put("uri", Uri.fromFile(cordova.getActivity().getFileStreamPath(photoName + ".jpg")).toString());
            result.put("angle", barcodeReader.getAngleFormatted());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Sends the result even if a JSON put failed; the exception is only logged.
        resultHandler.success(result);
    }

    public void openBackgroundThread() {
        this.camBackgroundThread = new HandlerThread("SPE Cam Plugin Background Thread");
        this.camBackgroundThread.start();
        this.camBackgroundHandler = new Handler(this.camBackgroundThread.getLooper());
    }

    public void closeBackgroundThread() {
        // A missing thread means nothing to close, so calls before openBackgroundThread or
        // repeated calls are harmless.
        if (this.camBackgroundThread == null) return;
        // quitSafely lets already queued PhotoSaver tasks finish before the looper stops. The
        // references are cleared only if join completes without interruption.
        this.camBackgroundThread.quitSafely();
        try {
            this.camBackgroundThread.join();
            this.camBackgroundThread = null;
            this.camBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns on the first camera not facing front. Its JPEG sizes are sorted by ascending area,
     * and the first one with height at least MIN_CAM_WIDTH is taken. Example: 1600x1200, 1920x1080
     * and 4000x3000 sort in that order; 1920x1080 fails the height test, so 1600x1200 is chosen.
     * With no suitable size it reports NO_SUPPORTED_SIZE and returns null. It throws when no
     * camera qualifies or access fails.
     */
    public Size chooseCameraSize() {
        try {
            // use the first camera that is not facing front
            for (String cam : camManager.getCameraIdList()) {
                camCharacteristics = camManager.getCameraCharacteristics(cam);
                Integer facing = camCharacteristics.get(CameraCharacteristics.LENS_FACING);
                // A camera with no facing value counts as not front-facing.
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    continue;
                }
                cameraStrategy = CameraStrategy.getBestStrategy(camCharacteristics);
                this.camId = cam;
                final StreamConfigurationMap configMap = camCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                Size bestSize = null;
                this.cameraSizes = configMap.getOutputSizes(ImageFormat.JPEG);
                // Arrays.asList is backed by cameraSizes, so the sort reorders that array as well.
                final List<Size> listOfSizes = Arrays.asList(cameraSizes);
                Collections.sort(listOfSizes, new Comparator<Size>() {
                    @Override
                    public int compare(Size lhs, Size rhs) {
                        return (lhs.getWidth() * lhs.getHeight()) - (rhs.getWidth() * rhs.getHeight());
                    }
                });
                for (final Size currentSize : listOfSizes) {
                    if (currentSize.getHeight() >= MIN_CAM_WIDTH) {
                        bestSize = currentSize;
                        break;
                    }
                }
                if (bestSize == null) {
                    resultHandler.fail(CamErrors.NO_SUPPORTED_SIZE);
                    return null;
                }
                Display display = cordova.getActivity().getWindowManager().getDefaultDisplay();
                Point displaySize = new Point();
                display.getSize(displaySize);
                // Preview size is picked from the SurfaceTexture output sizes, given the display
                // size, a 1920x1080 bound and the chosen JPEG size.
                previewSize = AutoFitTextureViewStrategy.chooseOptimalSize(
                        configMap.getOutputSizes(SurfaceTexture.class),
                        displaySize.x, displaySize.y,
                        1920, 1080,
                        bestSize);

                return bestSize;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        throw new RuntimeException("Error while retrieving available camera sizes.");
    }

    public void setupCamera() {
        // The reader holds at most one image, so each image must be closed before the next can be
        // acquired; PhotoSaver closes it right after copying the bytes.
        camPhotoReader = ImageReader.newInstance(chosenCameraSize.getWidth(), chosenCameraSize.getHeight(), ImageFormat.JPEG, 1);
        camPhotoReader.setOnImageAvailableListener(camPhotoAvailableListener, null);
    }

    private void createCameraPreviewSession() {
        try {
            SurfaceTexture camTexture = camLayout.getCamView().getSurfaceTexture();
            if (camTexture == null) {
                // Without a surface texture there is nothing to preview, so no session is
                // requested and no error is reported.
                return;
            }
            camTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface camPreviewSurface = new Surface(camTexture);
            cameraStrategy.createCameraPreview(camPreviewSurface);
            // Both the preview surface and the reader surface are session outputs, so capture
            // requests can target either one.
            camDevice.createCaptureSession(Arrays.asList(camPreviewSurface, camPhotoReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                    // Ignores a session that finishes configuring after closeCamera has run.
                    if (camDevice == null) return;
                    camCaptureSession = cameraCaptureSession;
                    // Quality values up to 127 survive the byte cast unchanged.
                    cameraStrategy.startCameraPreview(cameraCaptureSession, (byte) photoQuality);
                    // The take-photo button appears only after the preview has started.
                    camLayout.getTakePhotoBtn().setVisibility(View.VISIBLE);
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                    resultHandler.fail(CamErrors.CONFIGURATION_FAILED);
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            resultHandler.fail(CamErrors.NO_ACCESS);
        }
    }

    /**********************************************************************************************/
    /*	Photo and Barcode settings and tasks */
    /**********************************************************************************************/
    public final ImageReader.OnImageAvailableListener camPhotoAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            // Freezes barcodeList, so the frames match the moment of capture.
            stopScanningBarcode();
            Log.i(PLUGIN_TAG, "MaxImages: " + imageReader.getMaxImages());
            // Acquires the image on the listener thread and moves decoding and saving to the
            // background handler.
            camBackgroundHandler.post(new PhotoSaver(imageReader.acquireNextImage()));
        }
    };

    /**
     * Does the heavy work of one captured JPEG off the UI thread. Layout changes go through
     * runOnUiThread.
     */
    private class PhotoSaver implements Runnable {

        private Image photo = null;
        private Bitmap croppedSignature = null;
        Bitmap completeBmp = null;

        PhotoSaver(Image image) {
            photo = image;
        }

        public void run() {
            // A JPEG Image carries its whole compressed file in plane 0. The bytes are copied so
            // the image can be closed before decoding.
            ByteBuffer bytebuffer = photo.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[bytebuffer.remaining()];
            bytebuffer.get(bytes);
            photo.close();
            completeBmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            Bitmap croppedSignature = imageWorker.cropBitmap(completeBmp);

            // Decodes the barcode from the cropped photo together with the buffered preview
            // frames; it yields the photo name, or null on failure.
            photoName = barcodeReader.decode(croppedSignature, barcodeList);
            if (photoName != null) {
                // Clears the buffered frames after a success, so the next capture starts from
                // fresh frames.
                barcodeList.clear();
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        camLayout.setSaveText();
                    }
                });
                if (barcodeReader.isBarcode180Flipped()) {
                    // A barcode read upside down means the photo itself is upside down, so it is
                    // turned before saving.
                    croppedSignature = imageWorker.rotateBitmap(croppedSignature, 180);
                }
                photoUri = imageWorker.saveBitmap(croppedSignature, photoName, photoQuality);
                if (photoUri == null) {
                    // A null URI means saving failed, and the layout is not switched.
                    resultHandler.fail(CamErrors.TAKE_PICTURE_FAILED);
                    return;
                }
                final Bitmap signaturePhoto = croppedSignature;
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        camLayout.changeToCheckSignLayout(signaturePhoto);
                    }
                });
            } else {
                // Reports the reader's own code for why decoding failed.
                resultHandler.fail(barcodeReader.getLastError());
            }
        }
    }

    /**
     * Created in openBackgroundThread and nulled in closeBackgroundThread.
     */
    private Handler camBackgroundHandler;
    private HandlerThread camBackgroundThread;
}
