/*
 * Darts the koi away after a tap: enter aims at a point 25 to 35 units off, tilted up to 10
 * degrees from the heading; update finishes once the fish is settled within 2 units of it.
 */
package valrarix.koipond;

import valrarix._engine20.MathUtil;

final class FlipState implements FishState 
{
	final Koi fish;
	float timer;
	

	FlipState(Koi fish)
	{
		this.fish = fish;
	}
	
	@Override
	public final void enter() 
	{
		this.fish.setTargetAngle(this.fish.rotation.angle);
		this.fish.turnSpeed = 0.0f;
		
		this.fish.flipVector.set(0f, -MathUtil.randomRange(25f, 35f), 0f);
		this.fish.flipVector.rotate(-this.fish.rotation.angle + MathUtil.randomRange(-10f, 10f));
		this.fish.flipVector.add(this.fish.position);
		
		this.fish.settled = false;
		// The target equals the current angle, so this call settles at once and copies flipVector
		// into aimVector for the velocity below.
		this.fish.updateMotion(3.0f);
		
		this.fish.velocity.set(this.fish.aimVector);
		this.fish.velocity.subtract(this.fish.position);
		this.fish.velocity.normalize();
		this.fish.velocity.scale((MathUtil.randomRange(4.5f, 6.5f) * 7.0f));

		this.timer = 2.0f;
	}
	
	@Override
	public final boolean update(float td) 
	{
		this.fish.updateMotion(td);
		// Floored at 1, so the animation starts at double speed and slows to normal.
		this.timer = Math.max(this.timer - td, 1.0f);
		
		this.fish.animPlayer.update(this.timer * td);
		
		boolean isFinished;
		isFinished = (this.fish.position.distanceTo(this.fish.aimVector) < 2.0f);
		isFinished &= this.fish.settled;
		return isFinished;
	}
}
