/*
 * Holds camera settings and caches derived matrices, recomputing them lazily when their dirty
 * flags are set. Mode 0 builds a perspective frustum with an identity view, and any other mode
 * builds an orthographic projection with a look-at view from eye, center and up. Each update also
 * rebuilds modelViewMatrix from the projection and view matrices as they stand at that moment.
 */
package valrarix._engine20;

public final class CameraMatrices
{
	protected boolean dirty;
	private boolean projectionDirty, viewDirty;
	
	private int mode; // View Mode: Orthographic vs Perspective
	private float orthoLeft, orthoRight, orthoBottom, orthoTop;
	private float frustumLeft, frustumRight, frustumBottom, frustumTop, frustumNear, frustumFar;
	
	private Vector3 eye, center, up;
	
	// Calculated matrices
	private Matrix projectionMatrix = new Matrix();
	private Matrix viewMatrix = new Matrix();
	private Matrix modelViewMatrix = new Matrix();
	
	private void updateProjection()
	{
		if( mode == 0 ) {
			projectionMatrix.frustum( frustumLeft, frustumRight, frustumBottom, frustumTop, frustumNear, frustumFar );
		}
		else {
			projectionMatrix.ortho( orthoLeft, orthoTop, orthoRight, orthoBottom );
		}
		Matrix.multiply( this.modelViewMatrix, this.projectionMatrix, this.viewMatrix );
		this.projectionDirty = false;
	}
	
	private void updateView()
	{
		if( mode == 0 ) {
			this.viewMatrix.setIdentity();
		}
		else {
			this.viewMatrix.lookAt( eye.x, eye.y, eye.z, center.x, center.y, center.z, up.x, up.y, up.z );
		}
		Matrix.multiply( this.modelViewMatrix, this.projectionMatrix, this.viewMatrix );
		this.viewDirty = false;
	}
	
	public final Matrix getProjection()
	{
		if( projectionDirty ) {
			this.updateProjection();
		}

		return this.projectionMatrix;
	}
	
	public final Matrix getView()
	{
		if( viewDirty ) { 
			this.updateView();
		}
		
		return this.viewMatrix;
	}
	
	/**
	 * The view is refreshed before the projection, so the final multiply in updateProjection sees
	 * both current matrices.
	 */
	public final Matrix getModelView()
	{
		if( viewDirty ) {
			this.updateView();
		}

		if( projectionDirty ) {
			this.updateProjection();
		}

		return this.modelViewMatrix;
	}
}
