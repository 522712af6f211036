/*
 * Builds and switches the camera plugin's screens on a host activity. The constructor sets the
 * locale from the shared Properties language. setCamLayout inflates the camera screen and looks up
 * its views by resource name; setPhotoViewinCamView sizes a viewfinder band and two barcode guide
 * lines; changeToCheckSignLayout swaps to a confirmation screen showing a cropped bitmap.
 * setCamLayout must run before initCameraLayout, setPhotoViewinCamView, setSaveText,
 * showStatusAsText and changeToCheckSignLayout, because they use the views it stores in fields.
 * Both screens' buttons share the single click listener given at construction.
 */
package de.beldazo.plugins.cam.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.beldazo.plugins.cam.helper.Properties;

import java.util.Locale;

import org.apache.cordova.CordovaInterface;

public class CamLayout {

    /**
     * Both package fields hold the activity's package name; layouts, ids and strings are resolved
     * against it with getIdentifier instead of a generated R class.
     */
    private String appResourcesPackage = null;
    private String packageName = null;

    private CordovaInterface cordova = null;

    /**
     * Attached to the photo, confirm and reject buttons, so the listener must tell them apart
     * itself.
     */
    private View.OnClickListener clickListener = null;

    private Resources resources = null;

    /**
     * Set by setCamLayout; initCameraLayout adds the texture view to it, so it is null until the
     * camera layout has been set.
     */
    private RelativeLayout mainView = null;
    private AutoFitTextureViewStrategy camView = null;

    /**
     * The band and its three stacked text views are sized together by setPhotoViewinCamView.
     */
    private LinearLayout picLayout = null;
    private TextView picLayoutHead = null;
    private TextView picLayoutPhotoFinder = null;
    private TextView picLayoutFoot = null;

    private TextView statusText = null;

    private Button takePhotoBtn = null;

    private View barcodeLine = null;
    private View barcodeLineStart = null;

    private ImageView checkSignaturePhoto = null;

    private Button confirmBtn = null;
    private Button confirmNotBtn = null;

    private Activity activity = null;


    /* Cam Layout Konstruktor */
    public CamLayout(View.OnClickListener clickListener, Activity activity){

        // The Properties singleton supplies the Cordova interface and the language code.
        Properties props = Properties.getInstance();

        this.activity = activity;
        this.cordova = props.getCordova();
        this.clickListener = clickListener;


        this.appResourcesPackage = activity.getPackageName();
        this.packageName = activity.getPackageName();
        this.resources = activity.getResources();

        // Called before any layout is inflated, so strings in the later layouts resolve in the
        // chosen locale.
        this.setLanguage(props.getLanguage());

    }


    /* Initialisierung der Kameraansicht */
    public void initCameraLayout(TextureView.SurfaceTextureListener camViewListener, Size previewSize){
        /* CamView initialisieren */
        this.camView = new AutoFitTextureViewStrategy(this.cordova);
        // mainView comes from setCamLayout, so that method has to run first or this call receives
        // null.
        this.camView.addToLayout(this.mainView, camViewListener);
    }


    /* Spracheinstellung */
    private void setLanguage(String lang){

        /* Lokale Ressourcen abfragen */
        Resources res = this.activity.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();

        // New locale
        if("en".equalsIgnoreCase(lang)){

            conf.locale = new Locale("en");

        } else if("de".equalsIgnoreCase(lang)){

            conf.locale = new Locale("de");

        } else {

            conf.locale = new Locale("en");
        }

        // Updates the activity's own Resources, which setSaveText and later layout inflation read
        // from. Only "en" and "de" are matched, ignoring case; any other value, null included,
        // falls back to English.
        res.updateConfiguration(conf, dm);

    }


    public Button getTakePhotoBtn(){

        return this.takePhotoBtn;
    }

    public Button getConfirmBtn(){

        return this.confirmBtn;
    }

    public Button getConfirmNotBtn(){

        return this.confirmNotBtn;
    }

    public AutoFitTextureViewStrategy getCamView(){

        return this.camView;
    }

    public void setPreviewSize(Size previewSize){
        // Needs initCameraLayout to have created camView first.
        this.camView.setPreviewSize(previewSize);
    }


