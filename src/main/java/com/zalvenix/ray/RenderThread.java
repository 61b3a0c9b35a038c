package com.zalvenix.ray;

import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;

/**
 * 렌더링 쓰레드
 * 루프를 돌며 렌더러를 불러 새로운 프레임을 그려준다.
 *
 */
public final class RenderThread extends Thread implements Natives.SwapListener
{
	private double[] lastPosition = new double[2];

	/** GL Thread 간에 한번에 하나만 존재하도록 Semaphore 다. */
	private static final Semaphore glSemaphore = new Semaphore(1);

	/** EGL 설정 객체. 렌더링 surface 에 그래픽 컨텍스트를 생성하는 \n
	 *  등등의 작업을 한다. 즉 EGL 의 api안의 추상객체라고 생각하면되겠다.*/
	private EglHelper eglHelper;

	/** 화면크기가 재설정됐는지 나타내는 값 */
	private boolean sizeDirty = true;

	/** 렌더링 쓰레드에서 수행할 큐잉된 작업들 */
	private ArrayList<Runnable> eventQueue = new ArrayList<Runnable>();

	/** gl 컨텍스트가 로스트됐는지를 나타내는 bool 값 */
	private boolean contextLost = false;

	private SurfaceHolder surfaceHolder;
	private Renderer renderer;
	private boolean paused;
	private boolean hasSurface;
	private boolean visible;
	private boolean needsLoad;
	private boolean exited = false;
	private int width = 0;
	private int height = 0;


	/** 생성자 */
	public RenderThread(Renderer renderer, SurfaceHolder surfaceHolder)
	{
		super();
		this.renderer = renderer;
		this.surfaceHolder = surfaceHolder;
		setName("GLThread");
	}

