/*
 * Tracks up to five touch points for Natives.NativeTouchEvent, mapping screen coordinates into a
 * fixed 480 by 320 logical space that setViewport places on the screen. onTouchEvent sorts each
 * MotionEvent by action. It first uses validatePointers to check that the number of occupied slots
 * matches the event's pointer count, and rebuilds every slot from the event when it does not. A
 * down fills the first free slot with a new id, a move shifts the slot nearest each pointer, and
 * an up clears the slot nearest the lifted pointer. The three parallel arrays are passed on after
 * every event, and the viewport is static, so all instances share it.
 */
package com.zalvenix.ray;

import android.util.Log;
import android.view.MotionEvent;

public final class TouchTracker
{
	/**
	 * addTouch drops any pointer beyond these five slots.
	 */
	final public int MAX_TOUCHES = 5;
	final public int NO_TOUCH = -1;
	
	/**
	 * Set from the result of the call in sendToNative; once it is true, sendToNative does nothing
	 * more.
	 */
	boolean handled = false;
	
	/**
	 * The default viewport equals the logical size, so until setViewport is called, screen and
	 * logical coordinates are the same.
	 */
	private static int offsetX = 0;
	private static int offsetY = 0;
	private static int screenWidth = 480;
	private static int screenHeight = 320;
	
	/**
	 * Parallel arrays indexed by slot; reset sets every entry to NO_TOUCH or -1, and that is what
	 * marks a slot free.
	 */
	private int[] touchIds = new int[MAX_TOUCHES];
	private float[] touchX = new float[MAX_TOUCHES];
	private float[] touchY = new float[MAX_TOUCHES];
	
	private int nextTouchId = 0;
	
	public static void setViewport(int xoffset, int yoffset, int width, int height)
	{
		offsetX = xoffset;
		offsetY = yoffset;
		screenHeight = height;
		screenWidth = width;
	}
	
	public TouchTracker()
	{
		reset();
	}
	
	private static float toLogicalX(float screenX)
	{
		// Subtracts the viewport origin and scales to 480 wide, e.g. offset 80 and width 960 map
		// screen x 560 to 240. This is float division, so a width of 0 gives an infinite or NaN
		// value instead of throwing.
		return (screenX - offsetX) * 480.0F / getScreenWidth();
	}
	
	private static float toLogicalY(float screenY)
	{
		return (screenY - offsetY) * 320.0F / getScreenHeight();
	}
	
	private float getTouchX(int touchIndex)
	{
		return touchIndex < MAX_TOUCHES ? touchX[touchIndex] : -1;
	}
	
	private float getTouchY(int touchIndex)
	{
		return touchIndex < MAX_TOUCHES ? touchY[touchIndex] : -1;
	}
	
	private int getTouchId(int touchIndex)
	{
		return touchIndex < MAX_TOUCHES ? touchIds[touchIndex] : -1;
	}
	
	private static int getScreenWidth()
	{
		return screenWidth;
	}
	
	private static int getScreenHeight()
	{
		return screenHeight;
	}
	
	private boolean isSlotFree(int index)
	{
		// A negative coordinate also marks a slot free, so a touch that maps left of or above the
		// viewport origin holds no slot and the next down takes it over.
		return touchIds[index] == NO_TOUCH || touchX[index] < 0 || touchY[index] < 0;
	}
	
	// Getting a unique touch id may require something way more complicated.
	private int nextId()
	{
		int tid = nextTouchId;
		nextTouchId++;
		// When the increment overflows past Integer.MAX_VALUE the counter wraps to 0, which keeps
		// ids non-negative and never equal to NO_TOUCH.
		if(nextTouchId < 0)
			nextTouchId = 0;
		return tid;
	}

	private boolean addTouch(float screenX, float screenY)
	{
		// Takes the lowest-index free slot; when all five are taken it returns false and leaves
		// the arrays unchanged.
		for (int i = 0; i < MAX_TOUCHES; i++){
			//Check: 被釋放的告入索引
			Log.d("TouchEvent","addTouch()");
			if (isSlotFree(i)){
				Log.d("TouchEvent","addTouch(1)");
				touchIds[i] = nextId();
				touchX[i] = toLogicalX(screenX);
				touchY[i] = toLogicalY(screenY);
				
				return true;
			}
		}
		Log.d("TouchEvent","Touch event fuul");
		return false;
	}
	
	private int findNearestTouch(float screenX, float screenY)
	{
		// The arguments must already be logical coordinates, as the stored positions are. Squared
		// distances are compared, which ranks slots the same way as true distance without a square
		// root.
		int nearestIndex = NO_TOUCH;
		float nearestDistance = 0;
		for(int i = 0; i < MAX_TOUCHES; i++)
		{
			// Ignore unused slots.
			if((touchIds[i] == NO_TOUCH || touchX[i] < 0 || touchY[i] < 0))
				continue;
			
			float distance = (touchX[i] - screenX) * (touchX[i] - screenX)
							+ (touchY[i] - screenY) * (touchY[i] - screenY);
					
			if(nearestIndex == NO_TOUCH)
			{
				nearestIndex = i;
				nearestDistance = distance;
			}
			else if(nearestDistance > distance)
			{
				nearestIndex = i;
				nearestDistance = distance;
			}
		}
		return nearestIndex;
	}
	
