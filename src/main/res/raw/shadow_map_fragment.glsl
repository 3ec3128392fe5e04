// Placeholder shader: writes each point's distance from the light, scaled to 0..1.
precision mediump float;
varying float v_depth;

void main() {
    gl_FragColor = vec4(v_depth, v_depth, v_depth, 1.0);
}
