/*
 * Wallpaper engine that turns touch events into pond input: touches go to the renderer's onTouch,
 * and two downs less than 225 ms apart also spawn food.
 */
package valrarix.koipond;

import android.view.MotionEvent;
import android.view.SurfaceHolder;
import valrarix._engine20.BaseWallpaperEngine;

final class PondEngine extends BaseWallpaperEngine
{
	final WallpaperService service;
	
	private long lastTapTime;
	
	
	PondEngine(WallpaperService service)
	{
		super(service);
		this.service = service;
	}
	
	
	@Override
	public final void onCreate(SurfaceHolder surfaceHolder)
	{
		super.onCreate(surfaceHolder);
		this.setTouchEventsEnabled(true);
	}
	
	
	@Override
	public final void onTouchEvent(MotionEvent e) 
	{
		super.onTouchEvent(e);
		
		int action = e.getAction();
		int maskedAction = action & MotionEvent.ACTION_MASK;
		
		switch(maskedAction)
		{
		case MotionEvent.ACTION_DOWN:
			long eventTime = e.getDownTime();
			
			// A quick second tap drops food.
			if((eventTime - this.lastTapTime) < 225)
			{
				PondWallpaperEngine pwe = (PondWallpaperEngine)this.service.renderer;
				pwe.spawnFood();
			}

			// Every down time is stored, so a quick enough triple tap drops food twice.
			lastTapTime = eventTime;
			
		// ACTION_DOWN falls through, so the first press is also passed to onTouch at pointer index
		// 0.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_POINTER_DOWN:
			// Pointer index from the action bits; for ACTION_DOWN and ACTION_UP it is 0.
			int pointIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			PondWallpaperEngine app = (PondWallpaperEngine)this.service.renderer;
			app.onTouch(e.getX(pointIndex),  e.getY(pointIndex), e.getPressure(pointIndex));
			break;
		
		case MotionEvent.ACTION_MOVE:
			int pointerCount = e.getPointerCount();
			
			for(int i = 0; i < pointerCount; i++)
			{
				PondWallpaperEngine pond = (PondWallpaperEngine)this.service.renderer;
				pond.onTouch(e.getX(i), e.getY(i), e.getPressure(i));
			}
			
			break;
		}
	}
}
