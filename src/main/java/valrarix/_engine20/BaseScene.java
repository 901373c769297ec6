/*
 * Scene base that adds static no-op lifecycle hooks and releases the inherited render context's
 * meshes, textures and shaders, in that order.
 */
package valrarix._engine20;

public abstract class BaseScene extends SurfaceInfo {

	public static void onPause() {}
	public static void onResume() { }
	public static void onDestroy() {}
	
	/** Releases the meshes, textures and shaders of the render context, so they load afresh. */
	public final void initResources() {
		renderContext.meshes.unloadAll(renderContext.gl);
		renderContext.textures.unload(renderContext.gl);
		renderContext.shaders.unloadAll(renderContext.gl);
	}
}
