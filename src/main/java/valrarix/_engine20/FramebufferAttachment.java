package valrarix._engine20;

import android.opengl.GLES20;

import java.nio.IntBuffer;

/**
 *	One surface of a FrameBuffer, with the owner's width and height: either a 2D texture
 *  (GL_TEXTURE_2D, e.g. GL_RGBA) that can later be sampled, or a renderbuffer
 *  (GL_RENDERBUFFER, e.g. GL_DEPTH_COMPONENT16).
 */
public final class FramebufferAttachment
{
	private final int target;
	private int id = 0;
	
    /**
     * Creates the texture or renderbuffer. Nothing stays bound afterwards.
     * 
     * @param owner			FrameBuffer whose size the attachment takes
     * @param glApi			GL interface used to create the attachment
     * @param target		GL_TEXTURE_2D or GL_RENDERBUFFER
     * @param format		Texture format or renderbuffer internal format
     */
    public FramebufferAttachment(FrameBuffer owner, GlApi glApi, int target, int format)
    {
    	this.target = target;
    	IntBuffer ret = Utility.newIntBuffer(1);
    	
    	if (isTexture())
    	{
    		glApi.glGenTextures(1, ret);
    		id = ret.get(0);
    		glApi.glBindTexture(GLES20.GL_TEXTURE_2D, id);
    		// No pixels are given: the texture is only written by rendering into it
    		glApi.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, owner.width, owner.height, 0, format, GLES20.GL_UNSIGNED_BYTE, null);
    		// No mipmaps and edge clamping, so a texture of any size is complete
    		glApi.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    		glApi.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    		glApi.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    		glApi.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    		glApi.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    	}
    	else if (isRenderbuffer())
    	{
    		glApi.glGenRenderbuffers(1, ret);
    		id = ret.get(0);
    		glApi.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, id);
    		glApi.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, format, owner.width, owner.height);
    		glApi.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
    	}
    }
    
    public final boolean isTexture()
    {
    	return target == GLES20.GL_TEXTURE_2D;
    }
    
    public final boolean isRenderbuffer()
    {
    	return target == GLES20.GL_RENDERBUFFER;
    }
    
    /**
     * @return the GL texture or renderbuffer name, 0 after destroy
     */
    public final int getId()
    {
    	return id;
    }
    
    /**
     * Deletes the texture or renderbuffer.
     */
    public final void destroy(GlApi glApi)
    {
    	IntBuffer ret = Utility.newIntBuffer(1);
    	ret.put(id);
    	ret.position(0);
    	if (isTexture())
    		glApi.glDeleteTextures(1, ret);
    	else if (isRenderbuffer())
    		glApi.glDeleteRenderbuffers(1, ret);
    	id = 0;
    }
}
