// Scene shader: position, normal and texture coordinates in world space, with optional rotated
// texture coordinates and an alpha mask transform.
attribute vec3 a_position;
attribute vec3 a_normal;
attribute vec2 a_texCoord0;
uniform mat4 u_projViewTrans;
uniform mat4 u_worldTrans;
uniform mat3 u_normalMatrix;
uniform int u_rotate_uv;
uniform vec4 u_alphaMaskUVTransform;
varying vec2 v_texCoord;
varying vec2 v_maskCoord;
varying vec3 v_normal;

void main() {
    vec2 uv = a_texCoord0;
    if (u_rotate_uv == 1) {
        uv = vec2(uv.y, 1.0 - uv.x);
    }
    v_texCoord = uv;
    v_maskCoord = u_alphaMaskUVTransform.xy + a_texCoord0 * u_alphaMaskUVTransform.zw;
    v_normal = normalize(u_normalMatrix * a_normal);
    gl_Position = u_projViewTrans * u_worldTrans * vec4(a_position, 1.0);
}
