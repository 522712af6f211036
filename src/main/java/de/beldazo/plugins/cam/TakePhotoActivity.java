/*
 * Runs the camera screen: onCreate stores this activity and a new CamLayout in the shared
 * Properties singleton, takes the callback context and result handler from it, then builds the
 * p2fCam. Button clicks arrive in onClick and either capture, confirm, or discard and restart.
 * Pressing back deletes any taken photo and reports a cancellation through the result handler.
 */
package de.beldazo.plugins.cam;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import de.beldazo.plugins.cam.helper.Properties;
import de.beldazo.plugins.cam.helper.ResultHandler;
import de.beldazo.plugins.cam.ui.CamLayout;

import org.apache.cordova.CallbackContext;

public class TakePhotoActivity extends Activity implements View.OnClickListener {

    Activity activity = this;
    View.OnClickListener clickListener = this;

    CamLayout p2fCamLayout = null;
    p2fCam p2fCam = null;

    CallbackContext callbackContext = null;
    ResultHandler resultHandler = null;

    protected void onCreate(@Nullable Bundle savedInstanceState) {

        Properties props = Properties.getInstance();
        props.setActivity(activity);

        callbackContext = props.getCallbackContext();
        resultHandler = props.getResultHandler();

        p2fCamLayout = new CamLayout(clickListener, activity);
        props.setP2fCamLayout(p2fCamLayout);

        // onCreate already runs on the UI thread, so runOnUiThread executes this at once and
        // p2fCam is set before onCreate returns.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                p2fCam = new p2fCam(activity, p2fCamLayout);
            }
        });

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        p2fCam.deleteTakenPhoto();
        resultHandler.fail(CamErrors.TAKE_PICTURE_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == p2fCamLayout.getTakePhotoBtn().getId()) {
            // Disabling the button stops a second tap from starting another capture.
            p2fCamLayout.getTakePhotoBtn().setEnabled(false);
            p2fCam.takePhoto();
        } else if (view.getId() == p2fCamLayout.getConfirmBtn().getId()) {
            p2fCam.success();
        } else if (view.getId() == p2fCamLayout.getConfirmNotBtn().getId()) {
            // Rejecting the photo deletes it, rebuilds the camera layout and restarts the camera
            // so the user can shoot again.
            p2fCam.deleteTakenPhoto();
            p2fCamLayout.setCamLayout();
            p2fCam.start();
        }
    }

}
