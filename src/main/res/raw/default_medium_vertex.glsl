// Placeholder shader: lit per pixel, textured, no shadow.
uniform mat4 u_modelviewprojection_matrix;
uniform mat4 u_model_matrix;
attribute vec4 a_position;
attribute vec2 a_texcoord0;
attribute vec3 a_normal;
varying vec2 v_texcoord0;
varying vec3 v_normal;

void main() {
    v_texcoord0 = a_texcoord0;
    v_normal = (u_model_matrix * vec4(a_normal, 0.0)).xyz;
    gl_Position = u_modelviewprojection_matrix * a_position;
}
