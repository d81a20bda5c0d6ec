#ifdef GL_ES
precision mediump float;
#endif
// Post filter over the rendered scene: saturation and luminance presets, optional antialiasing
// (a small blur), cartoon (posterise) and burn effects, and the selection highlight where the
// scene left alpha below one.
uniform sampler2D u_texture;
uniform vec3 u_sat;
uniform vec3 u_lum;
uniform int u_enable_antialiasing;
uniform int u_enable_cartoon;
uniform int u_enable_burn;
uniform int u_enable_texture_filering;
uniform int u_selection;
uniform vec4 u_selection_color;
varying vec2 v_texCoord;

void main() {
    vec4 color = texture2D(u_texture, v_texCoord);
    if (u_enable_antialiasing == 1) {
        vec2 d = vec2(1.0 / 1024.0);
        color = (color
            + texture2D(u_texture, v_texCoord + vec2(d.x, 0.0))
            + texture2D(u_texture, v_texCoord - vec2(d.x, 0.0))
            + texture2D(u_texture, v_texCoord + vec2(0.0, d.y))
            + texture2D(u_texture, v_texCoord - vec2(0.0, d.y))) / 5.0;
    }
    float grey = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    vec3 rgb = mix(vec3(grey), color.rgb, u_sat) * u_lum;
    if (u_enable_cartoon == 1) {
        rgb = floor(rgb * 4.0 + 0.5) / 4.0;
    }
    if (u_enable_burn == 1) {
        rgb = rgb * rgb;
    }
    if (u_selection == 1 && color.a < 1.0) {
        rgb = mix(rgb, u_selection_color.rgb, 0.5);
    }
    gl_FragColor = vec4(rgb, 1.0);
}
