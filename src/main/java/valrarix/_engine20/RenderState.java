package valrarix._engine20;

/**
 * The config PondWallpaperEngine asks for: RGB565 without a depth buffer. Its depth-tested pass
 * draws into its own FrameBuffer, which has a depth renderbuffer; the pass onto the window runs
 * with the depth test off.
 */
public final class RenderState extends DepthRgb565Config {
	public RenderState() {
		super( false );
	}
}
