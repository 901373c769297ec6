// Textured geometry: transforms by the combined matrix and passes the texture coordinate on.
uniform mat4 u_mtx_modelviewproj;

attribute vec3 a_position;
attribute vec2 a_texcoord_0;

varying vec2 v_texcoord;

void main()
{
	v_texcoord = a_texcoord_0;
	gl_Position = u_mtx_modelviewproj * vec4(a_position, 1.0);
}
