/*
 * Loads a picked image into a libGDX texture, opens the system pickers for images and zip files,
 * and backs up or restores the saved drawing folders. openGalleryPicker clears the load flags and
 * then either asks for storage permission or starts the image picker. loadPicture hands the actual
 * GL upload to the render thread through postRunnable. The caller polls isLoadFinish and then
 * isLoadFail to learn the outcome. zipMyWork packs up to five folders under local pictures/ with
 * addToZip, and restoreBackup unpacks such a zip back into pictures/.
 */
package com.garvovio.color.free.pixelart;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garvovio.color.free.pixelart.Interface.OpenerHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static android.os.Build.VERSION.SDK_INT;

class PictureOpenerHelper implements OpenerHelper {

    /**
     * The activity checks and requests permissions, starts the pickers, supplies the content
     * resolver for restores, and reaches the helper used for toasts, popups and sharing.
     */
    private final AndroidLauncher activity;
    /**
     * Written by loadTexture on the render thread and read through getTexture.
     */
    private Texture texture;
    /**
     * The two flags are reset only by openGalleryPicker, and setLoadFail can also set loadFail
     * from outside.
     */
    private boolean loadFail=false;
     private boolean loadFinish=false;

    PictureOpenerHelper(AndroidLauncher activity){
        this.activity=activity;
    }

    /**
     * Both paths are made canonical, which resolves ".." and symbolic links, so an entry name such
     * as "../x" is compared by where it really lands.
     */
    private void validateZipPath(final File file, final String zipDirectoryPath) throws Exception
    {
        final String zipDirectoryCanonicalPath = new File(zipDirectoryPath).getCanonicalPath();
        final String destinationCanonicalPath   = file.getCanonicalPath();

        // We expect that target file is contained within the target zip directory.
        final String zipDirectoryPrefix = zipDirectoryCanonicalPath.endsWith(File.separator)
                ? zipDirectoryCanonicalPath
                : zipDirectoryCanonicalPath + File.separator;
        // With the directory at /data/app/files/pictures, the destination
        // /data/app/files/pictures/dataDraw/a passes because it starts with the directory plus the
        // separator. The destination /data/app/files/picturesX fails because the separator is
        // appended before the prefix test.
        if (!destinationCanonicalPath.equals(zipDirectoryCanonicalPath)
                && !destinationCanonicalPath.startsWith(zipDirectoryPrefix))
        {
            throw new Exception("Found Zip Path Traversal Vulnerability with");
        }
    }

