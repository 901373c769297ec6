// Koi: blends the two animation frames, bends the body behind its centre (+y; the koi heads along
// -y) by the lag of the smoothed heading (u_float_angle, degrees) and lights it in model space:
// u_vec3_translation is the light direction turned into the fish's frame, u_color_0 the lit and
// u_color_1 the shaded gain.
uniform mat4 u_mtx_modelviewproj;
uniform float u_float_blendamount;
uniform float u_float_angle;
uniform vec3 u_vec3_translation;
uniform vec4 u_color_0;
uniform vec4 u_color_1;

attribute vec3 a_position;
attribute vec3 a_normal;
attribute vec3 a_position_blend;
attribute vec3 a_normal_blend;
attribute vec2 a_texcoord_0;

varying vec2 v_texcoord;
varying vec3 v_light;

void main()
{
	vec3 position = mix(a_position, a_position_blend, u_float_blendamount);
	vec3 normal = normalize(mix(a_normal, a_normal_blend, u_float_blendamount));
	
	float bend = radians(u_float_angle) * clamp(position.y, 0.0, 1.0);
	mat2 turn = mat2(cos(bend), sin(bend), -sin(bend), cos(bend));
	position.xy = turn * position.xy;
	normal.xy = turn * normal.xy;
	
	float lit = dot(normal, u_vec3_translation) * 0.5 + 0.5;
	v_light = mix(u_color_1.rgb, u_color_0.rgb, lit);
	v_texcoord = a_texcoord_0;
	gl_Position = u_mtx_modelviewproj * vec4(position, 1.0);
}
