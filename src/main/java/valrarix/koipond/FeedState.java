package valrarix.koipond;

final class FeedState implements FishState 
{
	final Koi fish;
	
	public FoodPellet food;
	private Koi owner;
	
	
	public FeedState(Koi fish, Koi owner)
	{
		this.fish = fish;
		this.food = null;
		// owner is passed on to findNearestFood.
		this.owner = owner;
	}
	
	
	private void seekFood()
	{
		if(this.food != null)
		{
			this.fish.flipVector.set(this.food.position.x, this.food.position.y, this.fish.position.z);
			this.fish.faceToward(this.food.position.x, this.food.position.y);
		}
		
		// Reset the state timer and wait for the fish to face the food again.
		this.fish.stateTime = 0.0f;
		this.fish.settled = false;
	}

	
	@Override
	public final void enter() 
	{
		this.seekFood();
	}
	

	public final void setFood(FoodPellet f)
	{
		// The pellet is locked while targeted; it is unlocked if eaten elsewhere.
		f.lock();
		this.food = f;
	}
	
	
	@Override
	public final boolean update(float td) 
	{
		// . . this block checks the food's LIVING status
		if(this.food != null)
		{
			if(this.food.isEaten())
			{
				this.food.unlock();
				this.food = null;
			}
		}
		
		// Feeding moves at 2.25× time, so the fish turns and swims faster.
		this.fish.updateMotion(2.25f * td);
		
		if(this.food != null)
		{
			// . . this block checks for eating
			float distance = this.fish.position.distanceTo(this.food.position);
			
			// Eating clears the food without unlocking it.
			if(distance < 1.5f)
			{
				this.food.eat();
				this.food = null;
			}
		}
		
		if(this.food == null)
		{
			// . . is going to need a food pellet
			FoodPellet f = FoodPellet.findNearestFood(this.fish.pond, this.owner);
			
			// With no food left the state is finished and the fish returns to wandering.
			if(f == null)
			{
				// No food left.
				return true;
			}
			else
			{
				this.setFood(f);
				this.seekFood();
			}
		}
		
		return false;
	}

	
}
