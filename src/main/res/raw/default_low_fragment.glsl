// Placeholder shader: lit per vertex, textured, no shadow.
precision mediump float;
uniform vec4 u_mat_emissive;
uniform sampler2D s_texture0;
uniform sampler2D s_texture1;
uniform int u_enable_tex0;
uniform int u_enable_tex1;
varying vec2 v_texcoord0;
varying vec4 v_color;

void main() {
    vec4 base = u_enable_tex0 == 1 ? texture2D(s_texture0, v_texcoord0) : vec4(1.0);
    if (u_enable_tex1 == 1) {
        vec4 overlay = texture2D(s_texture1, v_texcoord0);
        base = vec4(mix(base.rgb, overlay.rgb, overlay.a), base.a);
    }
    gl_FragColor = vec4(v_color.rgb * base.rgb + u_mat_emissive.rgb, v_color.a * base.a);
}
