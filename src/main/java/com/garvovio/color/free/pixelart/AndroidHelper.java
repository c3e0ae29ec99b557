/*
 * Connects the game to Android services: a one-thread background queue, in-app updates from Google
 * Play, share, rate and email intents, GIF building from frame images, and analytics events. The
 * queue does not run any request until startService is called, and destroy stops it. Update checks
 * and popups both go through that queue, so popups appear only after startup has finished.
 */
package com.garvovio.color.free.pixelart;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.garvovio.color.free.pixelart.Interface.Helper;
import com.garvovio.color.free.pixelart.My.EventLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AndroidHelper implements Helper {

	/**
	 * Turns install progress into a percentage for the listener; when the download is done it
	 * sends -1 and shows the install popup.
	 */
	public  InstallStateUpdatedListener installStateUpdatedListener;
	public static final int UPDATE_REQUEST = 515;
	public HelperListener listener;
	private final ExecutorService service;
	private final AndroidLauncher launcher;
	private final Object lock = new Object();
	/**
	 * Set by startService under lock, so a call that comes before the gate task waits is not lost.
	 */
	private boolean started;

	public AppUpdateManager appUpdateManager;


	public AndroidHelper(AndroidLauncher launcher){
		this.launcher = launcher;

		// With one daemon thread, requests run one at a time in the order they were submitted, and
		// the thread does not keep the process alive.
		service = Executors.newFixedThreadPool(1, new ThreadFactoryBuilder().setDaemon(true).setNameFormat( "HelperService" ).build());
		// This first task blocks the only thread on lock. Every request queued through
		// executeRequest waits until startService has set started and called notify, or until
		// destroy interrupts the thread.
		service.submit(() -> {
			synchronized (lock){
				try {while (!started) lock.wait();}
				catch (InterruptedException e) {System.out.println("interrupted"); }
			}
		});

		appUpdateManager = AppUpdateManagerFactory.create(launcher);

		installStateUpdatedListener = installState -> {
			if (installState.installStatus() == InstallStatus.DOWNLOADING) {
				long bytesDownloaded = installState.bytesDownloaded();
				long totalBytesToDownload = installState.totalBytesToDownload();
				if(Objects.nonNull(listener)){
					if(totalBytesToDownload == 0) listener.setProgressBar(0);
					else
						listener.setProgressBar((int) ((bytesDownloaded*100)/totalBytesToDownload));
				}
			}

			// Update downloaded: ask the user to install it
			if (installState.installStatus() == InstallStatus.DOWNLOADED) {
				if(Objects.nonNull(listener)) listener.setProgressBar(-1);
				showPopUp("DownloadUpdateComplete", "Install");
			}
		};


		// Checks for an update when the helper is created; the popup is queued, so it only shows
		// once startService has opened the queue.
		appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
			log("appUpdateInfo: " + appUpdateInfo.updateAvailability() + " " + appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE));

			if(appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE)
				showPopUp("UpdateAvailable", "Update");
		});
	}

	private void log(String s){
		if(AndroidLauncher.log) Log.d("GDX_HELPER",s);
	}

	/**
	 * Opens the store page directly in the Play Store app when an activity from that package can
	 * handle the market link. Otherwise it opens the web link from resources.
	 */
	public static void openAppRating(Context context) {
		String appId = context.getPackageName();
		Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
		boolean marketFound = false;

		// find all applications able to handle our rateIntent
		final List<ResolveInfo> otherApps;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) otherApps = context.getPackageManager().queryIntentActivities(rateIntent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY));
		else otherApps = context.getPackageManager().queryIntentActivities(rateIntent, 0);
		for (ResolveInfo otherApp: otherApps) {
			// look for Google Play application
			if (otherApp.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {

				ActivityInfo otherAppActivity = otherApp.activityInfo;
				ComponentName componentName = new ComponentName(
						otherAppActivity.applicationInfo.packageName,
						otherAppActivity.name
				);
				// make sure it does NOT open in the stack of your activity
				rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// task reparenting if needed
				rateIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				// if the Google Play was already open in a search result
				//  this make sure it still go to the app page you requested
				rateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// this make sure only the Google Play app is allowed to
				// intercept the intent
				rateIntent.setComponent(componentName);
				context.startActivity(rateIntent);
				marketFound = true;
				break;

			}
		}

		// if GP not present on device, open web browser
		if (!marketFound) Gdx.net.openURI(context.getResources().getString(R.string.linkGame));
	}

	@Override
	public void createAndShareGif(String inputDirectory, String outputFile) {
		log("createAndShareGif: path="+inputDirectory +" path2="+ Gdx.files.getLocalStoragePath() + inputDirectory+
				" gifPath="+outputFile+" outPutFile="+outputFile);

		Array<Bitmap> bitmaps = new Array<>();

		File[] files = new File(Gdx.files.getLocalStoragePath() + inputDirectory).listFiles();
		if(Objects.isNull(files)){
			return;
		}
		// listFiles gives no order: the frames go back into their recorded order, frame2 before frame10.
		Arrays.sort(files, (a, b) -> a.getName().length() != b.getName().length()
				? a.getName().length() - b.getName().length() : a.getName().compareTo(b.getName()));

		log("files.size=" + files.length);
		for (File file : files) {
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			bitmaps.add(bitmap);
		}
		log("bitmaps.size="+bitmaps.size);

		AnimatedGIFWriter writer = new AnimatedGIFWriter(true);

		try {
			OutputStream o;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				o = Files.newOutputStream(Paths.get(outputFile));
			else o  = new FileOutputStream(outputFile);
			writer.prepareForWrite(o, -1, -1);

			for (Bitmap b : bitmaps) {
				writer.writeFrame(o, b);
			}

			writer.finishWrite(o);
			log("file.exist"+new File(outputFile).exists()+" totalSpace"+new File(outputFile).getTotalSpace());

			share(outputFile, "image/gif", "Share Gif");

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Interrupts the gate task, and because isShutdown is then true, executeRequest ignores any
	 * later requests.
	 */
	public void destroy(){
		service.shutdownNow();
	}

	@Override
	public void downloadUpdate() {
		appUpdateManager.registerListener(installStateUpdatedListener);

		appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
			if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
				log("Start Update flow for result");
				try {
					appUpdateManager.startUpdateFlowForResult(appUpdateInfo, launcher, AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build(), UPDATE_REQUEST);
				} catch (IntentSender.SendIntentException e) {
					log("Failed start download update: "+e.getMessage());
				}
			}
		});
	}

	/**
	 * Requests submitted after destroy are silently ignored; those submitted before startService
	 * wait behind the gate task.
	 */
	public void executeRequest(Runnable runnable){
		if(!service.isShutdown()) service.submit(runnable);
	}

	@Override
	public String getGameName() {
		return launcher.getResources().getString(R.string.app_name);
	}

	@Override
	public String getVersion() {
		return "3.03";
	}

	@Override
	public void installUpdate() {
		appUpdateManager.completeUpdate();
		appUpdateManager.unregisterListener(installStateUpdatedListener);
	}

	@Override
	public void logEvent(String event, Array<EventLog> eventLogs) {
		Bundle bundle = new Bundle();
		// Each EventLog becomes one string parameter; a repeated parameter name keeps only the
		// last value.
		for(int i = 0; i < eventLogs.size; i++) bundle.putString(eventLogs.get(i).parameter, eventLogs.get(i).stringValue);
		log(event+" "+bundle);
		launcher.mFirebaseAnalytics.logEvent(event, bundle);
	}

	@Override
	public void moreGames() {
		Gdx.net.openURI(launcher.getResources().getString(R.string.linkDeveloper));
	}

	@Override
	public void rateGame() {
		try{
			// Any exception, such as a failed activity start, falls back to the web link.
			openAppRating(launcher);
		}catch (Exception ee){
			Gdx.net.openURI(launcher.getResources().getString(R.string.linkGame));
		}
	}

	@Override
	public void setListener(HelperListener helperListener) {this.listener = helperListener;}

	@Override
	public void share(String pathFile, String type, String title) {
		Array<EventLog> eventLogs = new Array<>();
		eventLogs.add(new EventLog("type", type));
		eventLogs.add(new EventLog("program", String.valueOf(5)));
		logEvent("SHARE_PICTURE", eventLogs);

		Intent intent = new Intent();
		Uri imageUri;
		try {
			imageUri = FileProvider.getUriForFile(
				launcher,
				"com.garvovio.color.free.pixelart.provider",
				new File(pathFile));
		} catch (Exception e) {
			log("Share error: " + e);
			return;
		}

		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.garvovio.color.free.pixelart");
		intent.putExtra(Intent.EXTRA_STREAM, imageUri);
		intent.setType(type);

		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		launcher.startActivity(Intent.createChooser(intent, title));
	}

	public void showPopUp(String textPopUp, String type){
		// Queued like other requests, so it waits for startService; a missing listener is caught
		// and logged.
		executeRequest(()->{
			log("showPopUp:"+textPopUp + " command="+type);
			try{
				listener.showPopUp(textPopUp, type);
			} catch (NullPointerException e){
				log(e.getMessage());
			}
		});
	}

	@Override
	public void startService(){
		synchronized (lock) {
			started = true;
			lock.notify();
		}
	}

	@Override
	public void toast(String text) {
		// Toasts are posted to the UI thread because callers such as the Drive restore run on the
		// background thread.
		launcher.runOnUiThread(() -> {
			Toast t = Toast.makeText(launcher, text, Toast.LENGTH_SHORT);
			t.setGravity(Gravity.BOTTOM, 0, 40);
			t.show();
		});
	}

	@Override
	public void writeUs() {
		// Targets the Gmail package and puts the game name and version in the subject, for example
		// "<name> (v.3.03)"; if no app can handle it, a short toast is shown instead.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setPackage("com.google.android.gm");
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{launcher.getResources().getString(R.string.email)});
		intent.putExtra(Intent.EXTRA_SUBJECT, getGameName() + " (v."+getVersion()+")");
		try {
			launcher.startActivity(Intent.createChooser(intent, "Choose app to send email"));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(launcher, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

}
