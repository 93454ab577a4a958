precision mediump float;
uniform sampler2D u_Texture;
uniform vec4 u_MeshColor;
uniform vec3 u_AmbientLightPosition;
// each spot light: position and radius, then colour
uniform vec4 u_SpotLight0[2];
uniform vec4 u_SpotLight1[2];
varying vec2 v_TexCoordinate;
varying vec3 v_Position;
varying vec3 v_Normal;

vec3 spot(vec4 light[2]) {
    float d = distance(light[0].xyz, v_Position);
    return light[1].rgb * max(0.0, 1.0 - d / max(light[0].w, 0.001));
}

void main() {
    vec3 toLight = normalize(u_AmbientLightPosition - v_Position);
    float diffuse = 0.4 + 0.6 * max(dot(v_Normal, toLight), 0.0);
    vec3 light = vec3(diffuse) + spot(u_SpotLight0) + spot(u_SpotLight1);
    vec4 color = texture2D(u_Texture, v_TexCoordinate) * u_MeshColor;
    gl_FragColor = vec4(color.rgb * light * 0.5, color.a);
}
