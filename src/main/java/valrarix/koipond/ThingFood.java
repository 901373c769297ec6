/*
 * A food pellet that spins, waits to be eaten and removes itself. Calling eat hides it by zeroing
 * its scale, and the next update deletes it; an uneaten pellet is deleted after 30 seconds.
 * foodForFish chooses among uneaten pellets near a fish's depth, and register and unregister
 * adjust a count of fish tied to the pellet.
 */
package valrarix.koipond;

import valrarix._engine20.GlobalRand;
import valrarix._engine20.Thing;
import valrarix._engine20.ThingManager;

/*************************************************************************************************
** Fish food.
*************************************************************************************************/
public class ThingFood extends Thing
{
    private boolean hasBeenEaten = false;
    private int numFish = 0;

    //=====================================================================
    public ThingFood(float x, float y, float z)
    {
        this.meshName = "food";
        this.shaderName = "simple";
        this.texName = "food";
        // Random tilt axis in x and y and a random starting angle.
        float angle = GlobalRand.floatRange(0.0f, 360.0f);
        this.angles.set(GlobalRand.floatRange(-1.0f, 1.0f),
                        GlobalRand.floatRange(-1.0f, 1.0f),
                        0.0f, angle);
        // Scale also sets spin speed in update.
        float scaleFactor = GlobalRand.floatRange(0.6f, 0.9f);
        this.scale.set(scaleFactor);

        // Set position.
        this.origin.set(x, y, z);

        // Set targetname.
        this.targetName = "food";
    }

    //=====================================================================
    @Override
    public void update(float timeDelta)
    {
        super.update(timeDelta);

        // Remove ourselves once we've been eaten.
        if(hasBeenEaten)
        {
            // Deleted on the first update after being eaten.
            delete();
        }

        // Rotate ourself at our scale.
        this.angles.a += 360.0f * timeDelta * this.scale.x;

        // Remove ourselves after a long time.
        if(sTimeElapsed > 30.0f)
        {
            // After 30 seconds it is marked eaten, so foodForFish skips it, and deleted.
            hasBeenEaten = true;
            delete();
        }
    }

    //=====================================================================
    public boolean eaten()
    {
        return hasBeenEaten;
    }

    //=====================================================================
    public void eat()
    {
        hasBeenEaten = true;
        unregister();
        // Zero scale hides it until the next update deletes it.
        this.scale.set(0.0f, 0.0f, 0.0f);
    }

    //=====================================================================
    public void register()
    {
        // Raises the fish count; unregister, which eat also calls, lowers it.
        numFish++;
    }

    //=====================================================================
    public void unregister()
    {
        numFish--;
    }

    //=====================================================================
    /** Pick a random uneaten food at roughly the same depth as the fish. */
    public static ThingFood foodForFish(ThingManager tm, ThingKoi fish)
    {
        Thing[] foodList = tm.getByTargetname("food");
        ThingFood selectedFood = null;
        for(Thing f : foodList)
        {
            // Null entries in the list are skipped.
            if(f == null) continue;
            ThingFood food = (ThingFood)f;
            // Matches must be uneaten and within 1.0 in depth; each later match replaces the pick
            // on a coin flip, so with matches A, B, C the odds are 1/4, 1/4 and 1/2, and null
            // comes back when nothing matches.
            if(!food.eaten() &&
               (Math.abs(food.origin.z - fish.origin.z) < SceneSpawner.KOI_INCREMENT_Z) &&
               ((selectedFood == null) || (!GlobalRand.flipCoin())))
            {
                selectedFood = food;
            }
        }

        return selectedFood;
    }

    //=====================================================================
}
