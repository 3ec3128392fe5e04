// Placeholder shader: lit, textured, with the shadow map of one light.
uniform mat4 u_modelviewprojection_matrix;
uniform mat4 u_model_matrix;
uniform mat4 u_light_modelviewprojection_matrix;
attribute vec4 a_position;
attribute vec2 a_texcoord0;
attribute vec3 a_normal;
varying vec2 v_texcoord0;
varying vec3 v_normal;
varying vec4 v_shadow;

void main() {
    v_texcoord0 = a_texcoord0;
    v_normal = (u_model_matrix * vec4(a_normal, 0.0)).xyz;
    v_shadow = u_light_modelviewprojection_matrix * a_position;
    gl_Position = u_modelviewprojection_matrix * a_position;
}
