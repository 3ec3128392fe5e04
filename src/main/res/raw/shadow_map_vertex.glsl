// Placeholder shader: writes each point's distance from the light, scaled to 0..1.
uniform mat4 u_modelviewprojection_matrix;
uniform mat4 u_modelview_matrix;
uniform float u_shadow_depth_offset;
uniform float u_shadow_depth_factor;
attribute vec4 a_position;
varying float v_depth;

void main() {
    v_depth = (-(u_modelview_matrix * a_position).z + u_shadow_depth_offset) * u_shadow_depth_factor;
    gl_Position = u_modelviewprojection_matrix * a_position;
}
