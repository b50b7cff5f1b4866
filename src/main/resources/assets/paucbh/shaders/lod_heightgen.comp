#version 430

// One invocation per cell of a u_cellCount x u_cellCount section grid, row-major (z * n + x).
layout(local_size_x = 16, local_size_y = 16) in;

// 6 floats a cell: continentalness, erosion, temperature, humidity, weirdness, depth, sampled at
// sea level.
layout(std430, binding = 0) readonly buffer ClimateData { float climate[]; };
layout(std430, binding = 1) writeonly buffer HeightData { int heights[]; };
layout(std430, binding = 2) writeonly buffer ColorData { uint colors[]; };

uniform int u_cellCount;
uniform int u_seaLevel;

// ABGR with red in the low byte, the layout of LodTerrainSampler's colours.
const uint WATER_COLOR = 0xFFA05020u;
const uint WATER_SHALLOW = 0xFFC07030u;
const uint SAND_COLOR = 0xFF6DC8EDu;
const uint STONE_COLOR = 0xFF807F80u;
const uint SNOW_COLOR = 0xFFFAFAFAu;
const uint ICE_COLOR = 0xFFF0D0A0u;
const vec3 GRASS_RGB = vec3(124.0, 189.0, 107.0);
// Climate temperature below which the frozen biomes lie: ice on water, snow on high ground.
const float FROZEN_TEMPERATURE = -0.45;
// Climate temperature above which the temperate and warmer biomes lie, where beaches are sand.
const float TEMPERATE_TEMPERATURE = -0.15;

void main() {
    int x = int(gl_GlobalInvocationID.x);
    int z = int(gl_GlobalInvocationID.y);
    if (x >= u_cellCount || z >= u_cellCount) {
        return;
    }
    int cell = z * u_cellCount + x;
    float temperature = climate[cell * 6 + 2];
    float depth = climate[cell * 6 + 5];

    // Depth is how far below the surface sea level lies, in units of 128 blocks.
    int surfaceY = clamp(int(floor(float(u_seaLevel) + depth * 128.0)), -64, 319);
    bool submerged = surfaceY < u_seaLevel;
    heights[cell] = submerged ? u_seaLevel : surfaceY;

    uint color;
    if (submerged) {
        color = temperature < FROZEN_TEMPERATURE ? ICE_COLOR : (u_seaLevel - surfaceY > 20 ? WATER_COLOR : WATER_SHALLOW);
    } else if (temperature < FROZEN_TEMPERATURE && surfaceY > 90) {
        color = SNOW_COLOR;
    } else if (surfaceY <= 66 && temperature > TEMPERATE_TEMPERATURE) {
        color = SAND_COLOR;
    } else if (surfaceY > 200) {
        color = STONE_COLOR;
    } else {
        // Taller ground is brighter: 55% at the bottom of the world up to 100% at the top.
        float shade = 0.55 + 0.45 * clamp((float(surfaceY) + 64.0) / 384.0, 0.0, 1.0);
        uvec3 rgb = uvec3(GRASS_RGB * shade);
        color = 0xFF000000u | (rgb.b << 16) | (rgb.g << 8) | rgb.r;
    }
    colors[cell] = color;
}
