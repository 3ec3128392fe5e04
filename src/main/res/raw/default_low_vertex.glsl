// Placeholder shader: lit per vertex, textured, no shadow.
uniform mat4 u_modelviewprojection_matrix;
uniform mat4 u_model_matrix;
uniform vec4 u_mat_ambient;
uniform vec4 u_mat_diffuse;
uniform vec4 u_light_ambient;
uniform vec4 u_light_diffuse;
uniform vec3 u_light_direction;
attribute vec4 a_position;
attribute vec2 a_texcoord0;
attribute vec3 a_normal;
varying vec2 v_texcoord0;
varying vec4 v_color;

void main() {
    float diffuse = max(dot(normalize((u_model_matrix * vec4(a_normal, 0.0)).xyz), normalize(u_light_direction)), 0.0);
    v_color = vec4((u_mat_ambient * u_light_ambient + u_mat_diffuse * u_light_diffuse * diffuse).rgb, u_mat_diffuse.a);
    v_texcoord0 = a_texcoord0;
    gl_Position = u_modelviewprojection_matrix * a_position;
}
