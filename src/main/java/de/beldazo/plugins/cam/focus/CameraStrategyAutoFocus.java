package de.beldazo.plugins.cam.focus;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.util.Log;

import de.beldazo.plugins.cam.helper.Properties;

/**
 * In this class, there is a algorithm implemented for the case we can auto focus
 */
public class CameraStrategyAutoFocus extends CameraStrategy
{
	private int camMode = -1;

	/**
	 * Decremented on each NOT_FOCUSED_LOCKED result. Starting from 3, the count goes 2 (retry), 1
	 * (retry), 0 (take the picture unfocused).
	 */
	private int afFocusTries = 3;

	public CameraStrategyAutoFocus(int afMode)
	{
		super();
		this.camMode = afMode;
	}

	@Override
	public boolean isAvailable(CameraCharacteristics camCharacs)
	{
		// Available if the camera supports the auto focus mode of this strategy
		boolean found = false;
		int[] modes = camCharacs.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
		for(int mode : modes)
			if(mode == this.camMode)
			{
				found = true;
				break;
			}
		return found;
	}

	@Override
	public void takePhoto()
	{
		// Only starts the AF lock. The rest of the sequence runs from process() as results arrive.
		lockFocus();
	}

	@Override
	public void setAutoFocus(CaptureRequest.Builder requestBuilder)
	{
		requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, camMode);
	}

	@Override
	public int process(CaptureResult result)
	{
		Integer afState;
		Integer aeState;
		boolean isPassive = false;

		switch(camState)
		{
			case STATE_WAIT_LOCK:
				afState = result.get(CaptureResult.CONTROL_AF_STATE);
				//Continue the Autofocus circle
				if(afState == null)
				{
					// The device reports no AF state, so the picture is taken at once. camState
					// stays STATE_WAIT_LOCK.
					captureStillPhoto();
					break;
				}
				if(afState == CaptureResult.CONTROL_AF_STATE_INACTIVE)
				{
					// AF has not started yet: allow up to 10 tries and wait for the next result.
					afFocusTries = 10;
					return -1;
				}
				// Still scanning, wait for the next result
				if(afState == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN)
				{
					return -1;
				}
				if(afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED && --afFocusTries > 0)
				{
					Log.i(Properties.getPluginTag(), "Trying to focus " + afFocusTries + " more times.");
					lockFocus();
					return -1;
				}
				// PASSIVE_UNFOCUSED does nothing, so the next result is checked again.
				if(afState != CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED)
				{
					//Check if a passive scan has already focused
					if(camLevel > 0) //Only available in FULL or 3 Hardware Support
					{
						if(afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED)
						{
							isPassive = true;
						}
						else
						{
							isPassive = false;
						}
					}

					// NOT_FOCUSED_LOCKED reaches this point only once the tries are used up.
					if((afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED) ||
							(isPassive) ||
							(afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED))
					{
						// Once the focus tries are used up, the picture is taken without focus
						String usedMode = "Focusing complete. Taking picture.";
						if(afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED)
						{
							usedMode = "Autofocusing doesn't seem to work. Just taking picture.";
						}
						Log.i(Properties.getPluginTag(), usedMode);

						properties.getP2fCamLayout().showStatusAsText();
						//Check the auto exposure step aswell
						aeState = result.get(CaptureResult.CONTROL_AE_STATE);
						// A missing AE state is treated like a converged one.
						if((aeState == null) || // State unknown
								(aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED))// Good to take a Photo
						{
							// Set before capturing, so further preview results fall through every
							// case.
							camState = STATE_PICTURE_TAKEN;
							captureStillPhoto();
						}
						else
						{
							// Exposure is not settled, so precapture metering runs before the
							// still capture.
							runPrecaptureSequence();
						}
					}
				}
				break;

			case STATE_WAITING_PRECAPTURE:
				// Wait until the precapture has started or flash is required
				aeState = result.get(CaptureResult.CONTROL_AE_STATE);
				if((aeState == null) ||
						(aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) ||
						(aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE))
				{
					camState = STATE_WAITING_NON_PRECAPTURE;
				}
				break;
			case STATE_WAITING_NON_PRECAPTURE:

				aeState = result.get(CaptureResult.CONTROL_AE_STATE);
				// Take the photo without further checking
				camState = STATE_PICTURE_TAKEN;
				captureStillPhoto();
				break;

		}
		// Early exits return -1 while waiting. Otherwise the current state is returned.
		return camState;
	}

	@Override
	public String toString()
	{
		String name;
		switch(camMode)
		{
			case CaptureRequest.CONTROL_AF_MODE_AUTO:
				name = "AutoFocus";
				break;
			case CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
				name = "CONTINUOUS";
				break;
			default:
				name = "UNKNOWN [" + camMode + "]";

		}
		return super.toString() + "(" + name + ")";
	}
}
