// Stand-in for the device's EGL driver on the host's class path (see EGL10 here): a display, context and window surface that take every call and draw nothing.
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public abstract class EGLContext {
    /**
     * One DeviceEgl per class loader, created when the class loads; getEGL always returns this
     * same object.
     */
    private static final EGL EGL_INSTANCE = new DeviceEgl();

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();

    /** A context whose GL calls do nothing. */
    static class None extends EGLContext {
        /**
         * Each None gets its own proxy. The handler returns null for every call, so GL calls keep
         * no state and void ones do nothing.
         */
        private final GL gl = (GL) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> null);

        @Override
        public GL getGL() {
            return gl;
        }
    }

    private static final class DeviceEgl implements EGL10 {
        private static final int EGL_SUCCESS = 0x3000;

        public EGLDisplay eglGetDisplay(Object nativeDisplay) {
            return new EGLDisplay() {
            };
        }

        public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
            // Reports version 1.4; majorMinor needs at least two slots, or the write throws
            // ArrayIndexOutOfBoundsException.
            majorMinor[0] = 1;
            majorMinor[1] = 4;
            return true;
        }

        public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs, int configSize, int[] numConfig) {
            // The attributes and configSize are ignored and exactly one config is written to
            // configs[0], so configs must be non-null with room for one entry.
            configs[0] = new EGLConfig() {
            };
            numConfig[0] = 1;
            return true;
        }

        public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attribList) {
            // shareContext and attribList are ignored; each call yields a separate None with a
            // separate GL proxy.
            return new None();
        }

        public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object nativeWindow, int[] attribList) {
            return new EGLSurface() {
            };
        }

        public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
            return true;
        }

        public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            return true;
        }

        public int eglGetError() {
            // Always EGL_SUCCESS, since no call here ever fails.
            return EGL_SUCCESS;
        }

        public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
            return true;
        }

        public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
            return true;
        }

        public boolean eglTerminate(EGLDisplay display) {
            return true;
        }
    }
}