    /**
     * Runs on the render thread, since it calls GLES20 and creates a Texture. Any exception,
     * including a null bitmap from loadImageSync, sets loadFail.
     */
    private void loadTexture(String texturePathUri) {
        try {
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(texturePathUri);
            // An empty RGBA8888 texture of the bitmap's size is created first, so that texImage2D
            // can fill its GL handle directly from the Android bitmap.
            texture = new Texture(bitmap.getWidth(), bitmap.getHeight(), Pixmap.Format.RGBA8888);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTextureObjectHandle());
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            // Unbinding leaves GL_TEXTURE_2D at 0, so later GL calls do not act on this texture by
            // accident.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            // texImage2D has already copied the pixels to GL, so the bitmap's memory can be freed
            // here.
            bitmap.recycle();
        } catch (Exception e) {
            loadFail = true;
            log("handlePicture: loadFail=true e=" + e.getMessage());
        }
        // Set on both success and failure, so a poller waiting on isLoadFinish always stops
        // waiting.
        loadFinish=true;
    }


    private void log(String s) {
        if (AndroidLauncher.log) Log.d("GDX_OPENER", s);
    }

    /**
     * Adds a directory as an entry whose name ends in "/" and then recurses into its children. A
     * file is streamed into one entry. Hidden files and hidden folders are skipped entirely.
     */
    private static void addToZip(final File fileToZip, final String fileName,
                                 final ZipOutputStream zipOutputStream) throws IOException {
        if (fileToZip.isHidden()){
            return;
        }

        if (fileToZip.isDirectory()) {
            if (fileName.endsWith("/")) {
                zipOutputStream.putNextEntry(new ZipEntry(fileName));
            }
            else {
                zipOutputStream.putNextEntry(new ZipEntry(fileName + "/"));
            }

            zipOutputStream.closeEntry();

            File[] children = fileToZip.listFiles();

            // listFiles returns null when the folder cannot be read, and then only the folder
            // entry is written.
            if (children != null) {
                for (File childFile : children) {
                    // For example, folder dataDraw holding a.png yields the entry "dataDraw/" and
                    // then "dataDraw/a.png".
                    addToZip(childFile, fileName + "/" + childFile.getName(), zipOutputStream);
                }
            }

            return;
        }

        final FileInputStream fileInputStream   = new FileInputStream(fileToZip);
        final ZipEntry        zipEntry          = new ZipEntry(fileName);
        zipOutputStream.putNextEntry(zipEntry);
        final byte[]          bytes             = new byte[1024];
        int                   length;

        // read returns -1 at end of file, and a read of 0 bytes writes nothing.
        while ((length = fileInputStream.read(bytes)) >= 0)
        {
            zipOutputStream.write(bytes, 0, length);
        }

        fileInputStream.close();
    }

    /**
     * The old texture is disposed before the new load is queued, because the new Texture replaces
     * the field only once the runnable runs.
     */
    void loadPicture(String uriPath){
        log("handlePicture:"+uriPath);
        if (texture!=null) texture.dispose();
        Gdx.app.postRunnable(() -> loadTexture(uriPath));
    }

     /**
      * Unpacks the zip at zipUri into local pictures/, so top-level entries such as dataDraw/
      * from zipMyWork land in pictures/dataDraw/. The first entry that resolves outside pictures/
      * ends the restore without the completion popup.
      */
     void restoreBackup(Uri zipUri) throws IOException {

        // The same base is used for the path check and for the files written, so entries such as
        // dataDraw/a.png land in pictures/dataDraw/a.png.
        String picturesDirectory = Gdx.files.getLocalStoragePath() + "/pictures/";
        final byte[] buffer=new byte[1024];
        int count;
        String filePath;
        final ZipInputStream stream = new ZipInputStream(activity.getContentResolver().openInputStream(zipUri));
        ZipEntry entry;
        // getNextEntry returns null after the last entry, and each pass handles exactly one entry.
        while ((entry = stream.getNextEntry()) != null){
            filePath=entry.getName();
            final File destination = new File(picturesDirectory,  entry.getName());
            try{
                validateZipPath(destination, picturesDirectory);
            }
            catch(final Exception e)
            {
                log(e.getMessage());
                stream.close();
                return;
            }
            // zipMyWork writes a folder's entry before its children, so mkdirs runs before the
            // FileOutputStream below needs that parent folder.
            if (entry.isDirectory()){
                new File(picturesDirectory+filePath).mkdirs();
            }
            else {

                // stream.read returns -1 at the end of the current entry rather than the end of
                // the zip, so this loop copies just one entry.
                try (FileOutputStream fout = new FileOutputStream(picturesDirectory+filePath)) {
                    while ((count = stream.read(buffer)) != -1)
                    {
                        fout.write(buffer, 0, count);
                    }
                }
                // Moves the stream past the rest of this entry before the next getNextEntry.
                stream.closeEntry();
            }
        }
        stream.close();

        // Reached only when every entry passed validateZipPath; an IOException from reading or
        // writing skips it and propagates to the caller.
        activity.helper.listener.showPopUp("BackUpComplete","Restart");
    }

     void setLoadFail(){
        loadFail=true;
    }

    @Override
    public Texture getTexture() {
        return texture;
    }

    /**
     * Starts an openable local image chooser. The request code lets the activity tell this result
     * apart from the zip picker's.
     */
    void startImagePicker() {
        log("startIntentGetImage");
        Intent intent ;
         intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        activity.startActivityForResult(intent, 10311);
    }

    /**
     * Same as the image chooser but filtered to zip files, with its own request code.
     */
    void startZipPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/zip");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        activity.startActivityForResult(intent, 10312);
    }

    @Override
    public boolean isLoadFail() {
        return loadFail;
    }


    @Override
    public boolean isLoadFinish() {
        return loadFinish;
    }

    @Override
    public void openGalleryPicker() {
        log("openGalleryPicker");
        // The flags are cleared here, before any picker or permission request, so pollers see a
        // fresh load that has not finished yet.
        loadFail=false;
        loadFinish=false;
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            log( "Need permission");
            // On Android 13 and later, READ_MEDIA_IMAGES is requested in place of
            // READ_EXTERNAL_STORAGE. In both branches the picker is not started from here.
            if (SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                        201);
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        201);
            }
        } else {
            startImagePicker();
        }
    }

    @Override
    public void openZipPicker() {
        log("openZipPicker");
        // On Android 13 and later the zip picker starts at once with no permission check. Earlier
        // versions need READ_EXTERNAL_STORAGE first.
        if (SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            startZipPicker();
        } else {

            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                log("Need permission");
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        203);
            } else {
                startZipPicker();
            }
        }
    }

    @Override
    public void zipMyWork(String outputFilePath) throws IOException {

        // The output file is created before it is known whether any folder exists, which is why
        // the zero case below deletes it.
        final FileOutputStream fos = new FileOutputStream(outputFilePath);
        final ZipOutputStream zipOut = new ZipOutputStream(fos);
        File fileToZip;
        int backUpFolders=0;
        if(Gdx.files.local("/pictures/dataDraw/").exists()){
            fileToZip=new File(Gdx.files.getLocalStoragePath() + "/pictures/dataDraw/");
            // getName drops the trailing separator, so top-level entries are named dataDraw,
            // dataFinish, load, loadDraw and loadFinish, which restoreBackup puts back under
            // pictures/.
            addToZip(fileToZip, fileToZip.getName(), zipOut);
            backUpFolders++;
        }
        if(Gdx.files.local("/pictures/dataFinish/").exists()) {
            fileToZip = new File(Gdx.files.getLocalStoragePath() + "/pictures/dataFinish/");
            addToZip(fileToZip, fileToZip.getName(), zipOut);
            backUpFolders++;
        }
        if(Gdx.files.local("/pictures/load/").exists()) {
            fileToZip = new File(Gdx.files.getLocalStoragePath() + "/pictures/load/");
            addToZip(fileToZip, fileToZip.getName(), zipOut);
            backUpFolders++;
        }
        if(Gdx.files.local("/pictures/loadDraw/").exists()) {
            fileToZip = new File(Gdx.files.getLocalStoragePath() + "/pictures/loadDraw/");
            addToZip(fileToZip, fileToZip.getName(), zipOut);
            backUpFolders++;
        }
        if(Gdx.files.local("/pictures/loadFinish/").exists()) {
            fileToZip = new File(Gdx.files.getLocalStoragePath() + "/pictures/loadFinish/");
            addToZip(fileToZip, fileToZip.getName(), zipOut);
            backUpFolders++;
        }
        // backUpFolders counts how many of the five folders were added. With none, the empty
        // file opened above is closed and removed.
        if (backUpFolders==0){
            fos.close();
            new File(outputFilePath).delete();
            activity.helper.toast("You don't have any works");
            return;
        }
        // Closing zipOut writes the end of the archive and closes fos with it, so the file is
        // complete before share hands it on.
        zipOut.close();
        fos.close();
        activity.helper.share(outputFilePath,"application/zip","Share Back Up Works (Zip-file)");
    }
}
