// Placeholder shader: flat-coloured lines.
uniform mat4 u_modelviewprojection_matrix;
attribute vec4 a_position;

void main() {
    gl_Position = u_modelviewprojection_matrix * a_position;
}
