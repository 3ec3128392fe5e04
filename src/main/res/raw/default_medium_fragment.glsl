// Placeholder shader: lit per pixel, textured, no shadow.
precision mediump float;
uniform vec4 u_mat_ambient;
uniform vec4 u_mat_diffuse;
uniform vec4 u_mat_emissive;
uniform vec4 u_light_ambient;
uniform vec4 u_light_diffuse;
uniform vec3 u_light_direction;
uniform sampler2D s_texture0;
uniform sampler2D s_texture1;
uniform int u_enable_tex0;
uniform int u_enable_tex1;
varying vec2 v_texcoord0;
varying vec3 v_normal;

void main() {
    vec4 base = u_enable_tex0 == 1 ? texture2D(s_texture0, v_texcoord0) : vec4(1.0);
    if (u_enable_tex1 == 1) {
        vec4 overlay = texture2D(s_texture1, v_texcoord0);
        base = vec4(mix(base.rgb, overlay.rgb, overlay.a), base.a);
    }
    float diffuse = max(dot(normalize(v_normal), normalize(u_light_direction)), 0.0);
    gl_FragColor = vec4((u_mat_ambient * u_light_ambient + u_mat_diffuse * u_light_diffuse * diffuse).rgb * base.rgb + u_mat_emissive.rgb, u_mat_diffuse.a * base.a);
}
