package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * Stands in for android-all's EGLContextImpl on the plain class path (javax.* is never loaded in the Robolectric
 * sandbox, and EGL10's static init builds this class, whose real GLImpl has a native class init).
 */
public class EGLContextImpl extends EGLContext {
    long mEGLContext;
    public EGLContextImpl(long ctx) { mEGLContext = ctx; }
    @Override public GL getGL() { return null; }
    @Override public boolean equals(Object o) { return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext; }
    @Override public int hashCode() { return Long.hashCode(mEGLContext); }
}