	/**
	 * EGL is started once before the loop. Each pass drains the queue, waits, and copies the size
	 * under the lock, then does all GL work outside it so the setters never block on drawing.
	 */
	private void renderLoop() throws InterruptedException
	{
        boolean wantsRelease = false;
        boolean doRecreateContext = false;
        boolean doRenderNotification = true;
		boolean doInitNatives = true;

        int mW = 0;
        int mH = 0;

        Runnable task = null;

        GL10 gl = null;

        eglHelper = new EglHelper();
        int[] eglConfigAttrs = renderer.chooseConfig();
        eglHelper.start(eglConfigAttrs);

		// Queued tasks run here on the GL thread, in FIFO order and while holding this object's
		// lock.
		while (!exited)
		{
            synchronized (this)
            {
            	/* 지금 큐에 쌓여있는 액션들 수행 */
            	while((task = pollEvent()) != null)
            	{
            		try
            		{
                    	task.run();
            		}
                    catch (RuntimeException ex) { throw ex; }
            	}

            	/* 일시정지 중에 gl context 가 로스트됐다면 EGL 을 정리하고, 다시 시작하도록 표시한다. */
            	if(paused)
            	{
            		// The context is torn down here only while paused. The flag set below makes
            		// the next pass restart EGL and rebuild the surface and natives.
            		if(contextLost)
            		{
            			eglHelper.destroy();

            			wantsRelease = true;
            		}
            	}

            	// The while loop re-checks the condition after every wakeup. onResume,
            	// resumeRendering, setHasSurface and requestExitAndWait all notify.
            	while(shouldWait())
            		wait();

                // An exit request also ends the wait, because shouldWait returns false once exited
                // is set.
                if(exited)
                	break;

            	/* 크기 재설정 여부와 크기를 잠금 안에서 읽어간다. */
            	doRecreateContext = sizeDirty;
            	mW = width;
                mH = height;
                // The flag is cleared in the same locked block that reads the size, so a setSize
                // arriving after this point marks it dirty again and is not lost.
                sizeDirty = false;
            }

            /* EGL 을 다시 시작하고, surface 와 native 를 다시 만들도록 표시한다. */
            if(wantsRelease)
            {
            	eglHelper.start(eglConfigAttrs);

            	doRecreateContext = true;
            	doInitNatives = true;
            }

            /* surface 를 다시 만든다. */
            if(doRecreateContext)
            {
            	// The old surface must be unbound before it is destroyed. On the first pass there
            	// is no surface yet.
            	if(eglHelper.eglSurface != null)
            	{
            		eglHelper.egl.eglMakeCurrent(eglHelper.eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            		eglHelper.egl.eglDestroySurface(eglHelper.eglDisplay, eglHelper.eglSurface);
            	}

            	eglHelper.eglSurface = eglHelper.egl.eglCreateWindowSurface(eglHelper.eglDisplay, eglHelper.eglConfig, surfaceHolder, null);
            	eglHelper.egl.eglMakeCurrent(eglHelper.eglDisplay, eglHelper.eglSurface, eglHelper.eglSurface, eglHelper.eglContext);
            	gl = (GL10) eglHelper.eglContext.getGL();

            	sleep(100);

            	doRenderNotification = true;
            }

            // Natives are initialised only after a surface is current, and onSurfaceCreated always
            // runs first.
            if(doInitNatives)
            {
            	renderer.onSurfaceCreated(gl);
    			initNatives();
    			doInitNatives = false;
            }

            // This runs on the first pass and after every surface rebuild, even when the size is
            // still 0.
            if(doRenderNotification)
            {
                renderer.onSurfaceChanged(gl, mW, mH);
            	doRenderNotification = false;
            }

            /* 그리기위한 width, height 가 다 갖춰졌어! 이제 그리자! */
            if((mW > 0) && (mH > 0))
            {
                /* 그림을 그려! */
                renderer.onDrawFrame();
            }
		}

        /* 스레드가 멈추면 컨텍스트를 없앤다. */
		if(wantsRelease)
			eglHelper.start(eglConfigAttrs);

		// Natives are released before EGL is destroyed, while the context still exists.
		releaseNatives();

        eglHelper.destroy();
	}

	/** 렌더러는 paused 이거나 surface 가 없거나 보이지 않거나 loadPending 상태면 스레드를 재우고, 아니면 회전한다.*/
    private boolean shouldWait()
    {
        // exited overrides every other flag, so a pending exit never keeps the thread asleep.
        return (paused || !hasSurface || !visible || needsLoad) && !exited;
    }

    /** 이벤트 큐로부터 task 를 poll해준다. 큐가 비었을 땐 null 을 리턴해준다. */
    private Runnable pollEvent()
    {
    	Runnable task = null;

    	synchronized (this)
    	{
	        if (eventQueue.size() > 0)
	        {
	            task = (Runnable) eventQueue.remove(0);
	        }
    	}

        return task;
    }

    /**
     * 렌더링에 필요한 Native 객체들을 초기화한다.
     */
	private void initNatives()
	{
		// The lock is held for the whole native start-up, so the setters wait until NativeRun
		// returns.
		synchronized (this)
		{
			Natives.ReadObbFile();
			Natives.NativeInitialize(MainActivity.isHighResolution, MainActivity.language);
			Natives.NativeTouchInit();

			/* hide splash view */
			MainActivity.removeOverlay();

			Natives.NativeRun();
		}
	}

	/**
	 * 렌더링에 쓰이는 Native 객체들을 제거한다.
	 */
	private void releaseNatives()
	{
		synchronized (this)
		{
			Natives.CloseObbFiles();
			Natives.NativeEnd();
		};
	}

	/** 보이는 상태로 설정하고 대기중인 쓰레드를 깨운다. */
    public final void onResume()
    {
        synchronized (this)
        {
            visible = true;
            needsLoad = false;
            notify();
        }
    }

    /** 보이지 않는 상태로 설정해 sleep 상태로 진입시킨다. */
    public final void onPause()
    {
        synchronized (this)
        {
            visible = false;
            notify();

            /* 컨텍스트가 없어지는 경우 깔끔하게 없에준다. */
            if(contextLost)
            {
            	eglHelper.destroy();
            }
        }
    }

    /** 갱신을 잠시멈춘다. */
    public final void pauseRendering()
    {
        synchronized (this)
        {
            // No notify is needed because pausing can only make the thread wait.
            paused = true;
        }
    }

    /** 멈춰있었던 갱신을 다시 가동시킬때 쓴다 */
    public final void resumeRendering()
    {
        synchronized (this)
        {
            paused = false;
            notify();
        }
    }

    /** 쓰레드 종료를 요청하고 최대 2초간 기다린다. */
    public final void requestExitAndWait()
    {
        synchronized (this)
        {
            exited = true;
            notify();
        }

        try
        {
            // Waits at most 2000 ms. If the thread has not finished, this returns anyway.
            join(2 * 1000);
        }
        catch (InterruptedException ex)
        {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }

    /** surface 존재 여부를 설정한다. surface 가 생기면 갱신을 다시 가동시킨다. */
    public final void setHasSurface(boolean hasSurface)
    {
        synchronized (this)
        {
            this.hasSurface = hasSurface;
            // Losing the surface does not set paused; shouldWait still sleeps because hasSurface
            // is false.
            if(this.hasSurface)
            {
                paused = false;
                notify();
            }
        }
    }

    /** 렌더링 쓰레드에서 명령어(task)를 수행시키기 위한 액션 큐에 task 를 추가시켜준다. */
    public final void queueEvent(Runnable r)
    {
        synchronized (this)
        {
            eventQueue.add(r);
        }
    }

    /** 화면사이즈를 변경시켜준다. */
    public final void setSize(int w, int h)
    {
        synchronized (this)
        {
        	/* 폭, 높이의 재설정은 즉시 이루어지되, 실제 출력 화면 크기의 재설정은 스레드 loop 에서 수행한다. */
            width = w;
            height = h;

            /* renderLoop 가 이 값을 확인해 surface 를 갱신한다.
             * setSize 할때마다 EGL 접근하지 않는다. */
            sizeDirty = true;
        }
    }

    /**
     * 현재 surface 의 버퍼를 교체한다.
     */
	@Override
	public final void onSwapBuffers()
	{
		// eglHelper stays null until renderLoop starts, so a swap before that does nothing. The
		// error is read only to clear EGL's error state.
		if (eglHelper != null)
		{
			eglHelper.egl.eglSwapBuffers(eglHelper.eglDisplay, eglHelper.eglSurface);
			eglHelper.egl.eglGetError();
		}
	}

	/** 루프를 돌리는 메인 쓰레드 메소드 */
	@Override
	public final void run()
	{
		boolean acquired = false;
		try
		{
			try
			{
				// Only one render loop runs at a time across all instances. A new thread blocks
				// here until the previous run releases the permit.
				glSemaphore.acquire();
				acquired = true;
			}
			catch (InterruptedException e)
			{
				return;
			}
			try
			{
				renderLoop();
			}
			catch (InterruptedException e)
			{
				/* 인터럽트되면 조용히 종료한다. */
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (acquired)
				glSemaphore.release();
		}
    }
}
