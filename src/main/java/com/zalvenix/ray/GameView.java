/*
 * Surface view that hosts a render thread and forwards surface, focus and pause/resume events to
 * it. setRenderer creates and starts the thread and hands it to Natives as listener. Until then
 * renderThread is null, so setRenderer must run before onResume, onPause, focus changes or surface
 * callbacks. Layout passes the view's bounds to TouchTracker.
 */
package com.zalvenix.ray;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.brareno.ui.internal.Utility;

public class GameView extends SurfaceView implements SurfaceHolder.Callback 
{

    private SurfaceHolder holder;
    private RenderThread renderThread;
    
    /**
     * This field is static, so all instances share it; setRenderer sets it and onMeasure reads it.
     */
    public static boolean fullScreen = true;
    
    public GameView(Context context)
    {
        super(context);
        initSurface();
    }

    public GameView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initSurface();
    }
    
    private void queueEvent(Runnable runnable) {
        renderThread.queueEvent(runnable);
    }

    private void initSurface()
    {
        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
    }
    private SurfaceHolder getSurfaceHolder()
    {
    	return holder;
    }
    public final void onResume()
    {
        renderThread.resumeRendering();
    }
    
    public final void setRenderer(Renderer renderer, boolean fullScreen)
    {
        GameView.fullScreen = fullScreen;
        renderThread = new RenderThread(renderer, holder);
        renderThread.start();
        renderThread.setPriority(8);
        System.out.println("GLSurfaceView::setRenderer setting natives listener");
        Natives.setListener(renderThread);
    }
    
    public final void onPause()
    {
        renderThread.pauseRendering();
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Stop the render thread once the view is detached.
        renderThread.requestExitAndWait();
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // Passes the origin plus the width and height, not the right and bottom edges.
        TouchTracker.setViewport(left, top, right-left, bottom-top);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The parent's constraint modes are ignored; only the sizes are used.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Outside full screen, the width is capped at 1.5 times the height: a height of 720 and a
        // width of 1280 give min(1080, 1280) = 1080.
        if (!fullScreen)
            widthSize = Math.min((int)(heightSize*(3.0/2.0)), widthSize);
               
        setMeasuredDimension(widthSize, heightSize);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        super.onWindowFocusChanged(hasWindowFocus);
        // The focus flag is passed on as the thread's has-surface state.
        renderThread.setHasSurface(hasWindowFocus);
        
        if (!hasWindowFocus)
        {
            Utility.Log.debug("View", "onWindowFocusChanged false");
        }
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        renderThread.setSize(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Surface creation resumes the thread; surfaceDestroyed pauses it.
        renderThread.onResume();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Surface will be destroyed when we return
        renderThread.onPause();
    }
}
