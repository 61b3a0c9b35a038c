/*
 * Callbacks the render thread uses to choose an EGL config and draw frames.
 */
package com.zalvenix.ray;

import javax.microedition.khronos.opengles.GL10;

public interface Renderer
{
	int[] chooseConfig();

	void onSurfaceCreated(GL10 gl);

	void onSurfaceChanged(GL10 gl, int width, int height);

	void onDrawFrame();
}
