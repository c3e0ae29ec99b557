/*
 * Downloads pictures, new packs and canvases from Firebase Storage under a "debug/" or "release/"
 * root chosen by AndroidLauncher.debug, and reports each result to a StorageListener. Picture
 * requests made before sign-in wait in pendingPictures. When anonymous sign-in succeeds, the pack
 * and canvas listings are refreshed and the waiting pictures are queued. Picture fetches and their
 * delivery run on a single daemon thread, while pack and canvas callbacks come back on Task
 * listeners. setListener must come before any result arrives, because most handlers call the
 * listener without a null check.
 */
package com.garvovio.color.free.pixelart;

import android.util.Log;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.ListResult;
import com.google.firebase.storage.StorageReference;
import com.garvovio.color.free.pixelart.Interface.StorageHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

class StorageManager implements StorageHelper {

	private final FirebaseAuth auth;
	private final FirebaseStorage storage;
	/**
	 * One thread, so queued picture requests start, and their deliveries run, one at a time in
	 * submission order.
	 */
	public final ExecutorService executor;
	/**
	 * Holds the pack numbers parsed from the packs-new listing, and is rebuilt on each listing.
	 */
	private final IntArray availablePacks=new IntArray();
	private final Array<String> availableCanvases=new Array<>();
	/**
	 * Keyed by pack, so it holds one waiting picture per pack. A later request for the same pack
	 * replaces the earlier one.
	 */
	private final Map<Integer,Integer> pendingPictures= new HashMap<>();
	private StorageListener listener;
	/**
	 * Volatile so a second signInAnonymously call sees a sign-in already in flight and returns.
	 */
	private volatile boolean signingIn;
	private final AndroidLauncher launcher;

	StorageManager (AndroidLauncher launcher) {
		this.launcher=launcher;

		executor= Executors.newFixedThreadPool(1, new ThreadFactoryBuilder()
			.setDaemon(true)
			.setNameFormat("StorageService")
			.build());

		auth = FirebaseAuth.getInstance();
		storage = FirebaseStorage.getInstance();



	}

	/**
	 * Runs on the executor thread, but getBytes is asynchronous, so the thread only starts the
	 * request and moves on.
	 */
	private void fetchPicture(int pack,int picture) {
		// Example: pack 3, picture 7 gives "release/pictures/3.7" ("debug/pictures/3.7" in debug).
		String pathD = "debug/pictures/" + pack + "." + picture;
		String pathR = "release/pictures/" + pack + "." + picture;
		String path = (AndroidLauncher.debug? pathD: pathR);
		log("---start download picture: picture=" + pack + "." + picture
				+" thread:"+Thread.currentThread().getName() + "\npath0=" + path);

		StorageReference pathReference = storage.getReference().child(path);
		// getBytes fails rather than buffering a file larger than 10 MB.
		final long TEN_MEGABYTE = 1024 * 1024 * 10;
		pathReference.getBytes(TEN_MEGABYTE)
				.addOnSuccessListener(bytes -> onPictureDownloaded(pack, picture, bytes))
				.addOnFailureListener(e -> onPictureDownloadFailed(pack, picture, e));
	}

	private void log(String s) {
		if (AndroidLauncher.log) Log.d("GDX_STORAGE", s);
	}

	private void queueDownload(int packId, int pictureId) {
		log("downloadPicture:"+packId+"."+pictureId);
		// Checked so that no task is submitted after shutdown, which would throw
		// RejectedExecutionException.
		if (!executor.isShutdown()) executor.submit(() -> fetchPicture(packId, pictureId));
	}


	/**
	 * Uses the listing's prefixes, that is the sub-folders, so each canvas is one folder name and
	 * the files directly under canvas are ignored.
	 */
	private void handleCanvasList(ListResult listResult) {
		log("listResult packCanvas amount=" + listResult.getItems().size()+" listPrefix="+listResult.getPrefixes().size());
		for (StorageReference item : listResult.getPrefixes()) {
			log("Canvas: name=" + item.getName() + " path=" + item.getPath());
			availableCanvases.add(item.getName());
		}
		listener.setAvailableCanvases(availableCanvases);
	}

	private static void ignoreCanvasListError(Exception e){
	}

