/*
 * Scene base that adds static no-op lifecycle hooks and loads the inherited render context's
 * meshes, textures and shaders, in that order.
 */
package valrarix._engine20;

public abstract class BaseScene extends SurfaceInfo {

	public static void onPause() {}
	public static void onResume() { }
	public static void onDestroy() {}
	
	/** Initializes the meshes, textures and shaders of the render context. */
	public final void initResources() {
		renderContext.meshes.init(renderContext.gl);
		renderContext.textures.init(renderContext.gl);
		renderContext.shaders.init(renderContext.gl);
	}
}
