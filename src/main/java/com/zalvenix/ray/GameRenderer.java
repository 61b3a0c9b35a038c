/*
 * Sets fixed GL state once, maps each surface size onto a fixed top-left-origin orthographic space
 * and hands every frame to native code.
 */
package com.zalvenix.ray;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;

public final class GameRenderer implements Renderer{
	private static void runGameLoop()
	{    	
		Natives.NativeRun();
	}

	@Override
	public void onSurfaceCreated(GL10 gl)
	{
        gl.glDisable(GL10.GL_DITHER);
		
        gl.glShadeModel(GL10.GL_SMOOTH);
        
        gl.glClearColor(0,0,0,0);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		gl.glViewport(0, 0, w, h);
		gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();			
		// Native drawing works in these logical units, 960x640 or 480x320 with y growing downward,
		// whatever the real w and h are.
		if(MainActivity.isHighResolution){
			gl.glOrthof(0, 960, 640, 0, 0, 1);
		}else{
			gl.glOrthof(0, 480, 320, 0, 0, 1);
		}
	}
	@Override
	public void onDrawFrame(){
		runGameLoop();
	}
	
	@Override
	public int[] chooseConfig(){
		return new int[]{
				EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,         
				EGL10.EGL_NONE
        };
	}
}
