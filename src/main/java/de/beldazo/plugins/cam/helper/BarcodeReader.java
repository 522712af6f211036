package de.beldazo.plugins.cam.helper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.detector.FinderPattern;

import de.beldazo.plugins.cam.CamErrors;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.cordova.CordovaInterface;

/**
 * Searches for barcode and decodes it
 *
 */
public class BarcodeReader {
	/**
	 * x-coordinates and y-coordinates are, in proportion to the width of the decoded area,
	 * allowed to deviate by max. 2,75%.
	 */
	private static float XY_DELTA = 0.0275f;
	/**
	 * Distance between the finder patterns, in proportion to the width of the photo,
	 * needs to be at least 7.5%.
	 */
	private static float DISTANCE_DELTA = 0.075f;
	private int width = -1, height = -1;
	private int[] signPixels;
	private ResultPoint[] resultPoints;
	/**
	 * Error Code:		ERROR:		DESC:
	 * -10 				NotFound:	Barcode not found, maybe because of bad quality / there isn't any
	 * -11				NotFound:	Barcode isn't complete straight, either rotated or warped
	 * -12				Checksum:	Barcode pattern has a wrong checksum
	 * -13				Format:		Can't decode
	 * -14				Size:		Barcode is too small
	 */
	private int barcodeError = 0;
	private String PLUGIN_TAG		= null;
	private CordovaInterface cordova = null;
	private Vector<Bitmap> barcodeList = new Vector<Bitmap>();
	private ImageWorker imageWorker = null;
	private Bitmap signBmp;
	private boolean isInternCall = false;
	private boolean isDebug = false;
	private boolean isPanicMode = false;
	private boolean isBarcode180Flipped = false;
	Properties props = Properties.getInstance();

	/**
	 * BarcodeReader Constructor to set
	 * params from Properties
	 */

	public BarcodeReader() {
		barcodeList.clear();
		// The tag, the debug flag and the ImageWorker's cordova are read once here, so
		// Properties.init has to run before a reader is built.
		PLUGIN_TAG	= props.getPluginTag();
		imageWorker = new ImageWorker();
		isDebug = props.isDebug();
	}

	/* PUBLIC */
	/**
	 * Cropping barcode bitmaps before putting them into list
	 * @param barcodeList BarcodeReader Vector List
	 */
	public void setBarcodeList(Vector<Bitmap> barcodeList) {
		// The list is kept by reference and its entries are replaced in place, so the caller's
		// vector ends up holding the cropped bitmaps.
		this.barcodeList = barcodeList;
		for (int i=0; i<barcodeList.size()-1; i++){
			barcodeList.set(i,imageWorker.cropBitmap(barcodeList.get(i)));
		}
	}

	/**
	 * Search for barcode on photo and decode it (for after crop, when barcode is found)
	 * @param signBmp Signature Photo
	 * @param barcodeList BarcodeReader list, just in case decode fails
	 */
	public String search(Bitmap signBmp, Vector<Bitmap> barcodeList) {		
		this.signBmp = signBmp;
		this.barcodeList.clear();
		setBarcodeList(barcodeList);
		return search();
	}

	/**
	 * Search for barcode on photo and decode it (for use without barcodelist -> !crop required)
	 * @param signBmp Signature Photo
	 */
	public String search(Bitmap signBmp) {
		this.signBmp = signBmp;		
		// Without a list, checksum and format failures only record the error.
		barcodeList.clear();
		return search();
	}
	
	/**
	 * Decodes, then retries on the photo turned by 180° when nothing was found or when the points
	 * show the code upside down. If the turned photo still reads as upside down, null is returned.
	 * The turned bitmap replaces signBmp.
	 */
	private String search() {	
		String result = decode(signBmp);
		if (result == null) {
			signBmp = imageWorker.rotateBitmap(signBmp, 180);
			this.isBarcode180Flipped = true;
			result = decode(signBmp);
			if (result != null && checkFor180FlippedBarcode()) return null;
		}
		else if (checkFor180FlippedBarcode()){
			// Barcode is flipped! decode again
			signBmp = imageWorker.rotateBitmap(signBmp, 180);
			this.isBarcode180Flipped = true;
			result = decode(signBmp);
			if (result != null && checkFor180FlippedBarcode()) return null;
		}
		return result;
	}

