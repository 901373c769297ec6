/*
 * Holds one particle's state and moves it from its start values toward its end values over its
 * lifetime. update turns age / lifetime into a weight and interpolates position, scale, rotation
 * and, from the owning emitter, colour. It then integrates the interpolated position into
 * displacement. draw sends displacement, colour, scale and rotation to the already-bound shader
 * and draws the mesh. The emitter calls reset, sets the displacement and then calls updateFlags
 * before the first update, because update reads the flags that updateFlags derives.
 */
package valrarix._engine20;

/***************************************************************************
 * Particle
 ***************************************************************************/
public final class Particle {
    /**
     * Accumulated offset sent to the shader; each update adds position times elapsed to it.
     */
    protected Vector3 displacement;
    protected Vector3 position;
    protected Vector3 scale;
    protected FloatColor color;
    
    protected float rotation;
    protected float age;
    
    public Vector3 startPosition;
    public Vector3 endPosition;
    public Vector3 startScale;
    public Vector3 endScale;
    public float startRotation;
    public float endRotation;
    
    public float lifetime;
    public boolean alive;
    
    ParticleEmitter emitter;
    
    /**
     * Set by updateFlags. When false, update leaves the current rotation or scale at whatever
     * value it already holds.
     */
    private boolean hasRotation;
    private boolean hasScale;
    
    
    /***********************************************************************
     * reset
     ***********************************************************************/
    final void reset() {
        // Restores the start and end defaults, a zero age and a lifetime of 1; the current colour,
        // scale and rotation are not touched.
        this.displacement.set(0f, 0f, 0f);
        this.age = 0.f;
        this.startPosition.set(0f, 0f, 0f);
        this.endPosition.set(0f, 0f, 0f);
        this.startScale.set(1f, 1f, 1f);
        this.endScale.set(1f, 1f, 1f);
        this.startRotation = 0f;
        this.endRotation = 0f;
        this.lifetime = 1f;
    }
    
    
    /***********************************************************************
     * draw
     *   Draws this particle using the specified shader data and mesh data.
     *   It's expected that the vertex buffers and shader have already been
     *   bound.
     ***********************************************************************/
    public final void draw(RenderContext context,
                           ShaderProgram shaderData,
                           Mesh meshBuffer) {
        //Displacement, color, scale and rotation uniforms
        shaderData.setVec3(context.gl, 27, this.displacement);
        // Each call sets one uniform on the already-bound program, and drawElements then draws
        // with buffers the caller has bound.
        shaderData.setColor(context.gl, this.color);
        shaderData.setVec3(context.gl, 29, this.scale);
        shaderData.setFloat(context.gl, 30, this.rotation);
        meshBuffer.drawElements(context.gl);
    }
    
    
    /***********************************************************************
     * update
     *   Updates the particle state.
     *   Returns true if the particle is still alive.
     ***********************************************************************/
    public final boolean update(float elapsed) {
        this.age += elapsed;
        
        // A particle is still live when age equals lifetime exactly, which gives a weight of 1.
        if (this.age > this.lifetime) {
            this.alive = false;
            return false;
        } else {
            // w2 runs from 0 to 1 over the lifetime, and w1 = 1 - w2. With lifetime 2 and age 0.5,
            // w2 = 0.25, so a position.y going from start 1 to end 0 is 0.75.
            float w2 = this.age / this.lifetime;
            float w1 = 1.f - w2;
            
            //Position
            float x = this.startPosition.x * w1 + this.endPosition.x * w2;
            float y = this.startPosition.y * w1 + this.endPosition.y * w2;
            float z = this.startPosition.z * w1 + this.endPosition.z * w2;
            this.position.set(x, y, z);
            
            //Color
            if (this.emitter.hasColorGradient) {
                // Without colour keys, the colour blends linearly between the emitter's start and
                // end colours.
                if (this.emitter.colorKeys == null) {
                    float r = this.emitter.startColor.r * w1 + this.emitter.endColor.r * w2;
                    float g = this.emitter.startColor.g * w1 + this.emitter.endColor.g * w2;
                    float b = this.emitter.startColor.b * w1 + this.emitter.endColor.b * w2;
                    float a = this.emitter.startColor.a * w1 + this.emitter.endColor.a * w2;
                    this.color.set(r, g, b, a);
                } else {
                    FloatColor outC = this.color;
                    FloatColor[] colors = this.emitter.colorKeys;
                    
                    //Get the range to lerp across
                    int lastKey = colors.length - 1;
                    // w2 is scaled across the gaps between keys. With 3 keys and w2 = 0.75,
                    // scaledW = 1.5, so keys 1 and 2 are blended at 0.5. At w2 = 1, t1 = 2 and t2
                    // is clamped to 2, which gives the last key.
                    float scaledW = w2 * lastKey;
                    int t1 = (int) scaledW;
                    int t2 = t1 + 1;
                    if (t1 >= lastKey) t1 = lastKey;
                    if (t2 >= lastKey) t2 = lastKey;
                    
                    scaledW -= t1;
                    FloatColor.lerp(outC, colors[t1], colors[t2], scaledW);
                }
            }
            
            //Scale
            if (this.hasScale) {
                x = this.startScale.x * w1 + this.endScale.x * w2;
                y = this.startScale.y * w1 + this.endScale.y * w2;
                z = this.startScale.z * w1 + this.endScale.z * w2;
                this.scale.set(x, y, z);
            }
            
            //Rotation
            if (this.hasRotation)
                this.rotation = this.startRotation * w1 + this.endRotation * w2;
            
            //Update displacement
            this.displacement.add(this.position.x * elapsed,
                                  this.position.y * elapsed,
                                  this.position.z * elapsed);
        }
        
        return true;
    }
    
    public final Vector3 getDisplacement() { return this.displacement; }
    
    /**
     * Marks rotation as used when either rotation is non-zero, and scale when any start or end
     * component differs from 1. This lets update skip values that stay at zero rotation or unit
     * scale throughout.
     */
    public final void updateFlags() {
        if (this.startRotation == 0f && this.endRotation == 0f)
            this.hasRotation = false;
        else
            this.hasRotation = true;
        
        if (this.startScale.x != 1f || this.startScale.y != 1f ||
            this.startScale.z != 1f || this.endScale.x != 1f ||
            this.endScale.y != 1f || this.endScale.z != 1f)
            this.hasScale = true;
        else
            this.hasScale = false;
    }
}
