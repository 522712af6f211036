package de.beldazo.plugins.cam.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.cordova.CordovaInterface;

/**
 * Alters images, for example bitmaps to files etc.
 *
 */
public class ImageWorker {

    CordovaInterface cordova = null;

	public ImageWorker() {
        Properties props = Properties.getInstance();
		// cordova is read once at construction, so Properties.init must have run first or
		// saveBitmap fails.
		this.cordova = props.getCordova();
	}

	/* PUBLIC */
	/**
	 * Rotates bitmap
	 * @param bm Bitmap of an image
	 * @param degree Angle, about which the image is rotated
	 * @return Rotated bitmap from original called bitmap
	 */
	public Bitmap rotateBitmap(Bitmap bm, int degree) {
		Matrix rotMat = new Matrix();
		rotMat.postRotate(degree);		
    	return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), rotMat, true);
	}

	/**
	 * Returns signature part, turned 90 degrees when the photo is landscape
	 * @param completeBmp Sign photo with barcode and signature
	 * @return Cropped bitmap, consisting only of signature
	 */	
    public Bitmap cropBitmap(Bitmap completeBmp) {
        Bitmap croppedSignature;
        // Takes a strip as wide as half the short side, centred along the long side, and turns
        // landscape strips by 90°. Both cases then give short side × half short side. For
        // 4000×3000: x = (8000−3000)/4 = 1250, the strip is 1500×3000, and it is rotated to
        // 3000×1500. A 3000×4000 portrait photo gives the same 3000×1500 from y = 1250. Square
        // photos take the landscape branch.
        if (completeBmp.getWidth() >= completeBmp.getHeight()) {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            croppedSignature = Bitmap.createBitmap(
                    completeBmp,
                    (completeBmp.getWidth() * 2 - completeBmp.getHeight()) / 4,
                    0,
                    completeBmp.getHeight() / 2,
                    completeBmp.getHeight(),
                    matrix,
                    true);
        } else {
            croppedSignature = Bitmap.createBitmap(
                    completeBmp,
                    0,
                    (completeBmp.getHeight() * 2 - completeBmp.getWidth()) / 4,
                    completeBmp.getWidth(),
                    completeBmp.getWidth() / 2);
        }
        return croppedSignature;
    }

    /**
     * Saves a bitmap as JPEG to the external storage directory.
     * @param bm Bitmap
     * @param filename Filename
     * @return Path to saved image, without file extension; null when it couldn't be saved.
     * @see android.graphics.Bitmap
     */

    public String saveBitmapPublic(Bitmap bm,String filename){
        return saveBitmapPublic(bm, filename, 100);
    }

    public String saveBitmapPublic(Bitmap bm,String filename,int quality){

        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),filename + ".jpg");

        try {
            OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
            boolean isCompressed = bm.compress(Bitmap.CompressFormat.JPEG, quality, os);
            os.close();
            if (!isCompressed) return null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // The returned path omits the ".jpg" the file was written with.
        return  Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + filename;
    }

	/**
	 * Saves a bitmap to the device.
	 * @param bm Bitmap
	 * @param filename Filename
	 * @return Filepath to saved image; null when it couldn't be saved.
	 * @see android.graphics.Bitmap
	 */
	public String saveBitmap(Bitmap bm, String filename){
        return saveBitmap(bm, filename, 100);
    }

    public String saveBitmap(Bitmap bm, String filename,int quality){
		FileOutputStream photoOutputStream;
		try {
			// openFileOutput writes into the app's files directory, which is why the returned path
			// is built from getFilesDir. The filename must not contain a path separator.
			photoOutputStream = cordova.getActivity().getApplicationContext().openFileOutput(filename +".jpg", Context.MODE_PRIVATE);
			boolean isCompressed = bm.compress(Bitmap.CompressFormat.JPEG, quality, photoOutputStream);
			photoOutputStream.close();
			if (!isCompressed) return null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return cordova.getActivity().getFilesDir().toString() +"/"+ filename +".jpg";
	}

	/**
	 * Resizes bitmap
	 * @param bm Bitmap of image
	 * @return Bitmap
	 */
	public Bitmap scaleBitmap(Bitmap bm){
		final int FINAL_SIGN_WIDTH = 1200;
		int width = bm.getWidth();
		int height = bm.getHeight();
		if (width != FINAL_SIGN_WIDTH) {
			// Narrower images are enlarged too. The height follows the ratio and is truncated:
			// 3000×4000 gives ratio 2.5 and 1200×1600.
			float ratio  = (float) width/FINAL_SIGN_WIDTH;
			width  = FINAL_SIGN_WIDTH;
			height  = (int)(height/ratio);
			bm  = Bitmap.createScaledBitmap(bm, width, height, true);
		}
		return bm;
	}

	/**
	 * Deletes Bitmap
	 * @param uriToDelete URI of the Bitmap to delete
	 * @return 0 when successfully deleted, -1 when the file doesn't exist, -2 when deleting failed
	 */
	public int deleteBitmap(String uriToDelete) {
		// Strip file:// scheme
		if(uriToDelete.startsWith("file://")) uriToDelete = uriToDelete.substring(7,uriToDelete.length());
		File photoToDelete = new File(uriToDelete);
		if (!photoToDelete.exists()){
			return -1;
		}
		else if (photoToDelete.delete()){
			return 0;
		}
		else {
			return -2;
		}
	}

	/**
	 * Extracts barcode from image
	 * @param bm Bitmap of image
	 * @return Bitmap of barcode
	 */
	public Bitmap punchBarcodeFromBitmap(Bitmap bm){
		Bitmap croppedBM = cropBitmap(bm);
		// Left half of the cropped strip: 3000×1500 gives 1500×1500.
		return Bitmap.createBitmap(croppedBM, 0, 0, (croppedBM.getWidth()/2), croppedBM.getHeight());
	}

	
}
