// Koi: lit texture, premultiplied by its alpha for the (ONE, ONE_MINUS_SRC_ALPHA) blend.
precision mediump float;

uniform sampler2D s_diffuse;

varying vec2 v_texcoord;
varying vec3 v_light;

void main()
{
	vec4 color = texture2D(s_diffuse, v_texcoord);
	gl_FragColor = vec4(color.rgb * v_light * color.a, color.a);
}
