#version 150

// Position is in world coordinates. ModelViewMat carries the view rotation only; the camera
// position is subtracted here, so the translation stays accurate far from the origin.
in vec3 Position;
in vec4 Color;

uniform mat4 ProjMat;
uniform mat4 ModelViewMat;
uniform vec3 CameraOffset;

out vec4 vertexColor;
out float vertexDistance;

void main() {
    vec3 relative = Position - CameraOffset;
    gl_Position = ProjMat * ModelViewMat * vec4(relative, 1.0);
    vertexDistance = length(relative);
    vertexColor = Color;
}
