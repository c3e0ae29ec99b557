/*
 * Backs up and restores the player's drawing files in the hidden Drive app-data folder, using an
 * access token from Google Identity authorization. Sign-in builds the drive client; isSignedIn
 * only checks that it exists, and signOut drops it. saveBackUp uploads local files as "a<id>.txt"
 * and sets the starred flag for finished works. downloadBackUp lists that folder and sends starred
 * files to dataFinish and the others to dataDraw. Both run on the helper's single background
 * thread and report progress through the listener, so setListener must be called before either is
 * used.
 */
package com.garvovio.color.free.pixelart;

import android.app.PendingIntent;
import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.auth.Credentials;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.GoogleCredentials;
import com.garvovio.color.free.pixelart.Interface.DriveHelper;
import com.garvovio.color.free.pixelart.My.Triple;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class AndroidDrive implements DriveHelper {

	/**
	 * Request code passed to startIntentSenderForResult when the consent screen is launched, so
	 * the activity result can be matched to this sign-in.
	 */
	static final int SIGN_IN = 101;
	private final AndroidLauncher launcher;
	private Drive drive;
	/**
	 * Receives progress text and sign-in UI updates; the backup methods and signOut call it
	 * without a null check.
	 */
	private GoogleDriveListener listener;

	AndroidDrive(AndroidLauncher launcher){
		this.launcher = launcher;
		// Tries a silent sign-in at startup when the stored flag is 1, which is also the default
		// when no value is stored; signOut stores -1, which stops this.
		if(launcher.getPreferences(Context.MODE_PRIVATE).getInt("DriveSignIn", 1) == 1) signIn(true);
	}

	/**
	 * Must only run after sign-in, because drive is used directly. The path is appended to the
	 * local storage root as given. Returns false if the file could not be copied whole; nothing of
	 * it is kept then, as a restore skips files that exist.
	 */
	private boolean downloadFile(String fileId, String path){
		log("Start download file:"+ fileId + " path="+path);
		InputStream inputStream = null;
		OutputStream outputStream = null;
		// The path is joined to the storage root as a plain string, with no separator added.
		File file = new File(Gdx.files.getLocalStoragePath() + path);
		boolean copied = true;
		try {
			inputStream = drive.files().get(fileId).executeMediaAsInputStream();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				outputStream = Files.newOutputStream(file.toPath());
			else outputStream = new FileOutputStream(file);

			int len;
			byte[] buffer = new byte[8192];
			while ((len = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, len);
			}
		} catch (IOException e) {
			log("Exception download picture: fileId="+fileId+" path="+path+" \n"+  e.getMessage());
			copied = false;
		}
		try {
			if(inputStream != null) inputStream.close();
			if(outputStream != null) outputStream.close();
		} catch (IOException ignored) {
		}
		// A partial copy is removed, so the next restore sees the file as missing and fetches it
		// again.
		if(!copied) file.delete();
		return copied;
	}
	/**
	 * Returns null only when not signed in; a listing error returns whatever pages were already
	 * read, which may be none. The starred field is requested because downloadBackUp uses it to
	 * choose the target folder.
	 */
	private List<com.google.api.services.drive.model.File> getDriveFiles(){
		log("getDriveFiles");
		if(!isSignedIn()) return null;
		List<com.google.api.services.drive.model.File> driveFile = new ArrayList<>();
		try {
			Drive.Files.List files =  drive.files().list()
					.setSpaces("appDataFolder")
					.setFields("nextPageToken, files(id, name,starred)");

			if (Objects.nonNull(files)) {
				do {
					try {
						FileList fileList = files.execute();
						driveFile.addAll(fileList.getFiles());
						files.setPageToken(fileList.getNextPageToken());
					} catch (IOException e) {
						log("Error.2: " + e.getMessage());
						// Clearing the token ends the loop, so a failed page stops paging instead
						// of retrying forever.
						files.setPageToken(null);
					}
				} while (files.getPageToken() != null && !files.getPageToken().isEmpty());
			}
		} catch (IOException e) {
			log("Error downloads, driveFile exception e=" + e.getMessage());
		} catch (IllegalStateException e) {
			log("IllegalStateException occurred: " + e.getMessage());
		}
		return driveFile;
	}

	private void log(String s){
		if(AndroidLauncher.log) Log.d("GDX_DRIVE",s);
	}

	@Override
	public void clearDrive() {
		log("сlearDrive()");
		try {
			Drive.Files.List files =  drive.files().list()
					.setSpaces("appDataFolder")
					.setFields("nextPageToken, files(id, name)");

			if (files != null) {
				// Each pass lists from the start again, as the files listed before are deleted.
				FileList fileList;
				do {
					fileList = files.execute();

					for(com.google.api.services.drive.model.File file : fileList.getFiles()){
						drive.files().delete(file.getId()).execute();
					}
				} while (fileList.getNextPageToken() != null && !fileList.getNextPageToken().isEmpty());
			}
		} catch (IOException e) {
			log("Error Clear Drive: " + e.getMessage());
		}

	}

	@Override
	public void downloadBackUp() {
		log("Start downloadBackUp");

		if(!Gdx.files.local("pictures/dataDraw/").exists()) Gdx.files.local("pictures/dataDraw/").mkdirs();
		if(!Gdx.files.local("pictures/dataFinish/").exists()) Gdx.files.local("pictures/dataFinish/").mkdirs();

		launcher.helper.executeRequest(()->{
			List<com.google.api.services.drive.model.File> driveFile = getDriveFiles();

			if(driveFile == null){
				listener.setTextDownloadBackUp("ErrorBackUp", true, false);
				return;
			}

			int countFile = 0;
			boolean failed = false;
			for(com.google.api.services.drive.model.File file : driveFile){
				// Drops the first character of the Drive name; for example "a12.txt", as
				// saveBackUp names it, becomes "12.txt".
				String name = file.getName().substring(1);
				log("download file.name="+name);

				// The count is shown before each file, so with 3 files the texts are "0/3", "1/3"
				// and "2/3"; the final message replaces them.
				listener.setTextDownloadBackUp((countFile) + "/" + driveFile.size(), false, false);

				// A starred file goes to dataFinish and any other to dataDraw; files already
				// present locally are skipped and count as successes.
				if(file.getStarred()){
					if(!Gdx.files.local("pictures/dataFinish/" + name).exists())
						failed |= !downloadFile(file.getId(), "pictures/dataFinish/" + name);
				}
				else{
					if(!Gdx.files.local("/pictures/dataDraw/" + name).exists())
						failed |= !downloadFile(file.getId(),  "/pictures/dataDraw/" + name);
				}

				countFile++;
			}
			if(driveFile.isEmpty()){
				listener.setTextDownloadBackUp("NoWorkCloud", true, false);
			}else if(failed){
				// The works that did arrive are shown after the restart.
				listener.setTextDownloadBackUp("ErrorBackUp", true, true);
			}else{
				listener.setTextDownloadBackUp("Complete", true, true);
				launcher.helper.toast("Downloading your works completed");
			}
		});
	}
	/**
	 * Wraps the access token in credentials with no expiry time and builds the Drive client, which
	 * makes isSignedIn true. The root URL can be replaced through the "drive.root" system
	 * property. The signInNow flag is only logged.
	 */
	public void handleSignInResult(AuthorizationResult authorizationResult, boolean signInNow) {
		log("handleSignInResult() firstConnection="+signInNow);
		Credentials mAuthCredentials = GoogleCredentials.create(new AccessToken(authorizationResult.getAccessToken(), null));

		HttpTransport httpTransport = new NetHttpTransport();
		JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
		drive = new Drive.Builder(httpTransport, jsonFactory, new HttpCredentialsAdapter(mAuthCredentials))
				.setRootUrl(System.getProperty("drive.root", Drive.DEFAULT_ROOT_URL))
				.setApplicationName(launcher.getResources().getString(R.string.app_name))
				.build();

		if (Objects.nonNull(listener)) listener.updateUiSignIn();
	}

	@Override
	public boolean isSignedIn() {
		return Objects.nonNull(drive);
	}

	@Override
	public void saveBackUp(Array<Triple<Integer, String, Boolean>> names) {
		log("Start saveBackUp");
		launcher.helper.executeRequest(()->{
			List<com.google.api.services.drive.model.File> driveFile = getDriveFiles();
			boolean failed = false;

			for(int i = 0; i< names.size; i++){
				log("save picture="+names.get(i).toString());
				listener.setTextSaveBackUp((i)+"/"+names.size, false);

				boolean needAdd = true;
				if(Objects.nonNull(driveFile)){
					for(com.google.api.services.drive.model.File file:driveFile){
						// File already in Drive
						if(file.getName().equals("a"+names.get(i).getFirst()+".txt")){

							// File needs to update
							com.google.api.services.drive.model.File updatedFile = new com.google.api.services.drive.model.File()
								.setStarred(names.get(i).getThird())
								.setName("a"+names.get(i).getFirst()+".txt");
							try {
								drive.files()
										.update(file.getId(), updatedFile, new FileContent("text/*", new File(Gdx.files.getLocalStoragePath()+names.get(i).getSecond()+names.get(i).getFirst()+".txt")))
										.execute();
							} catch (IOException e) {
								log("Error saveDataDraw");
								// A failed entry does not stop the loop; the remaining names are
								// still uploaded, and the final message reports the error.
								failed = true;
							}
							log("Update File:" + "a"+ names.get(i).getFirst() + ".txt finish:" + names.get(i).getThird());

							needAdd = false;
							break;
						}
					}
				}
				if(needAdd)
				// This file not in Drive, add file
				try {
					com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File()
							.setStarred( names.get(i).getThird())
							.setName("a"+names.get(i).getFirst()+".txt")
							.setParents(Collections.singletonList("appDataFolder"));

					com.google.api.services.drive.model.File  createdFile = drive.files()
							.create(file, new FileContent("text/*", new File(Gdx.files.getLocalStoragePath()+names.get(i).getSecond()+names.get(i).getFirst()+".txt")))
							.execute();
					log("Create File:"+ createdFile.getName()+" starred:"+createdFile.getStarred());
				} catch (IOException e) {
					log("saveDataDraw(add)");
					failed = true;
				}
			}

			// On success the last text is the full count, for example "5/5".
			listener.setTextSaveBackUp(failed ? "ErrorBackUp" : names.size+"/"+names.size, true);
		});
	}

	@Override
	public void setListener(GoogleDriveListener googleDriveListener) {
		listener = googleDriveListener;
	}

	@Override
	public void signIn(boolean isSilent) {
		log("signIn()");

		List<Scope> requestedScopes = Collections.singletonList(new Scope("https://www.googleapis.com/auth/drive.appdata"));
		AuthorizationRequest authorizationRequest = AuthorizationRequest.builder().setRequestedScopes(requestedScopes).build();
		Identity.getAuthorizationClient(launcher)
				.authorize(authorizationRequest)
				.addOnSuccessListener(authorizationResult -> {
					log("authorizationResult.getGrantedScopes()="+authorizationResult.getGrantedScopes()+
							" authorizationResult.getAccessToken()="+(authorizationResult.getAccessToken() != null ? "<hidden>" : null)+
							" authorizationResult.hasResolution()="+authorizationResult.hasResolution());

					if (authorizationResult.hasResolution()) {
						// Access needs to be granted by the user
						log("authorizationResult.hasResolution()=true Access needs to be granted by the user. Silent="+isSilent);
						if(isSilent) return;

						PendingIntent pendingIntent = authorizationResult.getPendingIntent();
						try {

							if (Objects.nonNull(pendingIntent)){
								ActivityCompat.startIntentSenderForResult(
										launcher,
										pendingIntent.getIntentSender(),
										SIGN_IN,
										null,
										0,
										0,
										0,
										null);
							}


						} catch (IntentSender.SendIntentException e) {
							log("Couldn't start Authorization UI: " + e.getLocalizedMessage());
						}
					} else {
						log("authorizationResult.hasResolution()=false Access already granted, continue with user action");
						// Consent was already given, so the token in this result is used straight
						// away.
						handleSignInResult(authorizationResult, false);
					}
				})
				.addOnFailureListener(e -> log("Failed to authorize"+e.getMessage()));
	}

	@Override
	public void signOut() {
		SharedPreferences.Editor preferences =  launcher.getPreferences(
				Context.MODE_PRIVATE).edit();
		preferences.putInt("DriveSignIn", -1);
		preferences.apply();
		drive = null;
		listener.updateUiSignIn();
	}
}
