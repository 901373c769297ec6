/*
 * Simulates one koi: each update runs the current behaviour (feeding, wandering or a tap-triggered
 * dart) and, when that behaviour reports done, alternates between feeding and wandering.
 * Behaviours set flipVector as the pending goal and clear settled; updateMotion turns the heading
 * toward targetAngle and, once within 20 degrees, copies flipVector into aimVector, which velocity
 * then chases. Rendering passes the gap between the heading and a lagging smoothed heading to the
 * shader.
 */
package valrarix.koipond;

import javax.microedition.khronos.opengles.GL10;

import valrarix._engine20.AnimPlayer;
import valrarix._engine20.Entity;
import valrarix._engine20.MathUtil;
import valrarix._engine20.Mesh;
import valrarix._engine20.RenderContext;
import valrarix._engine20.ShaderProgram;
import valrarix._engine20.Vector3;

public final class Koi extends Entity
{
	private FishState state;
	
	private WanderState wanderState;
	private FeedState feedState;
	private final FlipState flipState;
		
	float unwrappedAngle;
	/**
	 * True once the heading is within 20 degrees of targetAngle; until then aimVector keeps its
	 * old goal.
	 */
	boolean settled;
	float targetAngle;
	
	/**
	 * Pending destination; aimVector takes its value when the fish settles, and velocity steers
	 * toward aimVector.
	 */
	Vector3 flipVector;
	Vector3 aimVector;
	/**
	 * Seconds since the fish last settled or a behaviour reset it; drives the speed ramp.
	 */
	float stateTime;
	
	private Vector3 scratchVector;
	
