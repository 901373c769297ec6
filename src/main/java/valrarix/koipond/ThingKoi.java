/*
 * Steers one koi around the pond: each update runs the current behavior, either wandering to
 * random destinations or chasing food, and falls back to wandering when that behavior reports it
 * is done. Both behaviors move through updateMove, which turns the heading toward the target angle
 * and only copies the pending destination into the active one once the heading is within 20
 * degrees. Velocity is then eased toward the active destination, and a lagging copy of the heading
 * drives the tail at render time.
 */
package valrarix.koipond;

import javax.microedition.khronos.opengles.GL10;

import valrarix._engine20.AnimPlayer;
import valrarix._engine20.GlobalRand;
import valrarix._engine20.RenderManager;
import valrarix._engine20.ShaderProgram;
import valrarix._engine20.Thing;
import valrarix._engine20.Vector3;

public class ThingKoi extends Thing {

	private static final float MOVE_SPEED = 1.25f;
	private static final float TURN_SPEED = 80.0f;
	
	/**
	 * Trails angles.a by smoothing; the gap between them is the tail rotation, and both shift
	 * together whenever the heading is unwrapped by 360.
	 */
	private float _tailAngleAccum = 0.0f;
	
	private interface Behavior {
		public void start();
		public boolean update(float timeDelta);
	}
	
	private Behavior currentBehavior = null;
	
	// Normal swimmy movement
	private class SwimToDestination implements Behavior {
		private float mindChangeTime = 0.0f;
		
		public void start() {
			selectNewDestination(origin, _fishNewDestPos, _fishDestPos, false, false);
			_fishDoMovement = false;
			mindChangeTime = 0.0f;
		}

		public boolean update(float timeDelta) {
			boolean arrived = true;
			
			if (_fishDoMovement) {
				// Only while moving, each time more than 2 seconds pass, a coin flip swings the
				// active destination 15 to 45 degrees around the fish; writing straight into
				// _fishDestPos skips the turn-in-place wait.
				mindChangeTime += timeDelta;
				if (mindChangeTime > 2.0f) {
					mindChangeTime = 0.0f;
					if (GlobalRand.flipCoin()) {
						selectNewDestination(origin, _fishDestPos, _fishDestPos, true, false);
					}
				}
			}
			
			updateMove(timeDelta);
			
			// Finishing also needs _fishDoMovement, so being near the previous destination during
			// the initial turn does not end the behavior.
			arrived = origin.distanceTo(_fishDestPos) < 2.0f;
			
			return arrived && _fishDoMovement;
		}
	}
	private SwimToDestination swimToDestination = new SwimToDestination();
	
	// Swim towards food, eat food, select new food to swim towards
	private class EatFood implements Behavior {
		public ThingFood destFood = null;
		private ThingKoi parent = null;
		
		public EatFood(ThingKoi fish) {
			parent = fish;
		}
		
		public void start() {
			setMovementForDestFood();
		}

		private void setMovementForDestFood() {
			_fishNewDestPos.set(destFood.origin.x, destFood.origin.y, origin.z);
			setDestAngle(destFood.origin.x, destFood.origin.y);
			_fishMoveTime = 0.0f;
			_fishDoMovement = false;
		}
		
		public boolean update(float timeDelta) {
			// Invalidate the current destfood if something else has eaten it
			if ((destFood != null) && destFood.eaten()) {
				destFood.unregister();
				destFood = null;
			}
			
			// Passing 2.25 times the step makes turning and the move-time ramp run faster than
			// when wandering.
			updateMove(2.25f * timeDelta);
			
			if ((destFood != null) && (origin.distanceTo(destFood.origin) < 1.5f)) {
				destFood.eat();
				destFood = null;
			}
			
			// Food was just eaten or never set; with no further food for this fish the behavior
			// ends.
			if (destFood == null) {
				// find new food
				ThingFood scratch = ThingFood.foodForFish(owner, parent);
				if (scratch == null) {
					// done eating!
					return true;
				} else {
					setFood(scratch);
					setMovementForDestFood();
				}
			}
			
			return false;
		}
		