	private void handlePackList(ListResult listResult) {
		log("listResult packNews amount=" + listResult.getItems().size());

		// Cleared first so a repeated listing does not duplicate pack numbers.
		availablePacks.clear();

		for (StorageReference item : listResult.getItems()) {
			char[]arr=item.getName().toCharArray();
			StringBuilder name= new StringBuilder();
			// Drops the last five characters, for example "12.pack" becomes "12". A name of five
			// characters or fewer leaves an empty string, which fails to parse and is logged and
			// skipped.
			for (int i = 0; i < arr.length-5; i++) {
				name.append(arr[i]);
			}
			log("Pack new: item.getName=" + item.getName() + " name=" + name);
			try {
				availablePacks.add(Integer.parseInt(String.valueOf(name)));
			} catch (Exception e) {
				log("New Pack exception name:" + name);
			}
		}
		listener.setAvailablePacks(availablePacks);
	}

	private static void ignorePackListError(Exception e){
	}

	/**
	 * Each file in the canvas folder is fetched on its own with a 10 MB limit, and done counts the
	 * files that have been saved or have failed, in whatever order they finish.
	 */
	private void downloadCanvasFiles(String canvasName, ListResult listResult) {
		// Shared by all the callbacks for this folder. Whichever callback brings it to the item
		// count reports the canvas once; for example, with three files the third callback to
		// finish calls addCanvas. An empty folder never calls addCanvas.
		final AtomicInteger done = new AtomicInteger();
		for (int i = 0; i < listResult.getItems().size(); i++) {

			StorageReference reference = listResult.getItems().get(i);

			final long TEN_MEGABYTE = 1024 * 1024 * 10;
			reference.getBytes(TEN_MEGABYTE)
					.addOnSuccessListener(bytes -> saveCanvasFile(reference, canvasName, done, listResult, bytes))
					.addOnFailureListener(e -> onCanvasFileFailed(canvasName, done, listResult));
		}
	}

	/*******************************************************************************
	 ******                           Handlers                                 ******
	 ******************************************************************************/

	private void saveCanvasFile(StorageReference reference, String canvasName, AtomicInteger done, ListResult listResult, byte[] bytes) {
		log("download file: " + reference.getName());
		// Each file is written under a folder named after the canvas, replacing any earlier copy.
		FileHandle file = Gdx.files.local("pictures\\canvas\\" + canvasName + '\\' + reference.getName());
		file.writeBytes(bytes, false); // Use true to append to the file instead
		// If the last file to finish, then download complete

		if (done.incrementAndGet() == listResult.getItems().size()) {
			if (listener != null) listener.addCanvas(canvasName);
		}
	}

	/**
	 * A failed file still counts towards the end of the download, so the queue moves on. The
	 * Canvas screen leaves out a canvas whose folder lacks files.
	 */
	private void onCanvasFileFailed(String canvasName, AtomicInteger done, ListResult listResult) {
		if (done.incrementAndGet() == listResult.getItems().size()) {
			if (listener != null) listener.addCanvas(canvasName);
		}
	}

	private void onPackDownloaded(int pack,byte[] bytes) {
		// Runs on the Task callback thread, not on the executor.
		listener.addPackNew(bytes, pack);
		log("Complete download new pack:"+pack+".pack size="+bytes.length);
	}


	private void onPackDownloadFailed(int pack,Exception e) {
		log( "Error download new file" + pack + ".pack "+e.getMessage());
		// A null array tells the listener that this pack's download ended without data.
		listener.addPackNew(null, pack);
	}

	private void onSignInComplete(Task<AuthResult> task){
		if (task.isSuccessful()) {
			// Sign in succeeded: check for new content and download the queued pictures
			log("FireBase  anonymously singIn successful. Start Check New Packs and download pictureArray: size="+pendingPictures.size());
			signingIn=false;
			// The listings wait for sign-in so that they run with an authenticated user.
			checkNewPacks();
			checkNewCanvas();
			if (!pendingPictures.isEmpty()){
				for (Map.Entry<Integer, Integer> entry : pendingPictures.entrySet()) {
					queueDownload(entry.getKey(), entry.getValue());
				}
				// Cleared after queueing so the same pictures are not queued again on a later
				// sign-in.
				pendingPictures.clear();
			}
		} else {
			// If sign in fails, log the failure.
			log("FireBase anonymously singIn failure:" + task.getException());
			// Cleared on failure too, so a later signInAnonymously call can try again.
			signingIn=false;
		}
	}

	private void deliverPicture(byte[] bytes, int pack,int picture) {
		listener.addPicture(bytes, pack, picture);
	}

