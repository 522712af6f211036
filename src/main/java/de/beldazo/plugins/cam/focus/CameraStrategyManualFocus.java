package de.beldazo.plugins.cam.focus;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;

/**
 * In this class, there is a algorithm implemented for the case we can't auto focus
 */
public class CameraStrategyManualFocus extends CameraStrategy
{
	@Override
	public void takePhoto()
	{
		runPrecaptureSequence();
	}

	@Override
	public boolean isAvailable(CameraCharacteristics camCharacs)
	{
		boolean available = false;

		// Manual focus needs the manual sensor capability
		int[] capabilities = camCharacs.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
		for(int capability : capabilities)
			if(capability == CaptureRequest.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR)
			{
				available = true;
				break;
			}

		return available;
	}

	@Override
	public void setAutoFocus(CaptureRequest.Builder requestBuilder)
	{
		requestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, camCharacs.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE));
		// We choose the MANUAL MODE which means, that we don't do anything to the Autofocus
		requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
	}

	@Override
	public int process(CaptureResult result)
	{
		switch(camState)
		{
			case STATE_WAITING_PRECAPTURE:
				captureStillPhoto();
				camState = STATE_PREVIEW;
				break;
		}
		return camState;
	}
}
