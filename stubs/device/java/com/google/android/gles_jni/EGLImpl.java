package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Stands in for the device's EGL (android-all's all-native EGLImpl, what EGLContext.getEGL() returns). libGDX's
 * AndroidGraphics.checkGL20() needs one ES2 config; the real GL comes from Mesa through GdxGl, so answers are nominal.
 */
public class EGLImpl implements EGL10 {
    private static final EGLDisplay DISPLAY = new EGLDisplayImpl(1);
    private static final EGLConfig CONFIG = new EGLConfig() {};

    /**
     * Ignores the attribute list and always reports the one config, where real EGL returns only
     * configs that match.
     */
    public boolean eglChooseConfig(EGLDisplay d, int[] attribs, EGLConfig[] configs, int size, int[] num) {
        if (configs != null && configs.length > 0) configs[0] = CONFIG;
        if (num != null && num.length > 0) num[0] = 1;
        return true;
    }
    public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] configs, int size, int[] num) { return eglChooseConfig(d, null, configs, size, num); }
    public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int attr, int[] value) {
        value[0] = attr == EGL_RED_SIZE || attr == EGL_GREEN_SIZE || attr == EGL_BLUE_SIZE || attr == EGL_ALPHA_SIZE ? 8
            : attr == EGL_DEPTH_SIZE ? 16 : 0;
        return true;
    }
    public EGLDisplay eglGetDisplay(Object nativeDisplay) { return DISPLAY; }
    public EGLDisplay eglGetCurrentDisplay() { return DISPLAY; }
    /**
     * Stays EGL_NO_CONTEXT even after eglMakeCurrent reports success, unlike real EGL.
     */
    public EGLContext eglGetCurrentContext() { return EGL_NO_CONTEXT; }
    public EGLSurface eglGetCurrentSurface(int readdraw) { return EGL_NO_SURFACE; }
    public boolean eglInitialize(EGLDisplay d, int[] v) { if (v != null && v.length >= 2) { v[0] = 1; v[1] = 4; } return true; }
    public boolean eglTerminate(EGLDisplay d) { return true; }
    public int eglGetError() { return EGL_SUCCESS; }
    /**
     * Empty for every name, where real EGL returns vendor, version or extension strings.
     */
    public String eglQueryString(EGLDisplay d, int name) { return ""; }
    public boolean eglQueryContext(EGLDisplay d, EGLContext c, int attr, int[] v) { return false; }
    public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int attr, int[] v) { return false; }
    // Only GLSurfaceView's own GL thread would ask for these, and under Robolectric it never gets a surface.
    public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext share, int[] attribs) { return new EGLContextImpl(2); }
    public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object win, int[] attribs) { return new EGLSurfaceImpl(3); }
    public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] attribs) { return new EGLSurfaceImpl(3); }
    public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object pixmap, int[] attribs) { return new EGLSurfaceImpl(3); }
    public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return true; }
    public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return true; }
    public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext c) { return true; }
    public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return true; }
    public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object pixmap) { return true; }
    public boolean eglReleaseThread() { return true; }
    public boolean eglWaitGL() { return true; }
    public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
}
