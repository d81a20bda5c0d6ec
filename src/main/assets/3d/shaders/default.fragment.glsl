#ifdef GL_ES
precision mediump float;
#endif
// Scene shader, high quality: diffuse texture and color lit by a directional light, then
// luminosity, contrast and saturation; opacity and alpha mask when enabled.
uniform sampler2D u_diffuseTexture;
uniform vec4 u_diffuseColor;
uniform sampler2D u_alphaMask;
uniform vec3 u_lightDirection;
uniform vec3 u_luminosity;
uniform float u_contrast;
uniform float u_saturation;
uniform float u_opacity;
uniform int u_enable_opacity;
varying vec2 v_texCoord;
varying vec2 v_maskCoord;
varying vec3 v_normal;

void main() {
    vec4 color = texture2D(u_diffuseTexture, v_texCoord) * u_diffuseColor;
    float light = 0.35 + 0.65 * max(dot(v_normal, -normalize(u_lightDirection)), 0.0);
    vec3 rgb = color.rgb * light * u_luminosity;
    rgb = (rgb - 0.5) * u_contrast + 0.5;
    float grey = dot(rgb, vec3(0.299, 0.587, 0.114));
    rgb = mix(vec3(grey), rgb, u_saturation);
    float alpha = color.a * texture2D(u_alphaMask, v_maskCoord).a;
    if (u_enable_opacity == 1) {
        alpha *= u_opacity;
    }
    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), alpha);
}
