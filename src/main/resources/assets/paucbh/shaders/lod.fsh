#version 150

uniform vec4 FogColor;
uniform float FogStart;
uniform float FogEnd;

in vec4 vertexColor;
in float vertexDistance;

out vec4 fragColor;

void main() {
    // Linear fog: none up to FogStart, full at FogEnd.
    float fog = clamp((vertexDistance - FogStart) / max(FogEnd - FogStart, 0.0001), 0.0, 1.0);
    fragColor = vec4(mix(vertexColor.rgb, FogColor.rgb, fog * FogColor.a), vertexColor.a);
}
