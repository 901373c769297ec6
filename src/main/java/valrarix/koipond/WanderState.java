/*
 * Swims the koi to random points: enter picks a fresh goal, and update finishes once the fish is
 * settled within 2 units of its aim.
 */
package valrarix.koipond;

import valrarix._engine20.MathUtil;

final class WanderState implements FishState
{
	final Koi fish;
	private float wanderTimer;
	
	
	WanderState(Koi fish)
	{
		this.fish = fish;
		this.wanderTimer = 0.0f;
	}
	

	@Override
	public final void enter() 
	{
		this.fish.placeTarget(this.fish.position, this.fish.flipVector, this.fish.aimVector, false);
		this.fish.settled = false;
		this.wanderTimer = 0.0f;
	}

	
	@Override
	public final boolean update(float td) 
	{
		if(this.fish.settled)
		{
			this.wanderTimer += td;
			
			if(this.wanderTimer > 2.0f)
			{
				this.wanderTimer = 0.0f;
				boolean bigTurn = MathUtil.randomBoolean();
				
				// After every 2 seconds settled, a coin flip swings the aim 15 to 45 degrees;
				// settled stays true, so steering follows it at once.
				if(bigTurn)
					this.fish.placeTarget(this.fish.position, this.fish.aimVector, this.fish.aimVector, true);
			}
		}
		
		this.fish.updateMotion(td);
		
		float distance = this.fish.position.distanceTo(this.fish.aimVector);
		boolean isFinished = (distance < 2.0f);
		isFinished &= this.fish.settled;
		return isFinished;
	}
}
