/*
 * Keeps plugin-wide state in one shared instance: the Cordova interface, web view, callback, JPEG
 * quality, language, debug flag and a result handler built from them. Callers fetch it through
 * getInstance and read values with the getters. Nothing but the defaults is set until init runs,
 * so init has to come first.
 */
package de.beldazo.plugins.cam.helper;

import android.app.Activity;

import de.beldazo.plugins.cam.p2fCam;
import de.beldazo.plugins.cam.ui.CamLayout;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

/**
 * Manages properties and make them accessable over anywhere in the plugin
 *
 */
public class Properties {

	private final static String PLUGIN_TAG    = "P2FCAM_PLUGIN";
	private CordovaInterface cordova = null;
	private CordovaWebView	 webView	= null;
	private CallbackContext  callbackContext = null;
	private int quality = 75;
	private String language = "en";
	private CamLayout p2fCamLayout = null;
	private p2fCam p2fCam = null;
	private Permissions permissions   = null;
	private AdditionalCommands additionalCommands = null;
	private boolean isDebug = false;
	private ResultHandler resultHandler = null;

	/**
	 * Created when the class loads, so getInstance never returns null and every caller shares this
	 * instance.
	 */
	private final static Properties props = new Properties();
			
	private Properties() {		
	}
	
	/**
	 * ImageWorker and BarcodeReader copy cordova and isDebug in their constructors, so they have
	 * to be built after this runs. cordova must not be null, because its activity is handed to the
	 * new ResultHandler.
	 */
	public void init(CordovaInterface cordova, CordovaWebView webView, CallbackContext callbackContext, int quality, boolean isDebug, String language) {
		this.cordova 			= cordova;
		this.webView			= webView;
		this.callbackContext	= callbackContext;
		this.quality			= quality;
		this.isDebug			= isDebug;
		this.language			= language;
		resultHandler = new ResultHandler(callbackContext, webView, cordova.getActivity());
	}
	
	public static Properties getInstance() {
		return props;
	}

	/**
	 * Swaps in a new result handler for the given activity, reusing the callbackContext and
	 * webView stored by init.
	 */
	public void setActivity(Activity activity) {
		resultHandler = new ResultHandler(callbackContext, webView, activity);
	}
	public void setP2fCamLayout(CamLayout p2fCamLayout) {
		this.p2fCamLayout = p2fCamLayout;
	}
	
	public CordovaInterface getCordova() {
		return cordova;
	}
	public CordovaWebView getWebView() {
		return webView;
	}
	/**
	 * Static, so it returns the tag even before init.
	 */
	public static String getPluginTag() {
		return PLUGIN_TAG;
	}
	public CallbackContext getCallbackContext() {
		return callbackContext;
	}
	public int getQuality() {
		return quality;
	}
	public String getLanguage() {
		return language;
	}	
	public CamLayout getP2fCamLayout() {
		return this.p2fCamLayout;
	}
	
	public p2fCam getP2fCam() {
		return p2fCam;
	}
	
	public Permissions getPermissions() {
		return permissions;
	}
	
	public AdditionalCommands getAdditionalCommands() {
		return additionalCommands;
	}
	
	public boolean isDebug() {
		return this.isDebug;
	}

	public ResultHandler getResultHandler() {
		return resultHandler;
	}
}
