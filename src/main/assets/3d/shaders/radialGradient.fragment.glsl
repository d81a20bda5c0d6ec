#ifdef GL_ES
precision mediump float;
#endif
// Radial gradient: full grid texture near the center, fading out at haloSize; isBelow darkens
// the plane seen from below.
uniform sampler2D u_texture;
uniform vec2 tile;
uniform float isBelow;
uniform float haloSize;
uniform vec3 center;
varying vec2 v_texCoord;
varying vec3 v_position;

void main() {
    vec4 color = texture2D(u_texture, v_texCoord * tile);
    float d = distance(v_position.xz, center.xz);
    float alpha = 1.0 - smoothstep(0.0, max(haloSize, 0.0001), d);
    gl_FragColor = vec4(color.rgb * (1.0 - 0.5 * isBelow), color.a * alpha);
}
