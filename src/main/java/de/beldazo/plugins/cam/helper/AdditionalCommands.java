package de.beldazo.plugins.cam.helper;

import android.app.Activity;
import android.net.Uri;

import java.io.File;

import org.json.JSONArray;

/**
 * Commands on the saved signature photos: list, delete and clean up
 *
 */
public class AdditionalCommands {

	private static final String FAILED_PREFIX = "fail_";
	private static final String PHOTO_SUFFIX = ".jpg";

	private Activity activity = null;

	public AdditionalCommands(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Removes the photos whose barcode couldn't be decoded (saved in debug mode)
	 */
	public void removeFailedPictures() {
		for (File photo : activity.getFilesDir().listFiles()) {
			if (photo.getName().startsWith(FAILED_PREFIX) && photo.getName().endsWith(PHOTO_SUFFIX)) {
				photo.delete();
			}
		}
	}

	/**
	 * Lists the saved signature photos
	 * @return URIs of the signature photos
	 */
	public JSONArray listSignatures() {
		JSONArray signatures = new JSONArray();
		for (File photo : activity.getFilesDir().listFiles()) {
			if (!photo.getName().startsWith(FAILED_PREFIX) && photo.getName().endsWith(PHOTO_SUFFIX)) {
				signatures.put(Uri.fromFile(photo).toString());
			}
		}
		return signatures;
	}

	/**
	 * Deletes a signature photo
	 * @param uri URI of the photo
	 * @return 0 when successfully deleted, -1 when the file doesn't exist, -2 when deleting failed
	 */
	public int deleteFileByUri(String uri) {
		return new ImageWorker().deleteBitmap(uri);
	}
}
