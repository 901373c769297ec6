package valrarix._engine20;

/**
 * Takes two points and a control point between them that shapes the path.
 * This path shape is called a quadratic bezier curve. It has functions for
 * calculating the point at a specific offset, or the forward vector, and
 * for the approximate length of the curve.
 *
 */
public class CurvedPath {
	
	private Vector3
			start = new Vector3(0.0f,0.0f,0.0f),
			end = new Vector3(0.0f,0.0f,0.0f),
			bezier = new Vector3(0.0f,0.0f,0.0f);
	private float length;
	
	public CurvedPath(
			float startX, float startY, float startZ,
			float endX, float endY, float endZ,
			float bezierX, float bezierY, float bezierZ) {

		start.set(startX, startY, startZ);
		end.set(endX, endY, endZ);
		bezier.set(bezierX, bezierY, bezierZ);

		calculateLength();
	}
	
	public CurvedPath(Vector3 aStart, Vector3 aEnd, Vector3 aBezier) {
		start.set(aStart);
		end.set(aEnd);
		bezier.set(aBezier);
		calculateLength();
	}

	/**
	 * Get the point at the specified offset (zero is the start and 1.0 is the end).
	 * An offset outside that range returns extrapolated points.
	 * @param x The offset along the path.
	 */
	public Vector3 solveForOffset(float x) {
		Vector3 r = new Vector3();
		solveForOffset(x, r);
		return r;
	}

	public void solveForOffset(float x, Vector3 writeTo) {
		// Quadratic bezier: (1-x)^2*start + 2(1-x)x*bezier + x^2*end. At x = 0.5 the weights are
		// 0.25, 0.5 and 0.25, so start 0, bezier 2, end 0 gives 1.
		float	invX = 1.0f - x,
				controlInvX = invX * invX,
				controlX = x * x,

				solvedX = start.x * controlInvX
						+ 2.0f * invX * x * bezier.x
						+ end.x * controlX,

				solvedY = start.y * controlInvX
						+ 2.0f * invX * x * bezier.y
						+ end.y * controlX,

				solvedZ = start.z * controlInvX
						+ 2.0f * invX * x * bezier.z
						+ end.z * controlX;
		writeTo.set(solvedX, solvedY, solvedZ);
	}

	/**
	 * Gets a normalized vector pointing in the direction of the curve at
	 * the specified offset.
	 * @param x The offset, with zero being the start and 1.0 being the end.
	 */
	public Vector3 tangentAtOffset(float x) {
		Vector3 r = new Vector3();
		tangentAtOffset(x, r);
		return r;
	}

	public void tangentAtOffset(float x, Vector3 writeTo) {
		// Difference of the two linear interpolations that make up the curve, which is half the
		// true derivative; normalizing drops that factor. If start, bezier and end all coincide
		// the vector is zero before normalizing.
		float	dX = (bezier.x + (end.x - bezier.x) * x)
						- (start.x + (bezier.x - start.x) * x),
				dY = (bezier.y + (end.y - bezier.y) * x)
						- (start.y + (bezier.y - start.y) * x),
				dZ = (bezier.z + (end.z - bezier.z) * x)
						- (start.z + (bezier.z - start.z) * x);
		writeTo.set(dX, dY, dZ);
		writeTo.normalize();
	}
	
	/**
	 * Gets the length of the curve.
	 */
	public float getLength() { return length; }
	
	// Approximates the length by summing straight segments at 0.05 offset steps
	private void calculateLength() {
		float totalLength = 0.0f, dist;
		// Allocates once per call, so calculateLength creates two vectors and reuses newPos for
		// the loop.
		Vector3 oldPos = solveForOffset(0.0f);
		Vector3 newPos = new Vector3();
		
		// The bound is 1.01 rather than 1.0 because float steps of 0.05 drift, and the last step
		// near 1.0 might otherwise be skipped. This gives about 20 chords, so the result is
		// slightly shorter than the true arc length.
		for (float position = 0.05f; position<1.01f; position += 0.05f) {
			solveForOffset(position, newPos);
			dist = oldPos.distanceTo(newPos);
			totalLength += dist;
			oldPos.set(newPos);
		}
		
		length = totalLength;
	}
}