    public void setCamLayout(){

        // Layout wechseln
        this.activity.setContentView(this.resources.getIdentifier("cam_layout", "layout", this.packageName));

        // Foto-Button der Kameraansicht holen
        this.takePhotoBtn = (Button) this.activity.findViewById(activity.getResources().getIdentifier("photoButton", "id", this.appResourcesPackage));
        // The button is replaced each time the layout is set, so callers must fetch it again
        // through getTakePhotoBtn afterwards.
        this.takePhotoBtn.setOnClickListener(this.clickListener);

        // Barcode-Linie der Kameraansicht holen
        this.barcodeLine = this.activity.findViewById(activity.getResources().getIdentifier("barcodeLine", "id", this.appResourcesPackage));
        this.barcodeLineStart = this.activity.findViewById(activity.getResources().getIdentifier("barcodeLineStart", "id", this.appResourcesPackage));

        // Main-View der Kameraansicht holen
        this.mainView = (RelativeLayout) this.activity.findViewById(activity.getResources().getIdentifier("mainView", "id", this.appResourcesPackage));

        // LinearLayout der Kameraansicht holen
        this.picLayout = (LinearLayout) this.activity.findViewById(activity.getResources().getIdentifier("picLayout", "id", this.appResourcesPackage));
        this.picLayoutHead = (TextView) this.activity.findViewById(activity.getResources().getIdentifier("picLayoutHead", "id", this.appResourcesPackage));
        this.picLayoutPhotoFinder = (TextView) this.activity.findViewById(activity.getResources().getIdentifier("picLayoutPhotoFinder", "id", this.appResourcesPackage));
        this.picLayoutFoot = (TextView) this.activity.findViewById(activity.getResources().getIdentifier("picLayoutFoot", "id", this.appResourcesPackage));

        // Statustext der Kameraansicht holen
        this.statusText = (TextView) this.activity.findViewById(activity.getResources().getIdentifier("statusText", "id", this.appResourcesPackage));

    }

    public void setCheckSignLayout(){

        // Neues Layout wählen
        this.activity.setContentView(this.resources.getIdentifier("check_sign_layout", "layout", this.packageName));

        // ImageView des Bildschirmabzuges holen
        this.checkSignaturePhoto = (ImageView) this.activity.findViewById(activity.getResources().getIdentifier("checkSignaturePhoto", "id", this.appResourcesPackage));
        // The confirm and reject buttons are only valid after this layout has been set.
        this.checkSignaturePhoto.requestLayout();

        // Button Bestätigen holen
        this.confirmBtn = (Button) this.activity.findViewById(activity.getResources().getIdentifier("confirmBtn", "id", this.appResourcesPackage));
        this.confirmBtn.setOnClickListener(clickListener);

        // Button Verneinen holen
        this.confirmNotBtn = (Button) this.activity.findViewById(activity.getResources().getIdentifier("confirmNotBtn", "id", this.appResourcesPackage));
        this.confirmNotBtn.setOnClickListener(clickListener);

    }


    public void setPhotoViewinCamView(int width, int height){

        // The finder band is half the width tall, using integer division. Example: width 1000,
        // height 1600 gives a 500 high finder and head and foot of (1600-500)/2 = 550 each. With
        // an odd remainder one pixel is dropped, so for height 1601 the three rows add up to 1600.
        Size sizeCropped = new Size(width, (width / 2));

        ViewGroup.LayoutParams paramsPicLayout = this.picLayout.getLayoutParams();
        paramsPicLayout.height = height;
        this.picLayout.setLayoutParams(paramsPicLayout);
        this.picLayout.requestLayout();

        ViewGroup.LayoutParams paramsHead = this.picLayoutHead.getLayoutParams();
        paramsHead.height = (height - sizeCropped.getHeight()) / 2;
        this.picLayoutHead.setLayoutParams(paramsHead);
        this.picLayoutHead.requestLayout();

        ViewGroup.LayoutParams paramsSpace = this.picLayoutPhotoFinder.getLayoutParams();
        paramsSpace.height = sizeCropped.getHeight();
        this.picLayoutPhotoFinder.setLayoutParams(paramsSpace);
        this.picLayoutPhotoFinder.requestLayout();

        ViewGroup.LayoutParams paramsFooter = this.picLayoutFoot.getLayoutParams();
        paramsFooter.height = (height - sizeCropped.getHeight()) / 2;
        this.picLayoutFoot.setLayoutParams(paramsFooter);
        this.picLayoutFoot.requestLayout();

        // Positionierung des Barcode Start Punktes
        this.barcodeLineStart.setX(width * 0.02f);
        this.barcodeLineStart.setY(paramsHead.height);

        // The height is written into the existing params object and applied through requestLayout,
        // without calling setLayoutParams.
        ViewGroup.LayoutParams blsParams = this.barcodeLineStart.getLayoutParams();
        blsParams.height = paramsSpace.height;
        this.barcodeLineStart.requestLayout();

        // Positionierung der Barcode-Linie
        this.barcodeLine.setX(width / 3);
        this.barcodeLine.setY(paramsHead.height);

        ViewGroup.LayoutParams blParams = this.barcodeLine.getLayoutParams();
        blParams.height = paramsSpace.height;
        this.barcodeLine.requestLayout();
    }

    public void setSaveText(){

        // The text is read in the locale set by setLanguage.
        String saveSignTxt = this.activity.getString(this.activity.getResources().getIdentifier("saving_sign", "string", this.appResourcesPackage));

        this.statusText.setText(saveSignTxt);
    }


    public void changeToCheckSignLayout(Bitmap croppedSignature){

        // Kamera Layout verlassen und Check Sign View anzeigen
        this.setCheckSignLayout();

        // Statustext ausblenden
        this.statusText.setVisibility(View.GONE);

        this.takePhotoBtn.setEnabled(true);

        this.checkSignaturePhoto.setImageBitmap(croppedSignature);
    }

    public void showStatusAsText(){
        // Makes visible again the status text that changeToCheckSignLayout hides.
        this.statusText.setVisibility(View.VISIBLE);
    }

}
