// Stand-in for the device's EGL driver interface on the host's class path: Robolectric never loads javax.* in its sandbox, and the platform's EGL10 needs libEGL; the members the game's renderer calls.
package javax.microedition.khronos.egl;

/**
 * Every call here is implemented by DeviceEgl in EGLContext, and every one succeeds without a
 * driver.
 */
public interface EGL10 extends EGL {
    /**
     * Null, and DeviceEgl.eglGetDisplay ignores its argument, so any value gives a new display.
     */
    Object EGL_DEFAULT_DISPLAY = null;
    /**
     * A None context, so getGL on it gives a GL10 whose calls all return null, rather than a null
     * GL.
     */
    EGLContext EGL_NO_CONTEXT = new EGLContext.None();
    /**
     * Each constant is its own object, and DeviceEgl makes a new display or surface per call, so
     * one it returns is never the same reference as these constants.
     */
    EGLDisplay EGL_NO_DISPLAY = new EGLDisplay() {
    };
    EGLSurface EGL_NO_SURFACE = new EGLSurface() {
    };

    EGLDisplay eglGetDisplay(Object nativeDisplay);

    boolean eglInitialize(EGLDisplay display, int[] majorMinor);

    boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig);

    EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList);

    EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList);

    boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context);

    boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface);

    int eglGetError();

    boolean eglDestroySurface(EGLDisplay display, EGLSurface surface);

    boolean eglDestroyContext(EGLDisplay display, EGLContext context);

    boolean eglTerminate(EGLDisplay display);
}
