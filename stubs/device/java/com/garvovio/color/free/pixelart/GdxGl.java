package com.garvovio.color.free.pixelart;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.GL20;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.microedition.khronos.opengles.GL10;
import org.lwjgl.PointerBuffer;
import org.lwjgl.egl.EGL;
import org.lwjgl.egl.EGL10;
import org.lwjgl.egl.EGL12;
import org.lwjgl.egl.EGL14;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryStack;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the device's GPU and GLSurfaceView's GL thread under Robolectric: a real OpenGL context from Mesa
 * (through LWJGL3) is current on the calling thread, libGDX's Lwjgl3GL20 is the GL, and the caller plays the GL
 * thread by calling AndroidGraphics' Renderer callbacks. EGL pbuffer on Mesa's surfaceless platform when DISPLAY is
 * unset, else a hidden GLFW window (e.g. under xvfb-run). One context per sandbox main thread.
 */
public final class GdxGl {
    private static GL20 gl;
    private static int maxW, maxH;
    private static long window, eglDisplay, eglSurface, eglContext;
    private static GLCapabilities caps;

    public static synchronized GL20 gl(int w, int h) {
        if (gl != null && w <= maxW && h <= maxH) return gl;
        if (System.getenv("DISPLAY") == null) eglPbuffer(w, h); else glfwWindow(w, h);
        caps = GL.createCapabilities();
        maxW = w; maxH = h;
        try { // Lwjgl3GL20 is package-private in gdx-backend-lwjgl3 1.11.0
            Constructor<?> c = Class.forName("com.badlogic.gdx.backends.lwjgl3.Lwjgl3GL20").getDeclaredConstructor();
            c.setAccessible(true);
            gl = (GL20) c.newInstance();
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        return gl;
    }

    private static void glfwWindow(int w, int h) {
        if (window != 0) GLFW.glfwDestroyWindow(window);
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) throw new IllegalStateException("glfwInit failed");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        window = GLFW.glfwCreateWindow(w, h, "robolectric-gl", 0, 0);
        if (window == 0) throw new IllegalStateException("glfwCreateWindow failed");
        GLFW.glfwMakeContextCurrent(window);
    }

    private static void eglPbuffer(int w, int h) {
        try (MemoryStack s = MemoryStack.stackPush()) {
            if (eglDisplay == 0) {
                // eglGetPlatformDisplayEXT(EGL_PLATFORM_SURFACELESS_MESA, EGL_DEFAULT_DISPLAY): LWJGL's checked wrapper
                // rejects a 0 native display, so the function pointer is called directly.
                eglDisplay = JNI.callPPP(0x31DD, 0L, 0L, EGL.getCapabilities().eglGetPlatformDisplayEXT);
                if (eglDisplay == 0 || !EGL10.eglInitialize(eglDisplay, s.mallocInt(1), s.mallocInt(1)))
                    throw new IllegalStateException("EGL init failed");
                EGL12.eglBindAPI(EGL14.EGL_OPENGL_API);
            }
            PointerBuffer cfg = s.mallocPointer(1);
            IntBuffer n = s.mallocInt(1);
            EGL10.eglChooseConfig(eglDisplay, s.ints(EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                EGL12.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_BIT, EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_STENCIL_SIZE, 8,
                EGL10.EGL_NONE), cfg, n);
            if (n.get(0) == 0) throw new IllegalStateException("no EGL config");
            if (eglSurface != 0) EGL10.eglDestroySurface(eglDisplay, eglSurface);
            eglSurface = EGL10.eglCreatePbufferSurface(eglDisplay, cfg.get(0), s.ints(EGL10.EGL_WIDTH, w, EGL10.EGL_HEIGHT, h, EGL10.EGL_NONE));
            if (eglContext == 0) eglContext = EGL10.eglCreateContext(eglDisplay, cfg.get(0), EGL10.EGL_NO_CONTEXT, (IntBuffer) null);
            if (eglSurface == 0 || eglContext == 0 || !EGL10.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext))
                throw new IllegalStateException("EGL pbuffer/context failed: 0x" + Integer.toHexString(EGL10.eglGetError()));
        }
    }

    /** The GL10 GLSurfaceView would pass to the Renderer: libGDX only uses glGetString and glViewport. */
    static final GL10 GL10_STANDIN = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
        (proxy, m, a) -> {
            switch (m.getName()) {
                case "glGetString": {
                    int name = (Integer) a[0];
                    String s = GL11.glGetString(name);
                    return name == GL10.GL_VERSION ? "OpenGL ES 2.0 (" + s + ")" : s; // AndroidGraphics parses "OpenGL ES x.y"
                }
                case "glViewport": gl.glViewport((Integer) a[0], (Integer) a[1], (Integer) a[2], (Integer) a[3]); return null;
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == a[0];
                case "toString": return "GL10-standin";
                default: return null;
            }
        });

    /** What the GL thread does when the surface appears: onSurfaceCreated + onSurfaceChanged (create(), resize()). */
    public static void surfaceReady(AndroidGraphics graphics, int w, int h) {
        // GLSurfaceView's own GLThread runs queueEvent() work (e.g. pause()'s onDrawFrame) concurrently: stop it.
        Object glThread = ReflectionHelpers.getField(graphics.getView(), "mGLThread");
        if (glThread != null) ReflectionHelpers.callInstanceMethod(glThread, "requestExitAndWait");
        graphics.setGL20(gl(w, h)); // setupGL() keeps a non-null gl20, so Gdx.gl stays the real one
        graphics.onSurfaceCreated(GL10_STANDIN, null);
        graphics.onSurfaceChanged(GL10_STANDIN, w, h);
    }

    /** One GL-thread frame: posted runnables, input events, render(). */
    public static void frame(AndroidGraphics graphics) {
        graphics.onDrawFrame(GL10_STANDIN);
        GL11.glFinish();
    }

    static void current(boolean on) {
        if (window != 0) GLFW.glfwMakeContextCurrent(on ? window : 0);
        else if (on) EGL10.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        else EGL10.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        GL.setCapabilities(on ? caps : null);
    }

    /**
     * Runs an Activity lifecycle step (e.g. controller::pause). AndroidApplication.onPause()/onDestroy() block until the
     * GL thread answers with onDrawFrame (forever under Robolectric), so a helper thread takes the context and plays
     * the GL thread meanwhile.
     */
    public static void lifecycle(AndroidGraphics graphics, Runnable step) throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        current(false);
        Thread glThread = new Thread(() -> {
            current(true);
            try {
                Field pause = AndroidGraphics.class.getDeclaredField("pause"), destroy = AndroidGraphics.class.getDeclaredField("destroy");
                pause.setAccessible(true); destroy.setAccessible(true);
                while (!done.get()) {
                    if (pause.getBoolean(graphics) || destroy.getBoolean(graphics)) graphics.onDrawFrame(GL10_STANDIN);
                    else Thread.sleep(1);
                }
            } catch (ReflectiveOperationException | InterruptedException e) { throw new IllegalStateException(e); }
            finally { current(false); }
        }, "fake-GLThread");
        glThread.start();
        try { step.run(); } finally { done.set(true); glThread.join(); current(true); }
    }

    private GdxGl() {}
}
