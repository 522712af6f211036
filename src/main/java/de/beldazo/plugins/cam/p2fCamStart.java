/*
 * Serves as the Cordova entry point for four actions. "open" stores the settings in the Properties
 * singleton and starts TakePhotoActivity for a result. "list" and "delete" delegate to
 * AdditionalCommands. "decode" reads the barcode of an existing image file on Cordova's thread
 * pool, retrying once turned 90°, then saves the image under the barcode name and returns its uri
 * and angle. Any other action makes execute return false.
 */
package de.beldazo.plugins.cam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import de.beldazo.plugins.cam.helper.AdditionalCommands;
import de.beldazo.plugins.cam.helper.BarcodeReader;
import de.beldazo.plugins.cam.helper.ImageWorker;
import de.beldazo.plugins.cam.helper.Permissions;
import de.beldazo.plugins.cam.helper.Properties;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class p2fCamStart extends CordovaPlugin {

    // general variables
    private static final String PLUGIN_TAG = "P2FCAM_PLUGIN";
    private CordovaInterface cordova = null;
    private CordovaWebView webView = null;
    private CallbackContext callbackContext = null;

    // plugin variables
    private static int TAKE_PHOTO = 1234567890;
    /**
     * Quality and language persist in the instance between calls, so "open" arguments given as
     * "null" keep the previous values.
     */
    private int quality = 75;
    private String language = "en";

    // some helper objects
    private Permissions permissions = null;
    private AdditionalCommands additionalCommands = null;

    // is the app run in debug mode
    private boolean isDebug = false;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.cordova = cordova;
        this.webView = webView;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The base class result is ignored; only actionConfirmed decides the return value.
        super.execute(action, args, callbackContext);
        // Save the callbackContext to use it later
        this.callbackContext = callbackContext;

        // Instantiate needed objects before starting any intention
        Activity cActivity = this.cordova.getActivity();
        permissions = new Permissions(cActivity);
        additionalCommands = new AdditionalCommands(cActivity);

        // if not in debug mode, remove failed pictures
        if (!isDebug) {
            // isDebug still holds the value from an earlier call here, because the new arguments
            // are parsed only afterwards.
            additionalCommands.removeFailedPictures();
        }

        // builds truth for successfully matching an action
        // and starting the intention
        boolean actionConfirmed = false;

        // open up the CAMERA
        if (action.equals("open")) {
            // Arguments arrive as strings, and the literal "null" means keep the current value.
            // Example: ["90","null","true"] sets quality to 90, keeps the language and enables
            // debug. A non-numeric quality throws NumberFormatException.
            if (!args.getString(0).equals("null")) {
                quality = Integer.parseInt(args.getString(0));
            }
            if (!args.getString(1).equals("null")) {
                language = args.getString(1);
            }
            if (!args.getString(2).equals("null")) {
                isDebug = Boolean.parseBoolean(args.getString(2));
            }

            Properties props = Properties.getInstance();
            // Properties must be filled before the activity starts, because p2fCam reads the
            // callback, quality and layout from it.
            props.init(cordova, webView, callbackContext, quality, isDebug, language);

            Intent takePhotoIntent = new Intent(cordova.getActivity(), TakePhotoActivity.class);
            // Limits the intent to this app's own package.
            takePhotoIntent.setPackage(this.cordova.getActivity().getApplicationContext().getPackageName());
            cordova.startActivityForResult(this, takePhotoIntent, TAKE_PHOTO);
            actionConfirmed = true;

            // return list of signatures
        } else if (action.equalsIgnoreCase("list")) {
            callbackContext.success(additionalCommands.listSignatures());
            actionConfirmed = true;

            // delete a signature by URI
        } else if (action.equalsIgnoreCase("delete")) {
            // -2 stays the answer when no URI is given. Only 0 counts as success, and any other
            // code goes to the error callback.
            int returnCode = -2;
            String signatureUri = null;
            if (!args.getString(0).equals("null")) {
                signatureUri = args.getString(0);
                returnCode = additionalCommands.deleteFileByUri(signatureUri);
            }
            if (returnCode == 0) {
                callbackContext.success(returnCode);
            } else {
                callbackContext.error(returnCode);
            }
            actionConfirmed = true;

            // decodes the barcode of an existing photo
        } else if (action.equalsIgnoreCase("decode")) {

            String photoPath = null;

            if (!args.getString(1).equals("null")) {
                isDebug = Boolean.parseBoolean(args.getString(1));
            }

            Properties props = Properties.getInstance();
            // Decoding uses fixed settings, quality 90 and English, and keeps only the debug flag
            // from the arguments.
            props.init(cordova, webView, callbackContext, 90, isDebug, "en");

            ImageWorker imageWorker = new ImageWorker();

            if (!args.getString(0).equals("null")) {
                photoPath = args.getString(0);
            }

            // Uri.parse(...).getPath() turns a file URI into a filesystem path. Both a missing
            // path and an undecodable file end in TAKE_PICTURE_FAILED.
            Bitmap tmpBitmap = (photoPath != null) ? BitmapFactory.decodeFile(Uri.parse(photoPath).getPath()) : null;
            if (tmpBitmap == null) {
                callbackContext.error(CamErrors.TAKE_PICTURE_FAILED);
                return true;
            }

            // Portrait images are turned 90° first. For example, a 3000x4000 bitmap is rotated
            // before the search.
            if (tmpBitmap.getWidth() < tmpBitmap.getHeight()) {
                tmpBitmap = imageWorker.rotateBitmap(tmpBitmap, 90);
            }

            final Bitmap bitmap = tmpBitmap;

            // The search runs on Cordova's thread pool, and the callback is answered from there
            // while execute returns right away.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    BarcodeReader barcodeReader = new BarcodeReader();
                    Bitmap scaledBitmap = imageWorker.scaleBitmap(bitmap);

                    JSONObject result = new JSONObject();

                    String photoName = barcodeReader.search(scaledBitmap);
                    if (photoName != null) {
                        if (barcodeReader.isBarcode180Flipped()) {
                            scaledBitmap = imageWorker.rotateBitmap(scaledBitmap, 180);
                        }
                        // This two-argument save passes no quality value.
                        String photoUri = imageWorker.saveBitmap(scaledBitmap, photoName);
                        if (photoUri == null) {
                            callbackContext.error(CamErrors.TAKE_PICTURE_FAILED);
                            return;
                        }

                        try {
                            result.put("uri", photoUri);
                            result.put("angle", barcodeReader.getAngleFormatted());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callbackContext.success(result);
                    } else {
                        // try again with new angle 90°
                        scaledBitmap = imageWorker.rotateBitmap(scaledBitmap, 90);
                        // A second search on the bitmap turned 90°, for barcodes the first
                        // orientation missed. Success is handled exactly like the first try.
                        photoName = barcodeReader.search(scaledBitmap);

                        if (photoName != null) {
                            if (barcodeReader.isBarcode180Flipped()) {
                                scaledBitmap = imageWorker.rotateBitmap(scaledBitmap, 180);
                            }
                            String photoUri = imageWorker.saveBitmap(scaledBitmap, photoName);
                            if (photoUri == null) {
                                callbackContext.error(CamErrors.TAKE_PICTURE_FAILED);
                                return;
                            }

                            try {
                                result.put("uri", photoUri);
                                result.put("angle", barcodeReader.getAngleFormatted());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callbackContext.success(result);
                        } else {
                            // When both orientations fail, the error code of the second search is
                            // reported.
                            callbackContext.error(barcodeReader.getLastError());
                        }
                    }
                }
            });
            actionConfirmed = true;
        }

        return actionConfirmed;
    }
}
