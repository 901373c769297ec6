package valrarix._engine20;

import android.opengl.GLES20;

import java.nio.IntBuffer;

/**
 *	This is a basic kind of FrameBuffer object that works with OpenGL ES 2.0.
 *  FrameBuffers are rendering targets (as opposed to a draw target like the screen, or a native surface).
 *	Attachments are created with the same size as the FrameBuffer.<br><br>
 * 
 *  This implementation creates one color texture attachment and one depth
 *  renderbuffer attachment. It only supports 2D textures.
 */
public final class FrameBuffer
{
    private int id = 0;
    private FramebufferAttachment depthAttachment;
    private FramebufferAttachment colorAttachment;
	private FramebufferAttachment stencilAttachment;
	int width;
	int height;
	
    /**
     * Creates a usable framebuffer of a set size.
     * It will create a color texture attachment and a depth renderbuffer attachment.
     * 
     * @param glApi			GL interface used to create the FrameBuffer
     * @param width			Width of the FrameBuffer in pixels.
     * @param height		Height of the FrameBuffer in pixels.
     */
    public FrameBuffer(GlApi glApi, int width, int height)
    {
    	// id is always 0 in a fresh object, so this check never fires.
    	if (id > 0)
    	{
    		throw new RuntimeException("Called FrameBuffer.create() after already created.");
    	}
    	
    	this.width = width;
    	this.height = height;

    	// Create and bind the FBO
    	IntBuffer ret = Utility.newIntBuffer(1);
        glApi.glGenFramebuffers(1, ret);
        id = ret.get(0);
        glApi.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, id);
        
        // Create color attachment
        colorAttachment = new FramebufferAttachment(this, glApi, GLES20.GL_TEXTURE_2D, GLES20.GL_RGBA);
        // Attach color to FBO
        attach(glApi, GLES20.GL_COLOR_ATTACHMENT0, colorAttachment);
        // Create depth attachment
        depthAttachment = new FramebufferAttachment(this, glApi, GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16);
        // Attach depth to FBO
        attach(glApi, GLES20.GL_DEPTH_ATTACHMENT, depthAttachment);
        // Other attachments not supported
        
        // Unbind the FBO
        glApi.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }
    
    /**
     * Textures attach at level 0 and renderbuffers as renderbuffers; other kinds are skipped.
     */
    private static void attach(GlApi glApi, int attachmentPoint, FramebufferAttachment a)
    {
    	if (a.isTexture())
    	{
    		glApi.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, attachmentPoint, GLES20.GL_TEXTURE_2D, a.getId(), 0);
    	}
    	else if (a.isRenderbuffer())
    	{
    		glApi.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, attachmentPoint, GLES20.GL_RENDERBUFFER, a.getId());
    	}
    }
    
    /**
     * 
     * @return the width of the FrameBuffer in pixels
     */
    public final int getWidth()
    {
    	return width;
    }
    
    /**
     * Binds the FrameBuffer and makes it the currently active rendering target.
     */
    public final void bind(GlApi glApi)
    {
    	glApi.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, id);
    }
    
    /**
     * 
     * @return the height of the FrameBuffer in pixels
     */
    public final int getHeight()
    {
    	return height;
    }
    
    /**
     * Destroys the FrameBuffer and any components it is referencing.
     * After that, you should just clear any references so it can be garbage collected. 
     */
    public final void destroy(GlApi glApi)
    {
    	// Bind the frame buffer
    	glApi.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, id);
    	// Delete the color attachement
    	if(colorAttachment != null)
    	{
	    	// The color attachment is a texture, but it is detached here through the renderbuffer
	    	// call.
	    	glApi.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_RENDERBUFFER, 0);
	    	colorAttachment.destroy(glApi);
	    	colorAttachment = null;
    	}
    	// Delete the depth attachement
    	if(depthAttachment != null)
    	{
    		glApi.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, 0);
    		depthAttachment.destroy(glApi);
    		depthAttachment = null;
    	}
    	// Delete the stencil attachement
    	if(stencilAttachment != null)
    	{
    		glApi.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_STENCIL_ATTACHMENT, GLES20.GL_RENDERBUFFER, 0);
    		stencilAttachment.destroy(glApi);
    		// Clears depthAttachment rather than stencilAttachment, leaving the stencil reference
    		// set.
    		depthAttachment = null;
    	}    	    	
    	// Other attachments not supported   	
    	// Unbind the frame buffer
    	glApi.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    	// Delete the frame buffer
    	IntBuffer ret = Utility.newIntBuffer(1);
    	// Rewinds after put so GL reads the id from position 0.
    	ret.put(id);
    	ret.position(0);
        glApi.glDeleteFramebuffers(1, ret);
    }
    
	/**
	 * Returns the GL Texture ID for this FrameBuffer.<br>
	 * <br>If this value is <b>0</b>, it means your FrameBuffer
	 * does not have a color attachment and cannot be bound as a texture.
	 * 
	 * @return An OpenGL texture ID of the FrameBuffer 
	 */
	public final int getTextureId() {
		// Returns 0 when the color attachment is gone, as after destroy.
		if(colorAttachment != null && colorAttachment.isTexture())
			return colorAttachment.getId();
		else
			return 0;
	}
	
}
