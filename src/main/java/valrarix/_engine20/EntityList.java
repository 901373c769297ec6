package valrarix._engine20;

import java.util.ArrayList;

/**
 * A set of entities updated and drawn together. The settings and touch threads add and remove
 * entities while the render thread updates and draws them, so every method holds the list's lock;
 * update and draw walk a copy, so an entity may destroy itself or others while they run.
 */
public final class EntityList
{
	/** findNear's search radius, in world units */
	private static final float NEAR_RADIUS = 4.0f;
	
	private final ArrayList<Entity> entities = new ArrayList<Entity>();
	private Entity[] walk = new Entity[0];
	
	// projection * view of the last draw, and its inverse for taps
	private final Matrix viewProjection = new Matrix();
	private final Matrix inverseViewProjection = new Matrix();
	private final Matrix modelViewProjection = new Matrix();
	private final float[] point = new float[4];
	
	
	public final synchronized void add(Entity entity)
	{
		entity.pond = this;
		this.entities.add(entity);
	}
	
	
	final synchronized void remove(Entity entity)
	{
		if(this.entities.remove(entity))
			entity.pond = null;
	}
	
	
	private int copyEntities()
	{
		int count = this.entities.size();
		this.walk = this.entities.toArray(this.walk);
		return count;
	}
	
	
	public final synchronized void update(float td)
	{
		int count = this.copyEntities();
		
		for(int i = 0; i < count; i++)
		{
			Entity entity = this.walk[i];
			this.walk[i] = null;
			
			// Skips entities destroyed earlier in this update.
			if(entity.pond == this)
				entity.update(td);
		}
	}
	
	
	/**
	 * Draws every visible entity with the context's current view and projection, and keeps where
	 * each one landed on screen for touch().
	 */
	public final synchronized void draw(RenderContext rc)
	{
		Matrix.multiply(this.viewProjection, rc.inverseViewMatrix, rc.viewMatrix);
		
		int count = this.copyEntities();
		
		for(int i = 0; i < count; i++)
		{
			Entity entity = this.walk[i];
			this.walk[i] = null;
			
			if(entity.pond != this || !entity.visible)
			{
				entity.projected = false;
				continue;
			}
			
			entity.draw(rc);
			
			// Project the centroid with the model matrix the entity was drawn with.
			Matrix.multiply(this.modelViewProjection, this.viewProjection, rc.modelMatrix);
			Vector3 c = entity.centroid;
			if(c != null)
				transform(this.point, this.modelViewProjection.values, c.x, c.y, c.z, 1.0f);
			else
				transform(this.point, this.modelViewProjection.values, 0.0f, 0.0f, 0.0f, 1.0f);
			
			// Behind the camera nothing can be touched.
			float w = this.point[3];
			entity.projected = (w > 0.0f);
			entity.projectedX = this.point[0] / w;
			entity.projectedY = this.point[1] / w;
			entity.projectedZ = this.point[2] / w;
		}
	}
	
	
	// out = m * (x, y, z, w), m column-major
	private static void transform(float[] out, float[] m, float x, float y, float z, float w)
	{
		for(int row = 0; row < 4; row++)
			out[row] = m[row] * x + m[4 + row] * y + m[8 + row] * z + m[12 + row] * w;
	}
	
	
	public final synchronized Entity[] getByTag(String tag)
	{
		ArrayList<Entity> found = new ArrayList<Entity>();
		
		for(Entity entity : this.entities)
		{
			if(tag.equals(entity.tag))
				found.add(entity);
		}
		
		return found.toArray(new Entity[found.size()]);
	}
	
	
	public final synchronized int countByTag(String tag)
	{
		int count = 0;
		
		for(Entity entity : this.entities)
		{
			if(tag.equals(entity.tag))
				count++;
		}
		
		return count;
	}
	
	
	public final synchronized void removeByTag(String tag)
	{
		for(int i = this.entities.size() - 1; i >= 0; i--)
		{
			Entity entity = this.entities.get(i);
			
			if(tag.equals(entity.tag))
			{
				this.entities.remove(i);
				entity.pond = null;
			}
		}
	}
	
	
	/**
	 * Returns the entity with the tag nearest to (x, y, z) within 4 units, or null.
	 */
	public final synchronized Entity findNear(float x, float y, float z, String tag)
	{
		Entity nearest = null;
		float nearestDistance = NEAR_RADIUS;
		
		for(Entity entity : this.entities)
		{
			if(!tag.equals(entity.tag))
				continue;
			
			float distance = entity.position.distanceTo(x, y, z);
			
			if(distance < nearestDistance)
			{
				nearest = entity;
				nearestDistance = distance;
			}
		}
		
		return nearest;
	}
	
	
	/**
	 * Taps the entity drawn under the screen point (x, y), in pixels with y growing upward on a
	 * width by height viewport. An entity is under the point when the point lies within its
	 * radius, read as a fraction of half the screen's shorter side, of where the last draw
	 * projected its centroid; of several, the one whose centre is nearest wins.
	 */
	public final synchronized void touch(float x, float y, float width, float height)
	{
		float halfSide = Math.min(width, height) * 0.5f;
		Entity hit = null;
		float hitDistance = 0.0f;
		
		for(Entity entity : this.entities)
		{
			if(!entity.projected || entity.radius <= 0.0f)
				continue;
			
			float sx = (entity.projectedX + 1.0f) * 0.5f * width;
			float sy = (entity.projectedY + 1.0f) * 0.5f * height;
			float distance = Vector3.distance2d(x - sx, y - sy);
			
			if(distance <= entity.radius * halfSide && (hit == null || distance < hitDistance))
			{
				hit = entity;
				hitDistance = distance;
			}
		}
		
		if(hit != null)
		{
			// The touched world point at the entity's depth.
			Matrix.invert(this.inverseViewProjection, this.viewProjection);
			float nx = x / width * 2.0f - 1.0f;
			float ny = y / height * 2.0f - 1.0f;
			transform(this.point, this.inverseViewProjection.values, nx, ny, hit.projectedZ, 1.0f);
			float w = this.point[3];
			hit.onTap(this.point[0] / w, this.point[1] / w, this.point[2] / w, 0);
		}
	}
}
