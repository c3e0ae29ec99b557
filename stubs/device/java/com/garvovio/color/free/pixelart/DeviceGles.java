package com.garvovio.color.free.pixelart;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.BufferUtils;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the device's android.opengl entry points that the app calls directly (PictureOpenerHelper): under
 * Robolectric they are no-op natives, here they reach the Mesa context through Gdx.gl. Registered in
 * robolectric.properties.
 */
public class DeviceGles {
    @Implements(GLES20.class)
    public static class Gles20 {
        @Implementation
        protected static void glBindTexture(int target, int texture) { Gdx.gl.glBindTexture(target, texture); }
    }

    @Implements(GLUtils.class)
    public static class Utils {
        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            int[] argb = new int[w * h];
            bitmap.getPixels(argb, 0, w, 0, 0, w, h);
            ByteBuffer rgba = BufferUtils.newByteBuffer(w * h * 4);
            for (int c : argb) rgba.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) (c >>> 24));
            rgba.flip();
            Gdx.gl.glTexImage2D(target, level, GL20.GL_RGBA, w, h, border, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, rgba);
        }
    }
}
