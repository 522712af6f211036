package de.beldazo.plugins.cam.helper;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class Permissions {

	private final int PERMISSION_REQUEST_ALL = 0;
	private Activity activity = null;

    String[] permissions = {
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

	public Permissions(Activity activity) {
		this.activity = activity;
		// Runtime permissions exist from Android 6.0 (M). On older versions they are granted at
		// install, so nothing is requested.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			checkPermissions();
		}
	}

	/**
	 * Checks whether camera and storage permissions are granted, if not, request
	 *  - android.Manifest.permission.CAMERA
	 *  - android.Manifest.permission.WRITE_EXTERNAL_STORAGE
	 * @see android.Manifest.permission
	 */
	public void checkPermissions() {
		// Check whether the camera and storage permissions are already granted or not.

		if (!isCameraPermissionGranted() || !isExternalStoragePermissionGranted()) {
			// The request is asynchronous. The answer reaches the activity's
			// onRequestPermissionsResult with request code 0, not this call.
			ActivityCompat.requestPermissions(
					this.activity,
					permissions,
					PERMISSION_REQUEST_ALL
			);
		}

	}

	/**
	 * Checks, if camera permission is granted
	 * @return true, when camera permission is granted, otherwise false
	 */
	public boolean isCameraPermissionGranted() {
		return ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Checks, if storage permission is granted
	 * @return true, when storage permission is granted, otherwise false
	 */
	public boolean isExternalStoragePermissionGranted() {
		return ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Checks, if camera or storage permission is granted
	 * @return true, when camera or storage permission is granted, otherwise false
	 */
	public boolean arePermissionsGranted() {
		// True when at least one of the two is granted. checkPermissions is the place that
		// requires both.
		return (isCameraPermissionGranted() || isExternalStoragePermissionGranted());
	}
}