		public void setFood(ThingFood food) {
			food.register();
			destFood = food;
		}
	}
	private EatFood eatFood = new EatFood(this);
	
	private boolean _fishDoMovement = false;
	private float _fishDestAngle = 0.0f;
	private Vector3 _fishNewDestPos = new Vector3();
	private Vector3 _fishDestPos = new Vector3();
	private float _fishMoveTime = 0.0f;
	
	private Vector3 lightDirection = new Vector3();
	
	public ThingKoi(float x, float y, float z) {
		meshName = "koi";
		texName = "koi1";
		shaderName = "koi";
		targetName = "koi";
		
		origin.set(x, y, z);
		velocity = new Vector3();
		
		float animDuration = GlobalRand.floatRange(1.6f, 2.4f);
		anim = new AnimPlayer(0, 23, animDuration, true);
		
		selectNewBehavior();
	}
	
	public void update(float timeDelta) {
		super.update(timeDelta);
		
		if (currentBehavior != null) {
			boolean finished = currentBehavior.update(timeDelta);
			if (finished) {
				selectNewBehavior();
			}
		}
	}
	
	public void eat(ThingFood food) {
		if (food != null) {
			eatFood.setFood(food);
			currentBehavior = eatFood;
			currentBehavior.start();
		}
	}
	
	private void selectNewBehavior() {
		currentBehavior = swimToDestination;
		currentBehavior.start();
	}
	
	protected void renderAdditions(RenderManager rm, ShaderProgram sp) {
		// Heading minus its smoothed copy, so sharp turns bend the tail.
		float delta = (angles.a - _tailAngleAccum);
		// tail rotation
		sp.setUniform(rm.gl, 30, delta);
			
		// scale and offset
		sp.setUniform(rm.gl, 37,     1.5f, 1.5f, 1.5f, 1.0f);
		sp.setUniform(rm.gl, 38,    0.5f, 0.5f, 0.5f, 1.0f);
		
		// todo - rotationZ average?
		lightDirection.set(IsolatedRenderer.lightDirection);
		lightDirection.rotateAroundZ(angles.a);
		// light direction
		sp.setUniform(rm.gl, 27, lightDirection);
		
		rm.gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}
	
	
	private void updateMove(float timeDelta) {
		// Tail smoothing mixes 0.07 while moving but 1/80 while turning in place, so the tail lags
		// more in turns; heading 100, tail 80 and mix 0.07 give 81.4.
		updateAngleZ(timeDelta, _fishDoMovement ? 0.07f : (1.0f / 80.0f));
		if (!_fishDoMovement && (Math.abs(angles.a - _fishDestAngle) < 20.0f)) {
			_fishDestPos.set(_fishNewDestPos);
			_fishMoveTime = 0.0f;
			_fishDoMovement = true;
		}
		
		_fishMoveTime += timeDelta;
		velocityTowardsDestination(_fishDestPos, 1.0f, _fishMoveTime);		
	}
	
	private void velocityTowardsDestination(Vector3 dest, float speedMult, float moveTime) {
		float xDelta = dest.x - origin.x;
		float yDelta = dest.y - origin.y;
		
		float length = (float)Math.sqrt(xDelta * xDelta + yDelta * yDelta);
		
		float speedMod = 6.0f;
		speedMod *= speedMult;
		// Base speed 6 shrinks near the target, e.g. length 1 gives 6*(0.125+0.5)=3.75; otherwise
		// the first 3 seconds ramp it, e.g. 0.25 at time 0 and 2 at time 1.
		if (length < 1.75f) {
			// Slow down as we get close
			speedMod *= 0.125f + length / 2.0f;
		} else if (moveTime < 3.0f) {
			// Add a slow start
			speedMod *= (0.125 + moveTime * 0.875) / 3.0;
		}
		
		// normalize
		if (length > 0.0f) {
			xDelta /= length;
			yDelta /= length;
		} else {
			xDelta = 0.0f;
			yDelta = 0.0f; 
		}
	
		// Each call keeps 90% of the old velocity and adds 0.125*speedMod along the direction,
		// 0.75 at full speed 6.
		velocity.x *= 0.9f;
		velocity.y *= 0.9f;
		
		velocity.x += MOVE_SPEED * xDelta * speedMod * 0.1f;
		velocity.y += MOVE_SPEED * yDelta * speedMod * 0.1f;
		velocity.z = 0.0f;
	}
	
