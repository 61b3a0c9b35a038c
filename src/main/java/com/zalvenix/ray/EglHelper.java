/*
 * Manages one EGL10 rendering setup on the default display. start initializes the display, takes
 * the first config that matches the caller's attribute list, and creates a context with no
 * surface. createWindowSurface binds a window surface for a SurfaceHolder and makes it current.
 * destroy releases the surface, then the context, then the display. The five fields are shared
 * across these calls, so start must run before the surface and swap methods, and destroy nulls
 * each handle so that a repeated call skips what is already gone.
 */
package com.zalvenix.ray;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

public final class EglHelper {
	EGL10 egl;
	EGLDisplay eglDisplay;
	EGLSurface eglSurface;
	EGLConfig eglConfig;
	EGLContext eglContext;
	
	private GL createWindowSurface(SurfaceHolder holder)
	{
		// Unbinding first means a surface that is still current is not destroyed, which lets a new
		// holder replace the old surface.
		if(eglSurface != null){
			egl.eglMakeCurrent(eglDisplay,
					EGL10.EGL_NO_SURFACE, 
					EGL10.EGL_NO_SURFACE, 
					EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(eglDisplay, eglSurface);
		}
		
		eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, holder, null);
		
		egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
		
		return eglContext.getGL();
	}
	private boolean swapBuffers()
    {
		 egl.eglSwapBuffers(eglDisplay, eglSurface);
		 // eglGetError reports the error from the swap just made; only a lost context returns
		 // false, and any other code counts as success.
		 return egl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
    }
	public void start(int[] configSpec) {
		egl = (EGL10) EGLContext.getEGL();
		eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		
		int[] version = new int[2];
		egl.eglInitialize(eglDisplay, version);									

		EGLConfig[] configs = new EGLConfig[1];
		int[] num_config = new int[1];
		egl.eglChooseConfig(eglDisplay, configSpec, configs, 1, num_config);
		// Only one match is requested; whatever lands in slot 0 becomes the config used for the
		// context and every window surface.
		eglConfig = configs[0];
		
		eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, null);
		// A null surface makes the next createWindowSurface skip the unbind and destroy step.
		eglSurface = null;
	}
	
	public void destroy() {
		if (eglSurface != null) {
			egl.eglMakeCurrent(eglDisplay, 
					EGL10.EGL_NO_SURFACE, 
					EGL10.EGL_NO_SURFACE, 
					EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(eglDisplay, eglSurface);
			eglSurface = null;
		}
		
		if (eglContext != null) {
			egl.eglDestroyContext(eglDisplay, eglContext);
			eglContext = null;
		}
		
		if (eglDisplay != null) {
			egl.eglTerminate(eglDisplay);
			eglDisplay = null;
		}
	}
	
	private int getError()
    {
        return egl.eglGetError();
    }
	
	

}