	/**
	 * Intern decode
	 * @param signBmp Signature image
	 * @param barcodeList Updates reader barcode list
	 */
	public String decode(Bitmap signBmp, Vector<Bitmap> barcodeList) {
		this.signBmp = signBmp;
		// Marks the call as external so panic mode and the fallback list are available.
		this.isInternCall = false;
		setBarcodeList(barcodeList);
		return decode(signBmp);
	}

	/* PRIVATE */
	private String decode(Bitmap signBmp, boolean isInternCall) {
		// The flag is saved and restored so a nested decode cannot start further fallbacks, and
		// the outer call continues with its own setting.
		boolean wasInternCall = this.isInternCall;
		this.isInternCall = isInternCall;
		String result = decode(signBmp);
		this.isInternCall = wasInternCall;
		return result;
	}

	/**
	 * Decodes barcode
	 * @param sourceBmp Signature image
	 * @return Barcode as string
	 * @see com.google.zxing.Result
	 */
	private String decode(Bitmap sourceBmp) {
		QRCodeReader qrReader 	= new QRCodeReader();		
		// Works on an RGB_565 copy, so the bitmap passed in is left untouched.
		Bitmap signBmp = sourceBmp.copy(Bitmap.Config.RGB_565, true);
		/*
		 * if true (panicmode), width is original photo width
		 * else it is the photo width divided by 2.5
		 */
		width 					= isPanicMode ? signBmp.getWidth() : (int)Math.rint(signBmp.getWidth()/2.5);
		height 					= signBmp.getHeight();
		signPixels 				= new int[width * height];
		signBmp.getPixels(signPixels, 0, width, 0, 0, width, height);
		BinaryBitmap binaryBitmap 	= new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, signPixels)));
		try{
			Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
			hints.put(DecodeHintType.POSSIBLE_FORMATS,  BarcodeFormat.QR_CODE);
			hints.put(DecodeHintType.TRY_HARDER, true);
			final Result rawResult = qrReader.decode(binaryBitmap, hints);
			// ZXing's QR detector reports the finder patterns as bottom-left, top-left, top-right,
			// and an alignment point may follow. Only those three are kept. With fewer than three
			// points the entries stay null.
			resultPoints = new ResultPoint[]{ null, null, null };
			if (rawResult.getResultPoints().length >= 3) {
				for (int i=0; i < 3; i++) {
					resultPoints[i] = rawResult.getResultPoints()[i];
				}
			}			
			isPanicMode = false;
			// A code that decodes but is tilted or too small still yields null. The failing check
			// sets barcodeError, and tilt is tested first.
			if (isBarcodeStraight() && isBarcodeBigEnough()) {
				return rawResult.toString();
			}
		} catch (NotFoundException e) {
			if (!isInternCall){
				// In debug mode the full RGB_565 copy of the failed photo is saved to app storage.
				if (isDebug) imageWorker.saveBitmap(signBmp, "fail_"+System.currentTimeMillis());
				if (!isPanicMode){
					isPanicMode = true;
					String resultString = cleanDecodeBarcode(signPixels,width,height);
					isPanicMode = false;
					if (resultString != null) return resultString;
					// The error is only recorded when the cleaned retry also fails. Intern calls
					// leave barcodeError as it was.
					this.barcodeError = CamErrors.BARCODE_NOT_FOUND;
				}
			}
			Log.e(this.PLUGIN_TAG, "Barcode Error: " +Integer.toString(CamErrors.BARCODE_NOT_FOUND));
		} catch (ChecksumException e) {
			Log.e(this.PLUGIN_TAG, "Barcode Error: " +Integer.toString(CamErrors.BARCODE_CHECKSUM_ERROR));
			if (!isInternCall){
				// Checksum and format failures skip the colour cleaning and go straight to the
				// fallback list.
				return tryEvenHarder(CamErrors.BARCODE_CHECKSUM_ERROR);
			}
		} catch (FormatException e) {
			Log.e(this.PLUGIN_TAG, "Barcode Error: " +Integer.toString(CamErrors.BARCODE_FORMAT_ERROR));
			if (!isInternCall){
				return tryEvenHarder(CamErrors.BARCODE_FORMAT_ERROR);
			}
		}
		return null;
	}

	private String cleanDecodeBarcode(int[] barcodePixels, int width, int height){
		// A pixel counts as coloured when any two channels differ by 30 or more: (200,60,60) turns
		// white, (90,100,110) is kept. This overwrites the array passed in, which is the
		// signPixels field.
		final int DELTA_COLOR = 30;
		// clean colors: colored pixels become white
		for (int i=0; i<width*height; i++) {
			int r = Color.red(barcodePixels[i]);
			int g = Color.green(barcodePixels[i]);
			int b = Color.blue(barcodePixels[i]);
			if ((Math.abs(b-r) >= DELTA_COLOR) || (Math.abs(b-g) >= DELTA_COLOR) || (Math.abs(g-r) >= DELTA_COLOR))	barcodePixels[i] = 0xFFFFFF;
		}
		Bitmap cleanedBitmap = Bitmap.createBitmap(barcodePixels, width, height, Bitmap.Config.RGB_565);
		// turn into grayscale
		Bitmap grayScaledBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		ColorMatrix matrix = new ColorMatrix();
		Paint paint = new Paint();
		// With saturation 0 every channel carries the same grey value, so reading red alone is
		// enough below.
		matrix.setSaturation(0);
		ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
		paint.setColorFilter(colorFilter);
		Canvas canvas = new Canvas(grayScaledBitmap);
		canvas.drawBitmap(cleanedBitmap, 0, 0, paint);
		grayScaledBitmap.getPixels(barcodePixels, 0, width, 0, 0, width, height);
		// binarize
		final int THRESHOLD_BINARIZE = 45;
		for (int i=0; i<barcodePixels.length; i++) {
			barcodePixels[i] = (Color.red(barcodePixels[i]) < THRESHOLD_BINARIZE) ? 0x000000 : 0xFFFFFF;
		}
		Bitmap binaryBitmap = Bitmap.createBitmap(barcodePixels, width, height, Bitmap.Config.RGB_565);

		// This runs as an intern call with isPanicMode still true. So the binarized strip is read
		// at its full width, and neither panic mode nor the fallback list is entered again.
		return decode(binaryBitmap, true);
	}

	/**
	 * Rescans barcode on messy pictures, iterates barcode list, starting from the end
	 * @param error Error code to keep, when no barcode is found there either
	 * @return Barcode as string, otherwise null
	 */
	private String tryEvenHarder(int error) {
		String result			= null;
		if ((result == null)) {
			if (!this.barcodeList.isEmpty()) {
				for(int i=barcodeList.size()-1; i>0; i--){
					// Entries are decoded as intern calls, so none of them triggers panic mode or
					// another fallback. The first hit is returned.
					result = decode(this.barcodeList.get(i), true);
					if (result != null) {
						return result;
					}
				}
				// When nothing is found, the checksum or format code passed in is kept, with or
				// without a list.
				this.barcodeError = error;
			}
			else {
				this.barcodeError = error;
			}
		}
		return result;
	}

	/**
	 * Check if barcode is as big, as DISTANCE_DELTA
	 * @return true when barcode is big enough / result points of barcode are mapped right, otherwise false
	 */
	private boolean isBarcodeBigEnough(){
		float distance = -1;
		// Measured against the width of the signBmp field, not of the bitmap being decoded, so
		// fallback entries are judged by the main photo. A 2000 px photo needs at least 150 px
		// between the top-left and top-right finders.
		float DISTANCE_DELTA_CALCULATED = DISTANCE_DELTA * this.signBmp.getWidth();
		if (resultPoints.length >= 3){
			distance = resultPoints[2].getX() - resultPoints[1].getX();
			Log.i(this.PLUGIN_TAG, "=====IS_BARCODE_BIG_ENOUGH=====");
			Log.i(this.PLUGIN_TAG, "DISTANCE: "+ distance);
			Log.i(this.PLUGIN_TAG, "DISTANCE_DELTA_CALCULATED: "+ DISTANCE_DELTA_CALCULATED);
			if (distance >= DISTANCE_DELTA_CALCULATED){
				return true;
			}
		}
		this.barcodeError = CamErrors.BARCODE_NOT_BIG_ENOUGH;
		return false;
	}

	/**
	 * Needs a decode first, since resultPoints is null before one.
	 */
	public double getAngle(){
		double degree = 0;
		if (resultPoints.length != 0) {
			double length1Point = resultPoints[2].getY() - resultPoints[1].getY();
			double length1And2	= Math.abs(resultPoints[2].getX() - resultPoints[1].getX());
			if (length1And2 != 0) {
				// Angle of the top edge in degrees. y grows downwards, so a positive angle means
				// the top-right finder is lower. For example, dy 10 and dx 100 give 5.7106.
				double radian		= Math.atan(length1Point/length1And2);
				degree 				= Math.toDegrees(radian);
			}
		}
		return degree;
	}
	
	public String getAngleFormatted(){
		// Locale.US keeps the decimal separator a dot whatever the device locale.
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
		DecimalFormat decimalFormat = new DecimalFormat("0.0000", otherSymbols);
		return decimalFormat.format(getAngle());
	}

	/**
	 * Check, if barcode is straight (not rotated / warped)
	 * @return false, if barcode doesn't pass XY_DELTA test, otherwise true
	 */
	private boolean isBarcodeStraight() {
		float subX = -1, subY = -1;
		boolean passedXDeltaTest = false, passedYDeltaTest = false;
		// The tolerance comes from the decode width: 800 px × 0.0275 = 22 px. Bottom-left and
		// top-left must share x within that, and top-left and top-right must share y.
		float XY_DELTA_CALCULATED = XY_DELTA * width;
		ResultPoint currentPoint;
		for(int i = 0; i < resultPoints.length; i++){
			currentPoint = resultPoints[i];
			Log.i(this.PLUGIN_TAG, "  ["+i+"]:" + "\t x:"+currentPoint.getX() + "\t y: "+ currentPoint.getY() +"\t m: "+((FinderPattern)currentPoint).getEstimatedModuleSize());
		}
		if (resultPoints.length >= 3){
			subX = resultPoints[0].getX() - resultPoints[1].getX();
			subY = resultPoints[1].getY() - resultPoints[2].getY();						
			Log.i(this.PLUGIN_TAG, "=====IS_BARCODE_STRAIGHT=====");
			Log.i(this.PLUGIN_TAG, "XY_DELTA: "+ XY_DELTA_CALCULATED);
			Log.i(this.PLUGIN_TAG, "SUB_X: "+ subX);
			Log.i(this.PLUGIN_TAG, "SUB_Y: "+ subY);
			if (subX <= XY_DELTA_CALCULATED && subX >= -XY_DELTA_CALCULATED){
				passedXDeltaTest = true;
			}
			if (subY <= XY_DELTA_CALCULATED && subY >= -XY_DELTA_CALCULATED){
				passedYDeltaTest = true;
			}
			if (passedXDeltaTest && passedYDeltaTest){
				return true;
			}
		}
		this.barcodeError = CamErrors.BARCODE_TILTED;
		return false;

	}
	
	/**
	 * Gets if barcode is flipped == rotated about 180°
	 * @return boolean isBarcode180Flipped
	 */
	public boolean isBarcode180Flipped() {
		return this.isBarcode180Flipped;
	}
	
	private boolean checkFor180FlippedBarcode() {		
		// Image y grows downwards, so a top-left finder lying lower than the bottom-left one means
		// the code is upside down. Uses the points of the latest decode.
		return ((resultPoints[1].getY() > resultPoints[0].getY()));
	}

	/**
	 * Get error code, when barcode couldn't be decoded
	 * @return Error Code
	 * @see BarcodeReader
	 */
	public int getLastError() {
		// Only failures write this code. After a success it still holds the last failure, or 0 if
		// none occurred.
		return this.barcodeError;
	}
}
