// Water grid over the pond. The pond image is the screen-sized offscreen render, so the grid's
// 0..1 u is mapped to the visible part: u_vec3_translation is (start, edge) of that mapping.
// v is turned back up, since the grid's rows carry it flipped. The fluid's derivatives
// (a_texcoord_1) shift the lookup to refract the pond under the waves.
uniform mat4 u_mtx_modelviewproj;
uniform vec3 u_vec3_translation;

attribute vec3 a_position;
attribute vec2 a_texcoord_0;
attribute vec2 a_texcoord_1;

varying vec2 v_texcoord;

void main()
{
	vec2 screen = vec2(u_vec3_translation.x + a_texcoord_0.x * u_vec3_translation.y, 1.0 - a_texcoord_0.y);
	v_texcoord = screen + a_texcoord_1 * 0.1;
	gl_Position = u_mtx_modelviewproj * vec4(a_position, 1.0);
}
