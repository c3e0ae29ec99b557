/*
 * Collects the platform services the game calls: event logging, update download and install,
 * sharing files, building a GIF from a directory, rating, contact and more-games actions, toasts,
 * name and version. HelperListener lets platform code push progress, popups and a general handle
 * callback back into the game.
 */
package com.garvovio.color.free.pixelart.Interface;

import com.badlogic.gdx.utils.Array;
import com.garvovio.color.free.pixelart.My.EventLog;

public interface Helper {
    interface HelperListener{
        void handle();

        void setProgressBar(int progress);

        void showPopUp(String text, String type);
    }

    void setListener(HelperListener listener);

    void startService();

    void logEvent(String event, Array<EventLog> eventLogs);

    void downloadUpdate();

    void installUpdate();

    String getGameName();

    void writeUs();

    void createAndShareGif(String inputDirectory, String outputFile);

    void rateGame();

    void moreGames();

    void share(String pathFile, String type, String title);

    void toast(String text);

    String getVersion();
}