	/**
	 * maintainFacing rotates the current destination about the start by 15 to 45 degrees either
	 * way; otherwise x in 4 to 40 is put on the side opposite the start's x (offscreen forces 40)
	 * and y is in -20 to 20.
	 */
	public void selectNewDestination(Vector3 startVector, Vector3 destVector, Vector3 currentDestPos, boolean maintainFacing, boolean offscreen) {
		if (maintainFacing) {
			float angle = GlobalRand.floatRange(15.0f, 45.0f);
			if (GlobalRand.flipCoin()) {
				angle *= -1.0f;
			}
			
			destVector.set(currentDestPos);
			destVector.subtract(startVector);
			destVector.rotateAroundZ(angle);
			destVector.add(startVector);
		} else {			
			float destX = GlobalRand.floatRange(4.0f, 40.0f);
			float destY = GlobalRand.floatRange(-20.0f, 20.0f);
			
			if (startVector.x > 0.0f) {
				destX *= -1.0f;
			}
		
			if (offscreen) {
				destX = 40.0f;
			}
			
			destVector.set(destX, destY, startVector.z);
		}
		
		setDestAngle(destVector.x, destVector.y);
	}
	
	private void setDestAngle(float newDestX, float newDestY) {
		setDestAngle(
				Vector3.angleFrom2dVector(
					(origin.x - newDestX), 
					(origin.y - newDestY)));
		
	}
	
	/**
	 * Unwraps the heading by 360 when that is closer to the target so turns take the short way:
	 * heading 350, target 10 becomes -10, a 20 degree turn instead of 340.
	 */
	private void setDestAngle(float newDestAngle) {
		_fishDestAngle = newDestAngle;
		
		float delta = Math.abs(angles.a - _fishDestAngle);
		
		if (Math.abs((angles.a + 360.0f) - _fishDestAngle) < delta) {
			angles.a += 360.0f;
			_tailAngleAccum += 360.0f;
		} else if (Math.abs((angles.a - 360.0f) - _fishDestAngle) < delta) {
			angles.a -= 360.0f;
			_tailAngleAccum -= 360.0f;
		}
	}
	
	private static final float ROTDECAY_CAP = 0.75f;
	private static final float ONE_MINUS_ROTDECAY_CAP = 1.0f - ROTDECAY_CAP;
	private float aVelocity = 0.0f;
	/**
	 * Angular velocity gains aDelta/45, is clamped to 80, then multiplied by 0.25 plus a term that
	 * is 0.75 unless velocity and aDelta share a sign, where it is |aDelta|/15 capped at 0.75;
	 * aDelta 3 with positive velocity multiplies by 0.45, braking near the target.
	 */
	void updateAngleZ (float timeDelta, float mix) {
		float aDelta = _fishDestAngle - angles.a;
		
		float turnSpeedMod = aDelta / 45.0f;
		aVelocity += turnSpeedMod;
		
		if (aVelocity > TURN_SPEED) { aVelocity = TURN_SPEED;}
		if (aVelocity < -TURN_SPEED) { aVelocity = -TURN_SPEED;}
		
		float dampen = aDelta / 15.0f;
		if ((dampen > 0) && (aVelocity > 0)) {
			if (dampen > ROTDECAY_CAP) { dampen = ROTDECAY_CAP; }
		} else if ((dampen < 0) && (aVelocity < 0)) {
			dampen *= -1.0f;
			if (dampen > ROTDECAY_CAP) { dampen = ROTDECAY_CAP; }
		} else {
			dampen = ROTDECAY_CAP;
		}
		
		aVelocity *= ONE_MINUS_ROTDECAY_CAP + dampen;
		
		angles.a += aVelocity * timeDelta;
		
		float oneMinusMix = 1.0f - mix;
		_tailAngleAccum = (angles.a * mix + _tailAngleAccum * oneMinusMix);
	}
}
