/*
 * Base class for camera2 photo strategies: getBestStrategy picks the first of three candidates
 * whose isAvailable accepts the camera. Callers run init, then createCameraPreview, then
 * startCameraPreview, which applies flash, white balance and focus settings and starts a repeating
 * preview request. Every completed preview or single capture goes through
 * camCaptureSessionCallback into the subclass's process, which advances camState. lockFocus,
 * runPrecaptureSequence and captureStillPhoto send single requests that move that state forward,
 * and unlockFocus restores the preview. Camera access failures in these methods are caught and
 * reported through the result handler of the shared Properties instance.
 */
package de.beldazo.plugins.cam.focus;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.ImageReader;
import android.util.Log;
import android.view.Surface;

import de.beldazo.plugins.cam.CamErrors;
import de.beldazo.plugins.cam.helper.Properties;

public abstract class CameraStrategy
{
	protected CameraDevice device;
	protected ImageReader photoReader;
	protected CameraCharacteristics camCharacs;

	protected CaptureRequest camPreviewCaptureRequest;
	protected CaptureRequest.Builder camPreviewCaptureRequestBuilder;
	protected CameraCaptureSession captureSession;

	/**
	 * Starts at -1, which matches none of the state constants, until startCameraPreview sets
	 * STATE_PREVIEW.
	 */
	protected int camState = -1;
	/**
	 * Steps of the capture sequence read by process; this class sets STATE_PREVIEW,
	 * STATE_WAIT_LOCK and STATE_WAITING_PRECAPTURE, and the later steps are set by subclasses.
	 */
	protected static final int STATE_PREVIEW = 0;
	protected static final int STATE_WAIT_LOCK = 1;
	protected static final int STATE_WAITING_PRECAPTURE = 2;
	protected static final int STATE_WAITING_NON_PRECAPTURE = 3;
	protected static final int STATE_PICTURE_TAKEN = 4;

	/**
	 * Holds the INFO_SUPPORTED_HARDWARE_LEVEL value from detectHardwareLevel, or -1 if it is none
	 * of the four handled levels.
	 */
	protected int camLevel;
	protected Properties properties;

	public int getCamState()
	{
		return camState;
	}

	public void setCamState(int camState)
	{
		this.camState = camState;
	}

	/**
	 * Depending on the camera capabilities and properties, choose the strategy, that should be used for the photo
	 */
	public static CameraStrategy getBestStrategy(CameraCharacteristics characs)
	{
		// Order sets priority: manual focus first, then continuous-picture autofocus, then plain
		// auto. A camera without the manual sensor capability but with CONTINUOUS_PICTURE among
		// its AF modes gets the second entry.
		CameraStrategy[] strategies = new CameraStrategy[]{new CameraStrategyManualFocus(), new CameraStrategyAutoFocus(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE), new CameraStrategyAutoFocus(CaptureRequest.CONTROL_AF_MODE_AUTO)};

		for(CameraStrategy strat : strategies)
			if(strat.isAvailable(characs))
			{
				Log.i(Properties.getPluginTag(), strat.toString());
				return strat;
			}
		// Reached only when none of the three candidates accepts the characteristics.
		throw new RuntimeException("No valid CameraStrategy found. Your Device is not supported!");
	}

	@Override
	public String toString()
	{
		return this.getClass().getName();
	}

	/**
	 * One of the Cameras Properties is it's available Focussing methods.
	 * Return true is this Object's method is available on the current camera.
	 */
	public abstract boolean isAvailable(CameraCharacteristics characteristics);

	/**
	 * Depending on the way this Strategy is doing the Autofocus part, set this property
	 * in the given requestBuilder.
	 *
	 * @param requestBuilder The Creating CaptureRequest.Builder to add the value to.
	 */
	public abstract void setAutoFocus(CaptureRequest.Builder requestBuilder);

	public abstract int process(CaptureResult result);

	/**
	 * This Method executes all neccessary steps to take a photo
	 */
	public abstract void takePhoto();

