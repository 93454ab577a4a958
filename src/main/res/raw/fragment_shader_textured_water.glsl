precision mediump float;
uniform sampler2D u_Texture;
uniform vec4 u_MeshColor;
// phase, speed, wave number
uniform vec3 u_Fon_Params;
varying vec2 v_TexCoordinate;
varying vec3 v_Position;

void main() {
    vec2 shift = vec2(sin(u_Fon_Params.x + v_Position.y * u_Fon_Params.z),
                      cos(u_Fon_Params.x + v_Position.x * u_Fon_Params.z)) * u_Fon_Params.y;
    gl_FragColor = texture2D(u_Texture, v_TexCoordinate + shift) * u_MeshColor;
}
