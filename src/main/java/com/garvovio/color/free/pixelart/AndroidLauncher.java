/*
 * Android entry activity that builds the platform services and passes them to the libGDX game.
 * onCreate sets up analytics, the image loader, the helper, picture opener, drive, storage, an ad
 * manager with two adapters, and billing, then calls initialize with MainClass. Activity and
 * permission results are routed by request code to the picture opener, drive sign-in, or the
 * update check. onDestroy tears down billing, helper, storage and ads, and onResume offers to
 * install an update that has finished downloading.
 */
package com.garvovio.color.free.pixelart;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.garvovio.color.free.pixelart.AdAdapters.Appo;
import com.garvovio.color.free.pixelart.AdAdapters.Unity;
import com.garvovio.color.free.pixelart.Interface.IabHelper;

import java.io.IOException;

public class AndroidLauncher extends AndroidApplication {
	/**
	 * Both flags follow the build's DEBUG value; AndroidIab reads log to decide whether to write
	 * its messages.
	 */
	public static boolean log = BuildConfig.DEBUG;
	public static boolean debug= BuildConfig.DEBUG;
	private StorageManager storage;
	public AndroidIab iab;

	public AndroidDrive drive;
	private PictureOpenerHelper opener;

	public AdManager adManager;
	public AndroidHelper helper;

	public FirebaseAnalytics mFirebaseAnalytics;

	private void log(String message){
		if(log) Log.d("GDX_ANDROID", message);
	}
	/**
	 * Dispatches on the request code; each case handles both success and failure for its own
	 * request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {

			case 10311: // image picker
				log("SELECT_IMAGE_CODE");
				if (resultCode == Activity.RESULT_OK) {
					if (data != null) {
						// The picked image's Uri is passed to the opener as a string.
						opener.loadPicture(data.getData() + "");
					}
				} else {
					// Any result other than OK, such as a cancelled picker, tells the opener that
					// loading failed.
					opener.setLoadFail();
                }
				break;
			case 10312: // zip import

				if (resultCode == Activity.RESULT_OK) {
					// Get the Uri of the selected file
					if (data != null) {
						Uri uri = data.getData();
						log("select Zip: uri=" + uri);
						// An IOException during the restore is only logged, and the opener is not
						// told that loading failed.
						try {
							opener.restoreBackup(uri);
						} catch (IOException e) {
							log(e.getMessage());
						}
					}
				} else {
					log("requestCode:" + requestCode + " resultCode:" + resultCode);
					opener.setLoadFail();
				}
				break;
			case AndroidDrive.SIGN_IN: // sign in
				AuthorizationResult authorizationResult = null;
				// On an ApiException the method returns early and drive is never notified.
				try {
					authorizationResult = Identity.getAuthorizationClient(this).getAuthorizationResultFromIntent(data);
				} catch (ApiException e) {
					return;
				}
				if(drive != null) {
					drive.handleSignInResult(authorizationResult, true);
					log("Sign In success");
				}
				break;
			case AndroidHelper.UPDATE_REQUEST: // app update

				// Only the failure path is handled here, with a toast.
				if (resultCode != RESULT_OK) {
					helper.toast("Update not done");
				}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	// Obtain the FirebaseAnalytics instance.
	mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
		ImageLoader.getInstance().init(config);
		helper = new AndroidHelper(this);
		opener = new PictureOpenerHelper(this);

		drive = new AndroidDrive(this);

		storage = new StorageManager(this);
		adManager = new AdManager(this, 20);//init ad manager
		adManager.addAdAdapter(new Unity(this, adManager,
				"YOUR_UNITY_GAME_ID","admobRewarded", "admobinterstitial"));

		adManager.addAdAdapter(new Appo(this, adManager, "YOUR_APPODEAL_APP_KEY"));
		adManager.init();
		// No consumable ids are passed, so every purchased item takes the acknowledge path in
		// AndroidIab.
		iab = new AndroidIab(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY"
				, IabHelper.sku_inApp, null, IabHelper.sku_sub);
		AndroidApplicationConfiguration gdxConfig = new AndroidApplicationConfiguration();
		gdxConfig.useAccelerometer = false;
		gdxConfig.useCompass = false;
		initialize(new MainClass(iab, adManager, helper, drive, opener, storage, false, debug), gdxConfig);
	}

	/**
	 * Billing is released first, then helper, storage and ads.
	 */
	@Override
			protected void onDestroy ()
			{
				log("Destroy app");
				super.onDestroy();
		iab.destroy();
		helper.destroy();
		storage.shutdown();
		adManager.destroy();
	}


	@Override
	public void onRequestPermissionsResult (int requestCode, @NonNull String[]permissions, @NonNull int[]grantResults){
			super.onRequestPermissionsResult (requestCode, permissions, grantResults);
			switch (requestCode) {
				// On denial this case does nothing, while the image case below reports the load as
				// failed.
				case 203: // zip import permission
					if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED){
						opener.startZipPicker();
					}
					break;
				case 201: // image picker permission
					if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED){
						opener.startImagePicker();
					}
					else{
						opener.setLoadFail();
					}
					break;
			}
		}

	@Override
	protected void onResume() {
		super.onResume();
		log("onResume()");
		// The update check runs only once onCreate has built the helper; an install status of
		// DOWNLOADED shows the install popup.
		if(helper!=null)
			helper.appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
				if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
					helper.showPopUp("DownloadUpdateComplete", "Install");
				}
			});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
