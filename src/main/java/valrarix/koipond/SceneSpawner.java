/*
 * Fills a ThingManager with the pond's populations: nine koi slots and a set of lily pads and
 * flowers. Both spawners count the manager's current things by target name and rebuild only when
 * forced or when the count is off, so repeated preference passes leave an unchanged scene alone.
 * Koi get evenly spaced depths; plants are scattered at random with a minimum spacing.
 */
package valrarix.koipond;

import valrarix._engine20.GlobalRand;
import valrarix._engine20.Thing;
import valrarix._engine20.ThingManager;

/*************************************************************************************************
** Scene management class for determining and presenting all pond-specific actors and geometry.
*************************************************************************************************/
public class SceneSpawner
{
    // Pond construction.
    public static final float KOI_EXTENT_X = 40.0f;
    public static final float KOI_EXTENT_Y = 20.0f;
    /**
     * Depth step between koi slots; foodForFish uses it as its depth tolerance.
     */
    public static final float KOI_INCREMENT_Z = 1.0f;

    //=====================================================================
    public static void spawnPond(ThingManager tm, String[] textures, int[] scales, boolean force)
    {
        // A forced call clears all koi so the count check below rebuilds them.
        if(force) tm.clearByTargetname("koi");
        if(tm.countByTargetname("koi") == 0)
        {
            // Create a pond matching the specified set of fish.
            for(int i = 0; i < 9; i++)
            {
                // Each scale step adds 10%: step 5 gives 1.5.
                float scale = (1.0f + ((float)scales[i] * 0.1f));
                // Slot i sits at depth i, so slots keep their depth even when an earlier one is
                // empty.
                spawnKoi(tm, textures[i], scale, ((float)i * KOI_INCREMENT_Z));
            }
        }
    }
    //---------------------------------------------------------------------
    public static ThingKoi spawnKoi(ThingManager tm, String texName, float scale, float zOffset)
    {
        ThingKoi koi = null;

        // The "nofish" texture leaves the slot empty and returns null.
        if(!texName.contentEquals("nofish"))
        {
            float x = GlobalRand.floatRange(-KOI_EXTENT_X, KOI_EXTENT_X);
            // Each koi starts at the y edge with a random x within ±40.
            float y = KOI_EXTENT_Y;
            float z = zOffset;
            koi = new ThingKoi(x, y, z);
            koi.texName = texName;
            // Depth scale is two-thirds of the other axes.
            koi.scale.set(scale, scale, scale * 0.66f);
            koi.angles.set(0, 0, 1.0f, 0.0f);
            tm.add(koi);
        }

        return koi;
    }

    //=====================================================================
    public static void spawnPlants(ThingManager tm, int numPads, int numFlowers)
    {
        int currentPlantCount = tm.countByTargetname("plant");
        // Only the total is compared, so changing the split at the same total keeps the existing
        // plants.
        if(currentPlantCount != (numPads + numFlowers))
        {
            tm.clearByTargetname("plant");
            int numPlants = numPads + numFlowers;
            for(int i = 0; i < numPlants; i++)
            {
                float xPos, yPos, zPos;
                // Retries random spots until no plant lies within 4 units of the candidate.
                while(true)
                {
                    xPos = GlobalRand.floatRange(-KOI_EXTENT_X, KOI_EXTENT_X);
                    yPos = GlobalRand.floatRange(-KOI_EXTENT_Y, KOI_EXTENT_Y);
                    zPos = GlobalRand.floatRange(14.0f, 16.0f);
                    // Positions shrink to 85%, giving x within ±34 and y within ±17, at depth 14
                    // to 16.
                    xPos *= 0.85f;
                    yPos *= 0.85f;
                    Thing nearest = tm.nearest(xPos, yPos, zPos, 4.0f, "plant");
                    if(nearest == null) break;
                }

                float scale = GlobalRand.floatRange(1.0f, 1.5f);
                ThingPlant t = new ThingPlant(xPos, yPos, zPos);
                t.scale.set(scale);

                // Pads are made first; the rest become flowers.
                if(numPads > 0)
                {
                    t.meshName = "lilypad" + GlobalRand.intRange(1, 5);
                    numPads--;
                }
                else
                {
                    t.meshName = "flower" + GlobalRand.intRange(1, 3);
                }
                tm.add(t);
            }
        }
    }
    //---------------------------------------------------------------------
}
