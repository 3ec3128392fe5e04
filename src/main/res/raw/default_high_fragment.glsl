// Placeholder shader: lit, textured, with the shadow map of one light.
precision mediump float;
uniform vec4 u_mat_ambient;
uniform vec4 u_mat_diffuse;
uniform vec4 u_mat_emissive;
uniform vec4 u_light_ambient;
uniform vec4 u_light_diffuse;
uniform vec3 u_light_direction;
uniform float u_shadow_depth_offset;
uniform float u_shadow_depth_factor;
uniform float u_shadow_depth_bias;
uniform sampler2D s_texture0;
uniform sampler2D s_texture1;
uniform sampler2D s_shadow_texture;
uniform int u_enable_tex0;
uniform int u_enable_tex1;
varying vec2 v_texcoord0;
varying vec3 v_normal;
varying vec4 v_shadow;

void main() {
    vec4 base = u_enable_tex0 == 1 ? texture2D(s_texture0, v_texcoord0) : vec4(1.0);
    if (u_enable_tex1 == 1) {
        vec4 overlay = texture2D(s_texture1, v_texcoord0);
        base = vec4(mix(base.rgb, overlay.rgb, overlay.a), base.a);
    }
    // The light-space distance, scaled as the shadow pass wrote it.
    float depth = (v_shadow.w + u_shadow_depth_offset) * u_shadow_depth_factor;
    vec2 coord = v_shadow.xy / v_shadow.w * 0.5 + 0.5;
    float lit = depth * u_shadow_depth_bias > texture2D(s_shadow_texture, coord).r ? 0.4 : 1.0;
    float diffuse = max(dot(normalize(v_normal), normalize(u_light_direction)), 0.0) * lit;
    gl_FragColor = vec4((u_mat_ambient * u_light_ambient + u_mat_diffuse * u_light_diffuse * diffuse).rgb * base.rgb + u_mat_emissive.rgb, u_mat_diffuse.a * base.a);
}
