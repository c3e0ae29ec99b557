/*
 * Platform contract for Google Drive backup: sign in (optionally silently), sign out, save a list
 * of triples, download, and clear. Outcomes reach the game as message strings through
 * GoogleDriveListener, with flags for playing a sound and rebooting.
 */
package com.garvovio.color.free.pixelart.Interface;

import com.badlogic.gdx.utils.Array;
import com.garvovio.color.free.pixelart.My.Triple;

public interface DriveHelper {
    interface GoogleDriveListener{
        void updateUiSignIn();
        void setTextDownloadBackUp(String message, boolean playSound, boolean reboot);
        void setTextSaveBackUp(String message, boolean reboot);
    }

    void setListener(GoogleDriveListener listener);

    void downloadBackUp();

    void signOut();

    void signIn(boolean isSilent);

    void saveBackUp(Array<Triple<Integer, String, Boolean>> dataToSave);

    boolean isSignedIn();

    void clearDrive();
}
