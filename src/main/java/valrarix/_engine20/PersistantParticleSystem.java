/*
 * Keeps a fixed pool of 32 particles that never leave the system. update advances every live
 * particle and respawns any dead one at once through particleSetup. render draws all live
 * particles with one shared mesh, shader and texture, placed relative to a given origin.
 * Subclasses customise it by overriding newParticle, particleSetup, renderStart and renderEnd.
 * Particle has public fields that callers edit and private copies taken in update, so render
 * always draws the state captured at the last update.
 */
package valrarix._engine20;

public class PersistantParticleSystem
{
	protected static final int _maxParticles = 32;
	
	protected String meshName = "plane_16x16";
	protected String shaderName = "p_basic";
	protected String texName = "fifty_percent_grey";
	
	protected float spawnRate = 1.0f;
	protected float spawnRateVariance = 0.2f;
	protected float spawnRangeX = 0.0f;
	protected float spawnRangeY = 0.0f;
	protected float spawnRangeZ = 0.0f;
	protected GlobalRand.Domain spawnDomain = null;
	
	protected int animLastFrame = 0;
	protected float animFramerate = 20.0f;
	protected int animFrameOffset = 0;
	
	public boolean enableSpawning = true;
	
	private int _numParticles = 0;
	/**
	 * Filled once in the constructor; after that the slots are reused and never replaced.
	 */
	private Particle[] _particles = new Particle[_maxParticles];
	
	private int _animCurrentFrame = 0;
	private float _animTimeElapsed = 0.0f;
	
	public class Particle
	{
		public Vector3 velocity = new Vector3();
		public Vector3 scale = new Vector3();
		public Vector4 color = new Vector4();
		public float angle = 0.0f;
		public boolean alive = false;
		
		protected Vector3 _position = new Vector3();
		
		private Vector3 _velocity = new Vector3();
		private Vector3 _scale = new Vector3();
		private Vector4 _color = new Vector4();
		private float _angle = 0.0f;
		private float _timeElapsed = 0.0f;
		
		/**
		 * Color is not reset, so a respawned particle keeps its previous color unless
		 * particleSetup sets a new one.
		 */
		void reset()
		{
			_position.set(0,0,0);
			_timeElapsed = 0.0f;
			
			velocity.set(0,0,0);
			scale.set(1,1,1);
			angle = 0.0f;
		}
		
		void modifyPosition(float x, float y, float z)
		{
			_position.x += x;
			_position.y += y;
			_position.z += z;
		}
		
		public Vector3 getPosition()
		{
			return _position;
		}
		
		/**
		 * Moves the position by the velocity just copied, e.g. velocity (2,0,0) over 0.5 s adds 1
		 * to x. A false result makes the system decrement its live count, but this method always
		 * returns true.
		 */
		public boolean update(float timeDelta)
		{
			_timeElapsed += timeDelta;
			
			_velocity.set(velocity);
			_scale.set(scale);
			_color.set(color);
			_angle = angle;
			
			_position.add(_velocity.x*timeDelta, _velocity.y*timeDelta, _velocity.z*timeDelta);
			
			return true;
		}
		
		public void render(RenderManager rm, ShaderProgram shader, Mesh mesh)
		{
			// Position, color, scale and rotation uniforms
			shader.setUniform(rm.gl, 27, _position);
			shader.setUniform(rm.gl, 37, _color);
			shader.setUniform(rm.gl, 29, _scale);
			shader.setUniform(rm.gl, 30, _angle);
			
			mesh.renderFrame_render(rm.gl);
		}
	};
	
	public PersistantParticleSystem()
	{
		for(int i = 0; i < _particles.length; i++)
		{
			// Calls newParticle, so a subclass override supplies the Particle type used for every
			// slot.
			_particles[i] = newParticle();
		}
	}
	
	public Particle newParticle()
	{
		return new Particle();
	}
	
	public void update(float timeDelta)
	{
		for(int i = 0; i < _particles.length; i++)
		{
			if(_particles[i].alive)
			{
				boolean result = _particles[i].update(timeDelta);
				if(result == false)
				{
					_numParticles--;
				}
			}
			else if(_particles[i].alive == false)
			{
				// A dead slot respawns in the same frame, and the tiny 0.001 s step fills the
				// render copies before the particle is first drawn.
				particleSetup(_particles[i]);
				_particles[i].update(0.001f);
				_numParticles++;
			}
		}
		
		if(animLastFrame > 0)
		{
			_animTimeElapsed += timeDelta;
			// The frame comes from total elapsed time: 0.5 s at 20 fps gives 10, plus an offset of
			// 0, and 10 modulo (animLastFrame 7 + 1) gives frame 2.
			_animCurrentFrame = (int)(_animTimeElapsed * animFramerate);
			_animCurrentFrame += animFrameOffset;
			_animCurrentFrame %= (animLastFrame + 1);
		}
	}
	
	public void render(RenderManager rm, Vector3 systemOrigin)
	{
		render(rm, systemOrigin.x, systemOrigin.y, systemOrigin.z);
	}
	
	public void render(RenderManager rm, float originX, float originY, float originZ)
	{
		Mesh mesh = rm.meshManager.getMeshByName(rm.gl, meshName);
		ShaderProgram shader = rm.shaderManager.getProgram(shaderName);
		
		rm.bind(shader);
		rm.texManager.bindTextureID(rm.gl, texName);
		rm.matModel.setIdentity();
		rm.matModel.translate(originX, originY, originZ);
		rm.bindTransforms();
		
		renderStart(rm);
		
		// Mesh state is set up once for the current animation frame, so each particle only sets
		// its own uniforms and draws.
		mesh.renderFrame_setup(rm.gl, shader, _animCurrentFrame, -1, 0.0f);
		for(int i = 0; i < _particles.length; i++)
		{
			if(_particles[i].alive)
			{
				_particles[i].render(rm, shader, mesh);
			}
		}
		mesh.renderFrame_clear(rm.gl);
		
		renderEnd(rm);
	}
	
	protected void renderStart(RenderManager rm)
	{
		// Override me
	}
	
	protected void renderEnd(RenderManager rm)
	{
		// Override me
	}
	
	/**
	 * With no spawn domain, each axis gets a uniform offset in [-range, range] around the origin,
	 * e.g. spawnRangeX 2 gives x in [-2, 2]. A range of 0.01 or less leaves that axis at 0. If a
	 * domain is set, it replaces the ranges entirely.
	 */
	public void particleSetup(Particle p)
	{
		p.reset();
		
		Vector3 particlePos = p.getPosition();
		
		if(spawnDomain == null)
		{
			float rX = 0.0f;
			float rY = 0.0f;
			float rZ = 0.0f;
			
			if(spawnRangeX > 0.01f)
				rX = GlobalRand.floatRange(-spawnRangeX, spawnRangeX);
				
				if(spawnRangeY > 0.01f)
					rY = GlobalRand.floatRange(-spawnRangeY, spawnRangeY);
			
			if(spawnRangeZ > 0.01f)
				rZ = GlobalRand.floatRange(-spawnRangeZ, spawnRangeZ);
			
			particlePos.set(rX, rY, rZ);
		}
		else
		{
			spawnDomain.generate(particlePos);
		}
		p.alive = true;
	}
}
