precision mediump float;
uniform sampler2D u_Texture;
uniform vec4 u_MeshColor;
uniform float u_quality;
// phase, speed, wave number
uniform vec3 u_Fon_Params;
// inverse half tile, ripple radius, light phase
uniform vec3 u_Drop_Params;
// ripple centres: x, y and strength
uniform vec3 u_Drop0;
uniform vec3 u_Drop1;
uniform vec3 u_Drop2;
varying vec2 v_TexCoordinate;
varying vec3 v_Position;

float ripple(vec3 drop) {
    float d = distance(drop.xy, v_Position.xy);
    return max(drop.z, 0.0) * sin(d * 6.0 - u_Drop_Params.z) * max(0.0, 1.0 - d * d / u_Drop_Params.y);
}

void main() {
    vec2 shift = vec2(sin(u_Fon_Params.x + v_Position.y * u_Fon_Params.z),
                      cos(u_Fon_Params.x + v_Position.x * u_Fon_Params.z)) * u_Fon_Params.y;
    float r = (ripple(u_Drop0) + ripple(u_Drop1) + ripple(u_Drop2)) * u_quality;
    gl_FragColor = texture2D(u_Texture, v_TexCoordinate + shift + vec2(r * u_Drop_Params.x)) * u_MeshColor;
}