	private void onPictureDownloaded(int pack,int picture,byte[] bytes) {
		// Delivery is moved back onto the executor thread, so listener.addPicture always runs
		// there and not on the Task callback thread.
		if (!executor.isShutdown()) executor.submit(() -> deliverPicture(bytes, pack, picture));
		log("Complete download picture:"+pack+"."+picture+" thread:"+Thread.currentThread().getName());

	}

	/**
	 * A failed picture is only logged, and the listener gets no callback for it.
	 */
	private void onPictureDownloadFailed(int pack,int picture,Exception e) {
		log( "---------Error download file: " + pack+"."+picture+" "+e.getMessage());
	}


	/*******************************************************************************
	 ******                           OverRides                                ******
	 ******************************************************************************/

	@Override
	public void checkNewCanvas(){
		String pathD = "debug/";
		String pathR = "release/";
		// Lists debug/canvas or release/canvas, and a failure is passed to a no-op handler.
		String path =(AndroidLauncher.debug? pathD: pathR)+"canvas";

		log("CheckNewCanvas: "+path);

		StorageReference storageRef = storage.getReference();
		storageRef.child(path).listAll()
				.addOnSuccessListener(this::handleCanvasList)
				.addOnFailureListener(StorageManager::ignoreCanvasListError);
	}

	@Override
	public void checkNewPacks(){
		String pathD = "debug/";
		String pathR = "release/";
		// Lists debug/packs-new or release/packs-new, and its items are expected to be named like
		// "12.pack".
		String path =(AndroidLauncher.debug? pathD: pathR)+"packs-new";

		log("CheckNewPacks: "+path);

		StorageReference storageRef = storage.getReference();
		storageRef.child(path).listAll()
				.addOnSuccessListener(this::handlePackList)
				.addOnFailureListener(StorageManager::ignorePackListError);
	}

	@Override
	public void downloadCanvas(String canvasName){
		String pathD = "debug/canvas/"+canvasName;
		String pathR = "release/canvas/"+canvasName;
		String path =(AndroidLauncher.debug? pathD: pathR);

		log("DownloadCanvas: "+canvasName+" path="+path);

		StorageReference pathReference = storage.getReference().child(path);
		// Only success is handled, so a failed listing reports nothing to the listener.
		Task<ListResult> listPromise = pathReference.listAll();
		listPromise.addOnSuccessListener(listResult -> downloadCanvasFiles(canvasName, listResult));
	}

	@Override
	public void downloadPackNew(int pack){
		String pathD = "debug";
		String pathR = "release";
		String path =(AndroidLauncher.debug? pathD: pathR)+"/packs-new/"+pack+".pack";

		log("Download pack Reference: "+path);

		StorageReference storageReference = storage.getReference().child(path);

		// Packs may be up to 100 MB, ten times the limit used for pictures and canvas files.
		final long HUNDRED_MEGABYTE = 1024 * 1024 * 100;
		storageReference.getBytes(HUNDRED_MEGABYTE)
				.addOnSuccessListener(bytes -> onPackDownloaded(pack, bytes))
				.addOnFailureListener(e -> onPackDownloadFailed(pack, e));
	}

	@Override
	public void downloadPicture(int pack,int picture){
		log("downloadPicture="+pack+"."+picture);

		// Before sign-in the request is parked, and onSignInComplete queues it later.
		if (isFireBaseSignedIn()) {
			queueDownload(pack, picture);
		} else {
			 pendingPictures.put(pack,picture);
			 log("fireBase not Sign: add to map");
		}
	}

	@Override
	public boolean isFireBaseSignedIn(){
		return auth.getCurrentUser() != null;
	}

	public void shutdown(){
		// Interrupts the running task and drops queued ones; queueDownload and onPictureDownloaded
		// then stop submitting.
		executor.shutdownNow();
	}

	@Override
	public void setListener(StorageListener listener) {
		this.listener = listener;
	}

	@Override
	public void signInAnonymously() {
		log("signInAnonymously");
		// The in-flight guard and the signed-in check stop a second request while one is pending
		// or already done.
		if (signingIn) return;
		if (isFireBaseSignedIn()) {
			log("FireBase  anonymously already signIn");
			return;
		}
		signingIn=true;
		// The listener is tied to the launcher activity, so it is removed if that activity stops
		// before the task completes.
		auth.signInAnonymously().addOnCompleteListener(launcher, this::onSignInComplete);
	}
}
