package valrarix._engine20;

/**
 * One drawable object of a scene: a mesh drawn with a shader and a texture at a position, rotation
 * and scale, moved by its velocity and animated by its AnimPlayer. An Entity lives in one
 * EntityList (its pond), which updates it, draws it and hands it taps.
 */
public class Entity
{
	/**
	 * Axis-angle rotation: the axis (x, y, z) need not be unit length, the angle is in degrees.
	 */
	public static final class Rotation
	{
		public float x;
		public float y;
		public float z = 1.0f;
		public float angle;
		
		public final void set(float x, float y, float z, float angle)
		{
			this.x = x;
			this.y = y;
			this.z = z;
			this.angle = angle;
		}
	}
	
	public String meshName;
	public String shaderName;
	public String textureName;
	/** Group name, used by EntityList's tag queries */
	public String tag;
	public boolean visible = true;
	
	public final Vector3 position = new Vector3();
	public Vector3 velocity = new Vector3();
	public final Rotation rotation = new Rotation();
	public final Vector3 scale = new Vector3(1.0f, 1.0f, 1.0f);
	
	/** Seconds this entity has been updated for */
	public float age;
	/** Frame player for animated meshes; null draws frame 0 only */
	public AnimPlayer animPlayer;
	
	/** Model-space centre of the bounding sphere; filled by onInit when not set before */
	public Vector3 centroid;
	/** Bounding radius used for taps, as a fraction of half the screen's shorter side */
	public float radius;
	
	/** The list this entity is in, or null */
	public EntityList pond;
	
	private boolean initialized = false;
	private final Matrix rotationMatrix = new Matrix();
	
	// Where the last draw projected the centroid, in normalized device coordinates
	float projectedX;
	float projectedY;
	float projectedZ;
	boolean projected = false;
	
	
	/**
	 * Advances age, moves by velocity and plays the animation.
	 */
	public void update(float td)
	{
		this.age += td;
		
		this.position.x += this.velocity.x * td;
		this.position.y += this.velocity.y * td;
		this.position.z += this.velocity.z * td;
		
		if(this.animPlayer != null)
			this.animPlayer.update(td);
	}
	
	
	/**
	 * Takes this entity out of its list; it is no longer updated or drawn.
	 */
	public void destroy()
	{
		if(this.pond != null)
			this.pond.remove(this);
	}
	
	
	/**
	 * Called once, on the render thread, before the first draw.
	 */
	protected void onInit(RenderContext rc)
	{
		if(this.centroid == null)
		{
			Mesh mesh = rc.meshes.getMesh(rc.gl, this.meshName);
			this.centroid = new Vector3(mesh.getCentroid());
		}
	}
	
	
	/**
	 * Called after the shader, texture and model matrix are set, before the mesh is drawn; sets
	 * whatever extra uniforms or state a subclass needs. The base entity needs none.
	 */
	protected void onRender(RenderContext rc, ShaderProgram sp)
	{
	}
	
	
	/**
	 * Called when a touch lands on this entity; (wx, wy, wz) is the touched world point at the
	 * entity's depth. The base entity ignores taps.
	 */
	protected void onTap(float wx, float wy, float wz, int fingerIndex)
	{
	}
	
	
	/**
	 * Binds shader, texture and model matrix and draws the mesh, blended between the animation's
	 * current and next frames.
	 */
	void draw(RenderContext rc)
	{
		if(!this.initialized)
		{
			this.onInit(rc);
			this.initialized = true;
		}
		
		ShaderProgram sp = rc.shaders.getProgram(this.shaderName);
		rc.useProgram(sp);
		sp.bindDiffuseSampler(rc.gl);
		rc.textures.bindTextureID(rc.gl, this.textureName);
		
		Matrix model = rc.modelMatrix;
		model.setIdentity();
		model.translate(this.position);
		
		// Angles turn clockwise seen from the tip of the axis, the sense Vector3.angleDegrees
		// measures headings in (from +y toward +x).
		Rotation r = this.rotation;
		if(r.angle != 0.0f && Vector3.length(r.x, r.y, r.z) > 0.0f)
		{
			android.opengl.Matrix.setRotateM(this.rotationMatrix.values, 0, -r.angle, r.x, r.y, r.z);
			this.rotationMatrix.buffer.position(0);
			this.rotationMatrix.buffer.put(this.rotationMatrix.values);
			this.rotationMatrix.buffer.position(0);
			Matrix.multiply(model, model, this.rotationMatrix);
		}
		
		model.scale(this.scale.x, this.scale.y, this.scale.z);
		
		this.onRender(rc, sp);
		
		Mesh mesh = rc.meshes.getMesh(rc.gl, this.meshName);
		
		if(this.animPlayer == null)
		{
			rc.drawMesh(mesh);
		}
		else
		{
			// A mesh with fewer frames than the player wraps the frame numbers round.
			int frameCount = mesh.frames.length;
			rc.syncMatrices();
			mesh.renderBlended(rc.gl, sp,
					this.animPlayer.getCurrentFrame() % frameCount,
					this.animPlayer.getNextFrame() % frameCount,
					this.animPlayer.getRemainder());
		}
	}
}