	private void updateTouch(float screenX, float screenY)
	{
		// Convert screen-space to logical coordinate
		float touchX = toLogicalX(screenX);
		float touchY = toLogicalY(screenY);
		
		// Find nearest point from previous data.
		// There are many deep algorithm about this matter, but this time, just use easy method.
		
		int indexOfFound = findNearestTouch(touchX, touchY);
		
		// When no slot is occupied, the new position is dropped.
		if(indexOfFound != NO_TOUCH)
		{
			// update it's position
			this.touchX[indexOfFound] = touchX;
			this.touchY[indexOfFound] = touchY;
		}
		else
		{
			//Lost slot
		}
	}
	
	void reset()
	{
		for (int i = 0; i < MAX_TOUCHES; i++)
		{
			// -1 both marks the slot free for isSlotFree and makes findNearestTouch skip it.
			touchIds[i] = NO_TOUCH;
			touchX[i] = -1;
			touchY[i] = -1;
		}
	}
	
	private void release()
	{
		touchIds = null;
		touchX = null;
		touchY = null;
	}
	
	
	/**
	 * Debug trace: it prints the five slot ids run together and increments eventCount on every
	 * call.
	 */
	private void logEvent(MotionEvent event) {
		int action = event.getAction();
		int count  = event.getPointerCount();
		int touch_index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
				>> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		Log.d("TouchEvent", String.format("IndexCount(%d) pointCnt (%d) index(%d)  " +
				"(%d%d%d%d%d)"
				, eventCount++
				, count
				, touch_index
				,touchIds[0]
				,touchIds[1]
				,touchIds[2]
				,touchIds[3]
				,touchIds[4]
		));
		
		switch(action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				Log.d("TouchEvent", "\tDOWN");
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				Log.d("TouchEvent", "\tPT_DOWN");
				break;
			case MotionEvent.ACTION_MOVE:
				Log.d("TouchEvent", "\tMOVE");
				break;
			case MotionEvent.ACTION_POINTER_UP:
				Log.d("TouchEvent", "\tPT_UP");
				break;
			case MotionEvent.ACTION_UP:
				Log.d("TouchEvent", "\tUP");
				break;
		};
		for ( int i=0; i<count; ++i ){
			Log.d("TouchEvent", String.format("\t\t\ttouchindex(%d) "
					,i));
		}
	}
	
	private int countActive()
	{
		int count = 0;
		for(int i = 0; i < MAX_TOUCHES; i++)
		{
			if(!isSlotFree(i))
				count++;
		}
		return count;
	}
	
	// Rebuilds all slots from the event when the tracked count does not match it.
	private boolean validatePointers(MotionEvent event, boolean adding)
	{
		final int pointerCount = event.getPointerCount();
		// On a down, the event already counts the new pointer, so one more than the tracked slots
		// is expected; on move and up the counts must be equal. For example, two tracked slots
		// pass a POINTER_DOWN that carries three pointers.
		int checkCount = adding ? countActive() + 1 : countActive();
		// On a mismatch every slot is refilled from the event's pointers with fresh ids, which
		// already includes the new pointer, so returning false tells the caller to skip its own
		// add.
		if(checkCount != pointerCount)
		{
			// Reset all slots
			reset();
			for(int i = 0; i < pointerCount; i++)
			{
				addTouch(event.getX(i), event.getY(i));
			}
			return false;
		}
		return true;
	}
	
	int eventCount = 0;
	
	public final boolean onTouchEvent(MotionEvent event)
	{	
		logEvent(event);
		
		// The lock is the event object, not this tracker, so it only excludes other code that
		// synchronizes on that same event.
		synchronized (event) {
			int action = event.getAction();
			final int pointerCount = event.getPointerCount();
			final int touchIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			
			switch(action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					if(validatePointers(event, true))
					{
						addTouch(event.getX(0), event.getY(0));
					}
					break;
					
				case MotionEvent.ACTION_POINTER_DOWN:
					if(validatePointers(event, true))
					{
						addTouch(event.getX(touchIndex), event.getY(touchIndex));
					}
					break;
					
				case MotionEvent.ACTION_MOVE:
					if(!validatePointers(event, false))
					{
						Log.d("action", "move check error" + pointerCount);
					}
					for(int i = 0; i < pointerCount; i++)
					{
						updateTouch(event.getX(i), event.getY(i));
					}
					break;
					
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					// An up event still lists the lifting pointer, so the counts must match. If
					// they do not, the rebuild refills that pointer's slot as well, and the
					// clearing below removes it again.
					validatePointers(event, false);
					
					// For ACTION_UP the index bits are zero, so pointer 0 is read.
					float x = event.getX(touchIndex);
					float y = event.getY(touchIndex);
					float logicalX = toLogicalX(x);
					float logicalY = toLogicalY(y);
		
					// Clears the slot nearest to the lifted pointer's logical position; ids are
					// not compared.
					int index = findNearestTouch(logicalX, logicalY);
					if(index != NO_TOUCH)
					{
						touchIds[index] = NO_TOUCH; 
						touchX[index] = -1; 
						touchY[index] = -1;
					}
					break;
			}
	
			
			// Sent after every event, including action types that the switch does not handle.
			Natives.NativeTouchEvent(touchIds, touchX, touchY);
		}
		
		return true;
	}
	
	public final void sendToNative()
	{
		if(!handled)
		{
			// Each attempt clears every slot first, so an empty touch state is what gets sent.
			reset();
			handled = Natives.NativeTouchEvent(touchIds, touchX, touchY);
		}
		
	}

}
