/*
 * Fixed ring buffer of 40 preallocated FloatColor slots that can be shared between threads: add
 * writes values into the next free slot, take hands back the oldest filled one, and both lock the
 * queue.
 */
package valrarix.koipond;

import valrarix._engine20.FloatColor;

final class DropQueue
{
	private final FloatColor[] circles;
	private int readIndex;
	private int writeIndex;
	private static final int CIRCLE_QUEUE_SIZE = 40;
	
	public DropQueue()
	{
		circles = new FloatColor[CIRCLE_QUEUE_SIZE];
		
		for (int i = 0; i < CIRCLE_QUEUE_SIZE; i++)
		{
			circles[i] = new FloatColor((byte) 0);
		}
		
		readIndex = writeIndex = 0;
	}
	
	private static int nextIndex(int index)
	{
		if (++index >= CIRCLE_QUEUE_SIZE)
		{
			index = 0;
		}
		
		return index;
	}
	
	public final synchronized FloatColor take()
	{
		// Nothing to take?
		if (readIndex == writeIndex)
		{
			return null;
		}
		
		// Get the item, advance the read index, return it
		FloatColor circle = circles[readIndex];
		readIndex = nextIndex(readIndex);
		return circle;
	}
	
	public final synchronized void add(float x, float y, float radius,
			float magnitude)
	{
		// Drop the item if the queue is full
		if (((writeIndex + 1) % CIRCLE_QUEUE_SIZE) != readIndex)
		{
			circles[writeIndex].set(x, y, radius, magnitude);
			writeIndex = nextIndex(writeIndex);
		}
	}
}
