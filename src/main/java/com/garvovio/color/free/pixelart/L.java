/*
 * Forwards core messages to the libGDX log under the GDX_Core tag, only when MainClass.debug or
 * MainClass.debugAndroid is set; ILog and Log behave the same.
 */
package com.garvovio.color.free.pixelart;

import com.badlogic.gdx.Gdx;

public class L {
    public static void ILog(String message) {
        if (MainClass.debug || MainClass.debugAndroid) Gdx.app.log("GDX_Core", message);
    }

    public static void Log(String message) {
        if (MainClass.debug || MainClass.debugAndroid) Gdx.app.log("GDX_Core", message);
    }

    public static void ERROR(String message) {
        if (MainClass.debug || MainClass.debugAndroid) Gdx.app.error("GDX_Core", message);
    }
}
