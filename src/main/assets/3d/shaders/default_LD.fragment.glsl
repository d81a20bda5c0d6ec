#ifdef GL_ES
precision lowp float;
#endif
// Scene shader, low quality: diffuse texture and luminosity only.
uniform sampler2D u_diffuseTexture;
uniform vec4 u_diffuseColor;
uniform vec3 u_luminosity;
uniform float u_opacity;
uniform int u_enable_opacity;
varying vec2 v_texCoord;
varying vec2 v_maskCoord;
varying vec3 v_normal;

void main() {
    vec4 color = texture2D(u_diffuseTexture, v_texCoord) * u_diffuseColor;
    float alpha = u_enable_opacity == 1 ? color.a * u_opacity : color.a;
    gl_FragColor = vec4(color.rgb * u_luminosity, alpha);
}