	float turnSpeed;
	
	
	public Koi(float px, float pz)
	{
		this.unwrappedAngle = 0.0f;
		this.state = null;
		this.wanderState = new WanderState(this);
		this.feedState = new FeedState(this, this);
		this.flipState = new FlipState(this);
		this.settled = false;
		this.targetAngle = 0.0f;

		this.flipVector = new Vector3();
		this.aimVector = new Vector3();
		this.stateTime = 0.0f;
		
		this.scratchVector = new Vector3();
		
		this.turnSpeed = 0.0f;

		this.meshName = "koi";
		this.textureName = "koi1";
		this.shaderName = "koi";
		this.tag = "koi";
		this.visible = true;
		
		this.position.set(px, 20.0f, pz);
		this.velocity = new Vector3();
		
		float duration = MathUtil.randomRange(1.6f, 2.4f);
		this.animPlayer = new AnimPlayer(duration);
		
		// state is still null here, so the fish starts in feedState.
		this.chooseState();
	}
	
	
	void faceToward(float px, float py)
	{
		float dx = this.position.x - px;
		float dy = this.position.y - py;

		float angle = Vector3.angleDegrees(dx, dy);
		this.setTargetAngle(angle);
	}
	
	
	// Turns the fish toward its target angle and accelerates it toward the aim point.
	void updateMotion(float td)
	{
		float smoothing;
		
		if(this.settled)
			smoothing = 0.07f;
		else
			smoothing = 0.0125f;
		
		float angleDif = this.targetAngle - this.rotation.angle;
		// turnSpeed integrates the remaining angle and is clamped to plus or minus 80 below.
		this.turnSpeed = angleDif / 45.0f + this.turnSpeed;
		
		if(this.turnSpeed > 80.0f)
			this.turnSpeed = 80.0f;
		
		if(this.turnSpeed < -80.0f)
			this.turnSpeed = -80.0f;
		
		// While already turning toward the target, damping shrinks with the remaining angle down
		// to a factor of 0.25; otherwise the factor is 1. Example: angleDif 6, turnSpeed 10 gives
		// 10.13 times 0.65, about 6.59.
		float damping = angleDif / 15.0f;
		
		if(damping > 0.0f && this.turnSpeed > 0.0f)
		{
			if(damping > 0.75f)
				damping = 0.75f;
		}
		else if(damping < 0.0f && this.turnSpeed < 0.0f)
		{
			damping *= -1.0f;
			
			if(damping > 0.75f)
				damping = 0.75f;
		}
		else
		{
			damping = 0.75f;
		}
		
		this.turnSpeed = (damping + 0.25f) * this.turnSpeed;
		this.rotation.angle += this.turnSpeed * td;
		// Settled fish track the heading faster (0.07 per call) than turning ones (0.0125).
		this.unwrappedAngle = smoothing * this.rotation.angle + (1.0f - smoothing) * this.unwrappedAngle;
		
		// Once the fish faces its target closely enough, head for it.
		if(!this.settled && Math.abs(this.rotation.angle - this.targetAngle) < 20.0f)
		{
			this.aimVector.set(this.flipVector);
			this.stateTime = 0.0f;
			this.settled = true;
		}
		
		this.stateTime += td;
		
		Vector3 target = this.aimVector;
		float time = this.stateTime;
		float dx = target.x - this.position.x;
		float dy = target.y - this.position.y;
		float distance = (float)Math.sqrt(dx * dx + dy * dy);
		
		float speed;
		
		// Within 1.75 of the aim the speed tapers, down to 0.75 at distance zero; otherwise it
		// ramps from 0.75 to 6 over the first three seconds.
		if(distance < 1.75f)
			speed = 6.0f * (0.125f + distance / 2.0f);
		else if(time < 3.0f)
			speed = (float)((time / 3.0 * 0.875 + 0.125) * 6.0);
		else
			speed = 6.0f;
		
		float dirX;
		float dirY;
		
		if(distance > 0.0f)
		{
			dirX = dx / distance;
			dirY = dy / distance;
		}
		else
		{
			dirX = 0.0f;
			dirY = 0.0f;
		}
		
		// Velocity decays by 10 percent per call and gains 0.125 times speed along the aim, so at
		// speed 6 it levels off near 7.5.
		this.velocity.x *= 0.9f;
		this.velocity.y *= 0.9f;
		this.velocity.x = dirX * 1.25f * speed * 0.1f + this.velocity.x;
		this.velocity.y = dirY * 1.25f * speed * 0.1f + this.velocity.y;
		this.velocity.z = 0.0f;
	}
	
	
	void setTargetAngle(float angle)
	{
		this.targetAngle = angle;
		
		// Shift the current angle by a full turn when that brings it closer
		// to the target, so the fish turns the short way round.
		float currentDif = Math.abs(this.rotation.angle - this.targetAngle);
		
		// Example: angle 350, target 10 gives a gap of 340; the second test finds -10 only 20
		// away, so both angles drop by 360. Shifting unwrappedAngle too keeps the rendered gap
		// unchanged.
		if(Math.abs((this.rotation.angle + 360f) - this.targetAngle) < currentDif)
		{
			this.rotation.angle += 360f;
			this.unwrappedAngle += 360f;
		}
		
		if(Math.abs((this.rotation.angle - 360f) - this.targetAngle) < currentDif)
		{
			this.rotation.angle -= 360f;
			this.unwrappedAngle -= 360f;
		}
	}
	
	
	private void chooseState()
	{
		// From feeding it goes to wandering; from anything else, including null or the dart, to
		// feeding.
		this.state = (this.feedState == this.state) ? this.wanderState : this.feedState;
		this.state.enter(); 
	}
	
	
	@Override
	public final void update(float td)
	{
		super.update(td);
		
		if(this.state != null)
		{
			if(this.state.update(td))
				this.chooseState();
		}
	}
	
	
	@Override
	protected final void onTap(float wx, float wy, float wz, int fingerIndex)
	{
		super.onTap(wx, wy, wz, fingerIndex);
		
		// Any tap interrupts the current behaviour; when the dart ends, chooseState moves to
		// feeding.
		this.state = this.flipState;
		this.state.enter();
	}
	
	
	@Override
	protected final void onInit(RenderContext rc)
	{
		// Calculate bounding volumes, if necessary.
		if(this.centroid == null)
		{
			Mesh m = rc.meshes.getMesh(rc.gl, this.meshName);
			this.centroid = new Vector3(m.getCentroid());
			this.radius = 0.15f * this.scale.x;
		}

		super.onInit(rc);
	}
	
	
	@Override
	protected final void onRender(RenderContext rc, ShaderProgram sp)
	{
		// Offset between the actual and the smoothed heading.
		float angle = this.rotation.angle - this.unwrappedAngle;
		sp.setFloat(rc.gl, 30, angle);
		sp.setVec4(rc.gl, 37, 1.5f, 1.5f, 1.5f);
		sp.setVec4(rc.gl, 38, 0.5f, 0.5f, 0.5f);
		
		this.scratchVector.set(PondWallpaperEngine.lightDirection);
		this.scratchVector.rotate(this.rotation.angle);
		sp.setVec3(rc.gl, 27, this.scratchVector);
		
		// Premultiplied-alpha blending for this draw.
		rc.gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}
	
	
	public final void placeTarget(Vector3 fishPosition, Vector3 dst, Vector3 cur, boolean extraTurn)
	{
		// extraTurn swings cur about the fish by 15 to 45 degrees either way; otherwise a fresh
		// point is picked 4 to 40 units away in x on the other side of x = 0, with y within 20,
		// e.g. a fish at x 12 gets x between -40 and -4.
		if(extraTurn)
		{
			float angle = MathUtil.randomRange(15f, 45f);
			
			if(MathUtil.randomBoolean() == true)
				angle *= -1f;
			
			dst.set(cur);
			dst.subtract(fishPosition);
			dst.rotate(angle);
			dst.add(fishPosition);
		}
		else
		{
			float px = MathUtil.randomRange(4f, 40f);
			float py = MathUtil.randomRange(-20f, 20f);
			
			if(fishPosition.x > 0f)
				px *= -1f;
	
			dst.set(px, py, fishPosition.z);			
		}
		
		this.faceToward(dst.x, dst.y);
	}

	
	public final void dropFood(FoodPellet fp)
	{
		// A null pellet changes nothing; otherwise the pellet is locked and feeding restarts, even
		// mid-dart.
		if(fp != null)
		{
			this.feedState.setFood(fp);
			this.state = this.feedState;
			this.state.enter();
		}
	}
	
}
