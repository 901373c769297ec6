/*
 * Holds one variable's GL location and component count, linked to its owning program.
 */
package valrarix._engine20;

final class ShaderVariable {
	final ShaderProgram owner;
	public final int location;
	public final int size;
	
	public ShaderVariable(ShaderProgram owner, int location, int size) {
		this.owner = owner;
		this.location = location;
		this.size = size;
	}
}
