/*
 * Makes a lily pad drift around its fixed spawn point, offsetting x and y each update by separate
 * sine waves of its elapsed time.
 */
package valrarix.koipond;

import valrarix._engine20.GlobalRand;
import valrarix._engine20.GlobalTime;
import valrarix._engine20.Thing;
import valrarix._engine20.Vector3;

public class ThingPlant extends Thing {

	private Vector3 anchor;
	
	public ThingPlant(float x, float y, float z) {
		texName = "lilypad";		
		shaderName = "simple";
		targetName = "plant";
		
		origin.set(x, y, z);
		anchor = new Vector3(origin);
		
		angles.set(1.0f, 0.0f, 0.0f, 180.0f);
		// A random start time keeps pads from drifting in step; origin is rebuilt from anchor each
		// update so offsets never accumulate.
		sTimeElapsed += GlobalRand.floatRange(0.0f, 45.0f);
	}
	
	public void update(float timeDelta) {
		super.update(timeDelta);
		
		float xOffset = GlobalTime.waveSin(sTimeElapsed, 0.0f, 0.65f, 0.0f, 0.051f);
		float yOffset = GlobalTime.waveSin(sTimeElapsed, 0.0f, 0.65f, 0.0f, 0.042f);
		
		origin.set(anchor);
		origin.add(xOffset, yOffset, 0);
	}
}
