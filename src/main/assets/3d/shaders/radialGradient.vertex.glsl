// Floor plane with a radial gradient halo around a center point.
attribute vec3 a_position;
attribute vec2 a_texCoord0;
uniform mat4 u_projTrans;
uniform mat4 u_worldTrans;
varying vec2 v_texCoord;
varying vec3 v_position;

void main() {
    vec4 world = u_worldTrans * vec4(a_position, 1.0);
    v_position = world.xyz;
    v_texCoord = a_texCoord0;
    gl_Position = u_projTrans * world;
}
