package valrarix._engine20;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * 
 * Drawable that tints the body bitmap with the color given to setColorFilter
 * and draws the result centered horizontally within its bounds.
 * 
 */

final class TintedBitmapDrawable extends Drawable
{
	private Bitmap bodyBitmap;
	private Bitmap overlayBitmap;
	private Canvas offscreen;
	private int tintColor;
	
	@Override
	public final void draw(Canvas canvas)
	{
		// Get bounds for place to draw
		Rect bounds = getBounds();
		// Centered horizontally. The body's center sits at three quarters of the bounds height:
		// bounds 200 high and body 40 high give y = 150 - 20 = 130.
		float x = (bounds.width() - bodyBitmap.getWidth()) / 2.0f;
		float y = bounds.height() * (3.0f / 4.0f) - (bodyBitmap.getHeight() / 2.0f);
		
		// Draw image using temporary canvas
		offscreen.drawColor(0, PorterDuff.Mode.CLEAR);
		// Clearing first removes the previous frame. SRC_ATOP then paints the tint only where the
		// body has alpha, so transparent areas stay transparent.
		offscreen.drawBitmap(bodyBitmap, 0, 0, null);
		offscreen.drawColor(tintColor, PorterDuff.Mode.SRC_ATOP);
		
		// Draw temp bitmap on real canvas
		canvas.drawBitmap(overlayBitmap, x, y, null);
	}

	@Override
	public final int getOpacity()
	{
		// Translucent because the tinted body keeps its own transparency.
		return PixelFormat.TRANSLUCENT;
	}

	/**
	 * Alpha is ignored. Only the tint color affects drawing.
	 */
	@Override
	public final void setAlpha(int alpha)
	{
		// Nothing
	}

	@Override
	public final void setColorFilter(int color, PorterDuff.Mode duffs)
	{
		// Only the color is kept. The given mode is ignored, because draw always tints with
		// SRC_ATOP.
		tintColor = color;
	}

	@Override
	public final void setColorFilter(ColorFilter cf)
	{
		// Nothing
	}
}
