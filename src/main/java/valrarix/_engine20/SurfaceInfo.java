/*
 * A drawing surface seen from the engine: the render context that draws to it and its size in
 * pixels. RenderContext takes the viewport from it when no renderer hosts the context.
 */
package valrarix._engine20;

public abstract class SurfaceInfo {
	public RenderContext renderContext;
	
	public abstract int getWidth();
	public abstract int getHeight();
}