	/**
	 * Must run before the other instance methods, which read device, photoReader, properties and
	 * camCharacs.
	 */
	public void init(CameraDevice device, ImageReader photoReader, CameraCharacteristics characteristics)
	{
		this.device = device;
		this.photoReader = photoReader;
		properties = Properties.getInstance();
		camCharacs = characteristics;
		camLevel = detectHardwareLevel();
	}

	/**
	 * detect the Hardware Level of the current camera.
	 *
	 * @return The Level on success. -1 of nothing could be detected
	 */
	private int detectHardwareLevel()
	{
		// Any value outside the four handled levels falls to the default branch and is returned as
		// -1.
		int camLevel = camCharacs.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
		switch(camLevel)
		{
			case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
				Log.i(Properties.getPluginTag(), "LEVEL: LEGACY");
				break;
			case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
				Log.i(Properties.getPluginTag(), "LEVEL: LIMITED");
				break;
			case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
				Log.i(Properties.getPluginTag(), "LEVEL: FULL");
				break;
			case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3:
				Log.i(Properties.getPluginTag(), "LEVEL: 3");
				break;
			default:
				camLevel = -1;
				Log.i(Properties.getPluginTag(), "No supported Hardware Level found ?");
		}

		return camLevel;
	}

	/**
	 * Launch ther flashlight, if the current camera supports it
	 */
	private void setFlashLight(CaptureRequest.Builder requestBuilder)
	{
		// Flash
		if(camCharacs.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))
		{
			// ON_ALWAYS_FLASH together with FLASH_MODE_SINGLE asks for the flash to fire; a camera
			// without a flash unit leaves the builder unchanged.
			requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
			requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
		}
		else
		{
			Log.i(Properties.getPluginTag(), "No flash available");
		}
	}

	private void setAutoWhiteBalancing(CaptureRequest.Builder requestBuilder)
	{
		// Auto White Balance
		int[] modes = camCharacs.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
		// Set only when CONTROL_AWB_MODE_AUTO appears among the camera's AWB modes. Otherwise the
		// builder keeps its template default and AWB_IS_MISSING is reported, but the caller
		// carries on.
		boolean isAWBAvailable = false;
		for(int mode : modes)
		{
			if(mode == CameraMetadata.CONTROL_AWB_MODE_AUTO)
				isAWBAvailable = true;
		}
		if(isAWBAvailable)
			requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO);
		else
		{
			properties.getResultHandler().fail(CamErrors.AWB_IS_MISSING);
		}
	}

	/**
	 * Capture a still picture. This method should be called when the camera has focused
	 */
	protected void captureStillPhoto()
	{
		try
		{
			final CaptureRequest.Builder captureStillBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			captureStillBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);

			// Orientation
			captureStillBuilder.set(CaptureRequest.JPEG_ORIENTATION, 90);
			// Copied from the preview builder, where startCameraPreview stored photoQuality, so
			// startCameraPreview must have run before any still capture.
			captureStillBuilder.set(CaptureRequest.JPEG_QUALITY, camPreviewCaptureRequestBuilder.get(CaptureRequest.JPEG_QUALITY));

			// Same flash, white balance and focus settings as the preview, applied to the still
			// request.
			setFlashLight(captureStillBuilder);
			setAutoWhiteBalancing(captureStillBuilder);
			setAutoFocus(captureStillBuilder);

			// The still image goes only to the photo reader's surface, not to the preview surface.
			captureStillBuilder.addTarget(photoReader.getSurface());

			CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback()
			{
				@Override
				public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure)
				{
					super.onCaptureFailed(session, request, failure);
					// Success and failure both hand control back to the preview through
					// unlockFocus; failure also reports TAKE_PICTURE_FAILED.
					unlockFocus();
					properties.getResultHandler().fail(CamErrors.TAKE_PICTURE_FAILED);
				}

				@Override
				public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result)
				{
					super.onCaptureCompleted(session, request, result);
					unlockFocus();
				}
			};

			// Stops the repeating preview before the single still capture; unlockFocus restarts it
			// when the capture completes or fails.
			captureSession.stopRepeating();

			// A null handler delivers the callbacks on the calling thread's looper.
			captureSession.capture(captureStillBuilder.build(), captureCallback, null);
		}
		catch(CameraAccessException e)
		{
			e.printStackTrace();
			properties.getResultHandler().fail(CamErrors.NO_ACCESS);
		}
	}

	public void unlockFocus()
	{
		try
		{
			// One CANCEL capture releases the lock that lockFocus started. The repeating request
			// then uses camPreviewCaptureRequest, which was built in startCameraPreview before any
			// trigger was set.
			camPreviewCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
			captureSession.capture(camPreviewCaptureRequestBuilder.build(), camCaptureSessionCallback, null);
			// Set before the repeating request restarts, so its results reach process in the
			// preview state.
			camState = STATE_PREVIEW;
			captureSession.setRepeatingRequest(camPreviewCaptureRequest, camCaptureSessionCallback, null);
		}
		catch(CameraAccessException e)
		{
			e.printStackTrace();
			properties.getResultHandler().fail(CamErrors.NO_ACCESS);
		}
	}

	public void capture()
	{
		try
		{
			// Single capture of the current builder; its result reaches process through
			// camCaptureSessionCallback.
			captureSession.capture(camPreviewCaptureRequestBuilder.build(), camCaptureSessionCallback, null);
		}
		catch(CameraAccessException e)
		{
			e.printStackTrace();
			properties.getResultHandler().fail(CamErrors.NO_ACCESS);
		}
	}

	public void lockFocus()
	{
		//First step in taking a Photo: lock the focus
		camState = STATE_WAIT_LOCK;
		// The trigger stays on the builder, so later single requests built from it also carry
		// START until unlockFocus sets CANCEL.
		camPreviewCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
		capture();
	}

	public void createCameraPreview(Surface camPreviewSurface) throws CameraAccessException
	{
		// Replaces any earlier builder; startCameraPreview reads this builder, so this must be
		// called first.
		camPreviewCaptureRequestBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
		camPreviewCaptureRequestBuilder.addTarget(camPreviewSurface);
	}

	protected void runPrecaptureSequence()
	{
		try
		{
			camPreviewCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
			// State changes before the capture is sent, so the result is handled as
			// STATE_WAITING_PRECAPTURE.
			camState = STATE_WAITING_PRECAPTURE;
			captureSession.capture(camPreviewCaptureRequestBuilder.build(), camCaptureSessionCallback, null);
		}
		catch(CameraAccessException e)
		{
			e.printStackTrace();
			properties.getResultHandler().fail(CamErrors.NO_ACCESS);
		}
	}

	/**
	 * Routes every completed result of the preview and single requests to process; the returned
	 * state is ignored here.
	 */
	private CameraCaptureSession.CaptureCallback camCaptureSessionCallback = new CameraCaptureSession.CaptureCallback()
	{
		@Override
		public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result)
		{
			super.onCaptureCompleted(session, request, result);
			process(result);
		}
	};

	public void setCaptureSession(CameraCaptureSession captureSession)
	{
		this.captureSession = captureSession;
	}

	public void startCameraPreview(CameraCaptureSession cameraCaptureSession, byte photoQuality)
	{
		setFlashLight(camPreviewCaptureRequestBuilder);
		setAutoWhiteBalancing(camPreviewCaptureRequestBuilder);
		setAutoFocus(camPreviewCaptureRequestBuilder);

		// The byte is stored as JPEG_QUALITY; captureStillPhoto reads it back from this builder.
		camPreviewCaptureRequestBuilder.set(CaptureRequest.JPEG_QUALITY, photoQuality);

		// All settings are applied before build, so the built request carries them; unlockFocus
		// reuses this request to restart the preview.
		camPreviewCaptureRequest = camPreviewCaptureRequestBuilder.build();
		captureSession = cameraCaptureSession;

		try
		{
			camState = STATE_PREVIEW;
			captureSession.setRepeatingRequest(camPreviewCaptureRequest, camCaptureSessionCallback, null);
		}
		catch(CameraAccessException e)
		{
			e.printStackTrace();
			properties.getResultHandler().fail(CamErrors.NO_ACCESS);
		}
	}
}
