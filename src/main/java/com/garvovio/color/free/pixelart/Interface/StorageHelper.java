/*
 * Contract for cloud storage of picture packs, single pictures and canvases. It offers anonymous
 * sign-in and a sign-in check. The check calls report available pack numbers and canvas names, and
 * the download calls deliver raw bytes or canvas names through StorageListener, keyed by pack and
 * picture number.
 */
package com.garvovio.color.free.pixelart.Interface;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;

public interface StorageHelper {
    interface StorageListener{
        void addPackNew(byte[] data, int packId);

        void setAvailablePacks(IntArray availablePacks);

        void addPicture(byte[] data, int pack, int picture);

        void addCanvas(String canvasName);

        void setAvailableCanvases(Array<String> availableCanvases);
    }

    void setListener(StorageListener listener);

    void signInAnonymously();

    boolean isFireBaseSignedIn();

    void checkNewPacks();

    void checkNewCanvas();

    void downloadPackNew(int pack);

    void downloadPicture(int pack, int picture);

    void downloadCanvas(String canvasName);
}
