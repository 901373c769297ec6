/*
 * Holds one owner's vertex and index counts, stride, data buffer with position and limit, and a
 * separate 15-byte header buffer.
 */
package valrarix._engine20;

import java.nio.ByteBuffer;

final class VertexStream {
	final StreamOwner owner;
	
	int vertexCount;
	int indexCount;
	int stride;
	ByteBuffer data;
	int position;
	int limit;
	
	// 15-byte buffer allocated up front
	ByteBuffer header;
	
	VertexStream(StreamOwner owner) {
		this.owner = owner;
		header = ByteBuffer.allocate(15);
	}
}
