#ifdef GL_ES
precision mediump float;
#endif
// Draws the photo only where the mask is white: black mask pixels let the 3D scene show.
uniform sampler2D u_texture;
varying vec2 v_texCoord;

void main() {
    vec4 mask = texture2D(u_texture, v_texCoord);
    gl_FragColor = vec4(mask.rgb, mask.r);
}
