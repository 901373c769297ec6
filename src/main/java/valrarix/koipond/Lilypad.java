/*
 * A floating lilypad that bobs around a fixed origin.
 */
package valrarix.koipond;

import valrarix._engine20.Entity;
import valrarix._engine20.MathUtil;
import valrarix._engine20.Vector3;
import valrarix._engine20.Wobble;

public final class Lilypad extends Entity
{
	private Vector3 origin;
	
	public Lilypad(float x, float y, float z)
	{
		this.textureName = "lilypad";
		this.shaderName = "simple";
		this.tag = "plant";
		
		this.position.set(x, y, z);
		this.origin = new Vector3(this.position);
		
		this.rotation.set(1f, 0f, 0f, 180f);
		
		// A random starting age puts each pad at a different point of the wobble.
		this.age += MathUtil.randomRange(0f, 45f);
	}
	
	
	@Override
	public final void update(float td)
	{
		super.update(td);
		
		float dx = Wobble.offset(this.age, 0.051f);
		float dy = Wobble.offset(this.age, 0.042f);
		
		// Rebuilding from origin each frame means the offsets never accumulate.
		this.position.set(this.origin);
		this.position.add(dx, dy, 0);
	}
}
