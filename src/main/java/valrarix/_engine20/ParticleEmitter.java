/*
 * Spawns, ages and draws a fixed pool of Particle objects, and animates a frame index for the
 * emitter's own mesh. update either releases a one-shot burst or builds up a spawn count from a
 * timer. It then walks the pool: live particles are aged, dead slots are reused for new ones until
 * the count runs out, and liveCount tracks the live total. draw binds the named mesh, shader and
 * texture once, places the model matrix at the given point, and draws the current frame and then
 * every live particle.
 */
package valrarix._engine20;

/***************************************************************************
 * ParticleEmitter
 ***************************************************************************/
public final class ParticleEmitter {
    protected Particle[] particles;
    protected String texture;
    protected String mesh;
    protected String shader;
    protected ParticleModifier modifier;
    protected FloatColor startColor;
    protected FloatColor endColor;
    protected FloatColor[] colorKeys;
    protected float jitterX;
    protected float jitterY;
    protected float jitterZ;
    
    protected float lifetime;
    private float timer;
    private float nextSpawn;
    protected float spread;
    private int liveCount;
    protected int frameCount;
    protected int frameOffset;
    protected float frameRate;
    
    public boolean triggered;
    protected int burstCount;
    protected int currentFrame;
    private float elapsed;
    
    /**
     * Caps continuous spawning through liveCount; the pool size itself is particles.length.
     */
    static final int MAX_PARTICLES = 32;
    
    /**
     * Read by each Particle to decide whether to interpolate colour.
     */
    boolean hasColorGradient;
    
    
    /***********************************************************************
     * drawParticles
     *   Draws the emitter's current frame, then all live particles.
     ***********************************************************************/
    private void drawParticles(RenderContext context,
                               float x,
                               float y,
                               float z) {
        Mesh meshBuffer = context.meshes.getMesh(context.gl, this.mesh);
        ShaderProgram shaderData = context.shaders.getProgram(this.shader);
        
        //Update mesh and program
        context.useProgram(shaderData);
        context.textures.bindTextureID(context.gl, this.texture);
        
        //Set position
        context.modelMatrix.setIdentity();
        context.modelMatrix.translate(x, y, z);
        // Matrices are synced once for the whole emitter; particles only change their own uniforms
        // before drawing.
        context.syncMatrices();
        
        //Draw current frame
        meshBuffer.renderFrame(context.gl, shaderData, this.currentFrame, -1, 0f);
        
        //Draw particles
        for (int i = 0; i < this.particles.length; i++) { 
            Particle p = this.particles[i];
            
            if (p.alive)
                p.draw(context, shaderData, meshBuffer);
        }
        
        Mesh.unbindBuffers(context.gl);
    }
    
    
    /***********************************************************************
     * update
     ***********************************************************************/
    public void update(float tpf) {
        //Update the birth timer
        int spawnCount = 0;
        if (this.triggered) {
            // A positive burstCount spawns that many particles at once and clears triggered, so a
            // burst fires once per trigger.
            if (this.burstCount > 0) {
                spawnCount = this.burstCount;
                this.triggered = false;
            } else if (this.liveCount < MAX_PARTICLES) {
                this.timer += tpf;
                // Continuous mode treats lifetime as the spawn interval, shifted by nextSpawn.
                // With lifetime 0.5, nextSpawn 0 and timer 0.4, a 0.3 step gives 0.7, one spawn,
                // and 0.2 left on the timer.
                while (this.timer + this.nextSpawn > this.lifetime) {
                    this.timer -= this.lifetime - this.nextSpawn;
                    this.nextSpawn = MathUtil.randomRange(-this.spread, this.spread);
                    ++spawnCount;
                }
            }
        }
        
        //Update live particles and spawn new ones if necessary
        for (int i = 0; i < this.particles.length; i++) {
            Particle p = this.particles[i];
            
            if (p.alive) {
                if (!p.update(tpf))
                    this.liveCount--;
            } else if (spawnCount > 0) {
                float elapsedTime = 1e-3f;
                // When several particles are due in one continuous step, the earliest are
                // pre-aged. With spawnCount 3 they are advanced by 2 lifetimes, then 1 lifetime,
                // then 0.001, because spawnCount drops after each spawn.
                if (spawnCount > 1 && this.burstCount == 0)
                    elapsedTime = this.lifetime * ((float)spawnCount - 1);
                
                //Reset particle and create its displacement
                p.reset();
                Vector3 disp = p.getDisplacement();
                if (this.modifier == null) {
                    // Each axis gets a random offset only when its jitter exceeds 0.01; otherwise
                    // that axis stays at 0.
                    disp.set((this.jitterX > 0.01f) ? MathUtil.randomRange(-this.jitterX, this.jitterX) : 0.f,
                             (this.jitterY > 0.01f) ? MathUtil.randomRange(-this.jitterY, this.jitterY) : 0.f, 
                             (this.jitterZ > 0.01f) ? MathUtil.randomRange(-this.jitterZ, this.jitterZ) : 0.f);
                } else {
                    //The modifier is not applied here.
                }
                
                //Activate particle
                p.alive = true;
                p.updateFlags();
                
                //Advance the new particle by its spawn offset; one aged past its lifetime is not live
                // If every slot is alive, leftover spawnCount is dropped for this frame.
                if (p.update(elapsedTime))
                    this.liveCount++;
                spawnCount--;
            }
        }
        
        
        //Update the current frame
        if (this.frameCount > 0) {
            this.elapsed += tpf;
            // Frames cycle from 0 to frameCount inclusive. frameRate 10, elapsed 0.35, offset 2
            // and frameCount 4 give (3 + 2) % 5 = 0.
            this.currentFrame = (int)(this.elapsed * this.frameRate);
            this.currentFrame += this.frameOffset;
            this.currentFrame %= this.frameCount + 1;
        }
    }
    
    
    /***********************************************************************
     * draw
     *   Draws the emitter's current frame, then all live particles.
     ***********************************************************************/
    public void draw(RenderContext context, float x, float y, float z) {
        drawParticles(context, x, y, z);
    }
    public void draw(RenderContext context, Vector3 position) {
        drawParticles(context, position.x, position.y, position.z);
    }
}
