package dorlanex.paucbh.engine.render;

import com.mojang.blaze3d.systems.RenderSystem;

import dorlanex.paucbh.PauCBHClientSettings;
import dorlanex.paucbh.PauCBHMod;
import dorlanex.paucbh.PauCBHPerfConfig;
import dorlanex.paucbh.PauCBHPerformanceMonitor;
import dorlanex.paucbh.PauCBHRenderPipelineState;
import dorlanex.paucbh.engine.cache.LodDiskCache;
import dorlanex.paucbh.engine.compute.LodGpuNoiseGenerator;
import dorlanex.paucbh.engine.gen.LodGenScheduler;
import dorlanex.paucbh.engine.lod.LodLevel;
import dorlanex.paucbh.engine.lod.LodSection;
import dorlanex.paucbh.engine.lod.LodStorage;
import dorlanex.paucbh.engine.mesh.LodMeshBuilder;
import dorlanex.paucbh.engine.mesh.MeshData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;

/**
 * Renders the LOD engine terrain.
 *
 * <p>Uses a single shared index buffer sized for the largest (LOD0) section grid.
 * Each section gets its own VAO/VBO with the actual vertex count.
 *
 * <p>Draws only sections whose area is not already covered by loaded vanilla
 * chunks, using frustum culling and distance-based LOD selection.
 *
 * <p>Section VBO/VAO resources are allocated on the render thread.
 */
public final class LodRenderer {

    private final LodStorage storage;

    private final LodShaderProgram shader = new LodShaderProgram();
    private final FrustumCuller frustum = new FrustumCuller();
    private final LodGpuNoiseGenerator gpuNoise = new LodGpuNoiseGenerator();
    private int sharedIboId = 0;
    private int sharedIboMaxQuads = 0;
    private boolean initialized = false;
    private boolean rendererDisabled = false;
    private String rendererDisableReason = "not_initialized";
    private long totalVboBytes = 0;

    // Deferred references (set after construction via setters)
    private volatile LodGenScheduler schedulerRef;
    private volatile LodDiskCache diskCacheRef;
    private volatile int worldSeed;
    /**
     * A 256 MiB cap on tracked VBO bytes. Once it is exceeded, uploadDirtyMeshes builds no new
     * meshes until evictions lower the total.
     */
    private static final long SAFE_TOTAL_VBO_BYTES = PauCBHPerfConfig.LOD_VBO_MEMORY_BUDGET_BYTES;
    /**
     * A 4 MiB per-frame budget. It is checked before each upload, so the last mesh of a frame can
     * overshoot it.
     */
    private static final long MAX_UPLOAD_BYTES_PER_FRAME = PauCBHPerfConfig.LOD_MAX_UPLOAD_BYTES_PER_FRAME;

    public LodRenderer(LodStorage storage) {
        this.storage = storage;
    }

    /** Sets the scheduler reference used for evicted-section cleanup and GPU path selection. */
    public void setScheduler(LodGenScheduler scheduler) {
        this.schedulerRef = scheduler;
    }

    /** Sets the world seed for GPU noise generation. */
    public void setWorldSeed(int seed) {
        this.worldSeed = seed;
    }

    /** Sets the disk cache reference for persisting GPU-generated sections. */
    public void setDiskCache(LodDiskCache diskCache) {
        this.diskCacheRef = diskCache;
    }

    /** Returns the GPU noise generator for external use. */
    public LodGpuNoiseGenerator getGpuNoise() {
        return gpuNoise;
    }

    /** Releases GPU resources for sections explicitly evicted from storage. */
    public void cleanupEvictedGpu(List<LodSection> evictedSections) {
        if (evictedSections == null || evictedSections.isEmpty()) return;
        for (LodSection evicted : evictedSections) {
            long removed = releaseGpuSection(evicted);
            // Clamped at zero so that freeing more than was counted cannot make the total
            // negative.
            totalVboBytes = Math.max(0, totalVboBytes - removed);
        }
    }

    private long releaseGpuSection(LodSection section) {
        long freedBytes = 0;
        if (section.getVaoId() > 0) {
            GL30C.glDeleteVertexArrays(section.getVaoId());
            section.setVaoId(0);
        }
        if (section.getVboId() > 0) {
            GL15C.glDeleteBuffers(section.getVboId());
            section.setVboId(0);
            freedBytes = vboBytes(section);
        }
        section.setGpuReady(false);
        return freedBytes;
    }

    /**
     * The bytes of the section's uploaded mesh: the index count / 6 gives quads, ×4 gives vertices
     * and ×16 gives bytes. For example, 6144 indices → 1024 quads → 65536 bytes.
     */
    private static long vboBytes(LodSection section) {
        return (long) (section.getIndexCount() / 6) * 4L * 16L;
    }

    /** Called every frame from the Forge render hook. */
    @SubscribeEvent
    public void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS) return;
        PauCBHClientSettings settings = PauCBHClientSettings.get();
        if (settings.getRenderMode() != PauCBHClientSettings.RenderMode.ENGINE) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        if (mc.f_91073_.m_46472_() != Level.f_46428_) return;

        // GL setup runs lazily on the first qualifying frame, when the render thread's context is
        // current. initGl sets initialized first, so a failure is not retried every frame.
        if (!initialized) {
            initGl();
        }
        if (rendererDisabled || !shader.isValid()) return;
        // Clean up GPU mesh data for evicted sections (runs on render thread)
        LodGenScheduler sched = schedulerRef;
        if (sched != null) {
            // GL objects can only be deleted with the context current, so sections evicted
            // elsewhere are queued and freed here.
            cleanupEvictedGpu(sched.drainPendingGpuCleanup());
        }
        try {
            renderFrame(event);
        } catch (RuntimeException error) {
            disableRenderer("render_exception:" + error.getClass().getSimpleName());
            PauCBHMod.LOGGER.error("[PauCBH] Disabling LOD renderer after runtime failure", error);
        }
    }

    private void renderFrame(RenderLevelStageEvent event) {
        long drawStartNanos = System.nanoTime();
        Camera camera = event.getCamera();
        Matrix4f projMatrix = event.getProjectionMatrix();
        Matrix4f fullModelView = new Matrix4f(event.getPoseStack().m_85850_().m_252922_());

        // Update frustum for culling
        frustum.update(projMatrix, fullModelView);

        // Camera position, passed to the shader as offset
        double camX = camera.m_90583_().f_82479_;
        double camY = camera.m_90583_().f_82480_;
        double camZ = camera.m_90583_().f_82481_;

        // View-only rotation matrix (translation zeroed; camera offset is applied in the shader).
        Matrix4f viewRotation = new Matrix4f(fullModelView);
        // Zeroing m30..m32 leaves rotation only. The camera position is subtracted in the shader
        // via setCameraOffset instead.
        viewRotation.m30(0.0f);
        viewRotation.m31(0.0f);
        viewRotation.m32(0.0f);

        // GPU compute: generate terrain for sections that are not generated yet
        gpuGenerateSections(storage.allSections());

        // Collect and sort visible sections (front-to-back)
        PauCBHClientSettings settings = PauCBHClientSettings.get();
        List<LodSection> visible = collectVisible(camX, camY, camZ, settings.getLodDetailBias());

        if (visible.isEmpty()) {
            PauCBHPerformanceMonitor.recordLodRenderNanos(System.nanoTime() - drawStartNanos);
            PauCBHPerformanceMonitor.setLodSectionsDrawn(0);
            PauCBHPerformanceMonitor.setLodSectionsTotal(storage.sectionCount());
            return;
        }

        // Build and upload meshes on the render thread (where GL context is active)
        uploadDirtyMeshes(visible);

        // Fog parameters from vanilla
        float[] fogColor = RenderSystem.getShaderFogColor();
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();

        // Save current GL state
        boolean depthTest = GL11C.glIsEnabled(GL11C.GL_DEPTH_TEST);
        boolean blend = GL11C.glIsEnabled(GL11C.GL_BLEND);
        boolean cullFace = GL11C.glIsEnabled(GL11C.GL_CULL_FACE);

        // Apply GL state through the RenderSystem wrappers so vanilla's state cache stays in sync.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();      // opaque terrain
        RenderSystem.enableCull();        // backface culling

        // Polygon offset pushes LOD quads slightly back in depth to reduce Z-fighting with vanilla terrain.
        GL11C.glEnable(GL11C.GL_POLYGON_OFFSET_FILL);
        GL11C.glPolygonOffset(1.0f, 1.0f);

        // Bind shader and set shared uniforms
        shader.bind();
        shader.setProjectionMatrix(projMatrix);
        shader.setModelViewMatrix(viewRotation);
        shader.setCameraOffset(camX, camY, camZ);
        shader.setFog(new Vector4f(fogColor[0], fogColor[1], fogColor[2], fogColor[3]), fogStart, fogEnd);

        int drawn = 0;
        for (LodSection section : visible) {
            // Sections never uploaded, or held back by the upload budget, are left out this frame.
            if (!section.isGpuReady()) continue; // mesh not uploaded yet
            // A hard cap of 2048 draws. The list is sorted near to far, so the farthest sections
            // are dropped first.
            if (drawn >= PauCBHPerfConfig.LOD_MAX_SECTIONS_PER_FRAME) break;

            GL30C.glBindVertexArray(section.getVaoId());
            // The count is the index count, read from the shared IBO that this section's VAO
            // captured, starting at byte offset 0.
            GL11C.glDrawElements(GL11C.GL_TRIANGLES, section.getIndexCount(), GL11C.GL_UNSIGNED_INT, 0L);
            drawn++;
        }

        GL30C.glBindVertexArray(0);
        shader.unbind();

        // Restore polygon offset
        GL11C.glDisable(GL11C.GL_POLYGON_OFFSET_FILL);

        // Restore previous state via RenderSystem wrappers to keep vanilla's cache in sync
        if (!depthTest) RenderSystem.disableDepthTest();
        if (blend) RenderSystem.enableBlend();
        if (!cullFace) RenderSystem.disableCull();

        PauCBHPerformanceMonitor.recordLodRenderNanos(System.nanoTime() - drawStartNanos);
        PauCBHPerformanceMonitor.setLodSectionsDrawn(drawn);
        PauCBHPerformanceMonitor.setLodSectionsTotal(storage.sectionCount());
        PauCBHPerformanceMonitor.setLodVboMemoryBytes(totalVboBytes);
    }

    private List<LodSection> collectVisible(double camX, double camY, double camZ, double lodDetailBias) {
        List<LodSection> result = new ArrayList<>(Math.min(storage.sectionCount(), 256));
        // Every section is treated here as a 64-block square for culling, coverage and distance,
        // whatever its level.
        final int sectionSize = PauCBHPerfConfig.LOD_SECTION_SIZE_BLOCKS;

        // Client level for vanilla coverage checks (fetched once, not per section)
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // A detail bias of 0.5 gives effectiveBias 1.0, which means switch distances of 128, 512
        // and 2048 blocks.
        double effectiveBias = 0.5 + lodDetailBias;

        for (LodSection section : storage.allSections()) {
            if (!section.isGenerated()) continue;

            float secX = section.worldOriginX();
            float secZ = section.worldOriginZ();
            float secEndX = secX + sectionSize;
            float secEndZ = secZ + sectionSize;

            // Frustum cull over the full world height range (-64..320)
            if (!frustum.isBoxVisible(secX, -64.0f, secZ, secEndX, 320.0f, secEndZ)) continue;

            // Skip sections where vanilla chunks already cover the area
            if (level != null && isVanillaCovered(level, (int)secX, (int)secZ, sectionSize)) continue;

            // Distance-based LOD level selection (only draw sections matching current LOD)
            float secCX = secX + sectionSize * 0.5f;
            float secCZ = secZ + sectionSize * 0.5f;
            double dx = secCX - camX;
            double dz = secCZ - camZ;
            double distSq = dx * dx + dz * dz;
            LodLevel wantedLod = selectLodLevelSquared(distSq, effectiveBias);
            // A section is drawn only when its centre falls in its own level's band. Distance is
            // horizontal and ignores camera height.
            if (section.getLevel() != wantedLod) continue;

            result.add(section);
        }

        // Front-to-back sort
        result.sort(Comparator.comparingDouble(s -> {
            float cx = s.worldOriginX() + sectionSize * 0.5f;
            float cz = s.worldOriginZ() + sectionSize * 0.5f;
            return (cx - camX) * (cx - camX) + (cz - camZ) * (cz - camZ);
        }));

        return result;
    }

    /**
     * Returns true if vanilla chunks fully cover a section's area.
     * Uses the client level's chunk source.
     */
    private static boolean isVanillaCovered(ClientLevel level, int secWorldX, int secWorldZ, int sectionSize) {
        // >> 4 converts block to chunk coordinates and floors negatives. For example, secWorldX =
        // -64 with size 64 spans chunks -4..-1.
        int cMinX = secWorldX >> 4;
        int cMinZ = secWorldZ >> 4;
        int cMaxX = (secWorldX + sectionSize - 1) >> 4;
        int cMaxZ = (secWorldZ + sectionSize - 1) >> 4;
        for (int cx = cMinX; cx <= cMaxX; cx++) {
            for (int cz = cMinZ; cz <= cMaxZ; cz++) {
                LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
                // One missing chunk is enough for the section to be drawn, so partial coverage
                // never hides LOD terrain.
                if (chunk == null) return false;
            }
        }
        return true;
    }

    /**
     * Squared-distance LOD selection (avoids sqrt per-section hot path).
     */
    private static LodLevel selectLodLevelSquared(double distSq, double effectiveBias) {
        // The thresholds are squared. With bias 1.0, a centre 300 blocks away gives distSq 90000,
        // which is above 128² (16384) and below 512² (262144), so LOD1 is chosen.
        double d0 = 128.0 * effectiveBias; if (distSq < d0 * d0) return LodLevel.LOD0;
        double d1 = 512.0 * effectiveBias; if (distSq < d1 * d1) return LodLevel.LOD1;
        double d2 = 2048.0 * effectiveBias; if (distSq < d2 * d2) return LodLevel.LOD2;
        return LodLevel.LOD3;
    }

    /**
     * Builds and uploads meshes for all dirty sections among the visible set.
     * Must run on the render thread, where the GL context is current.
     */
    private void uploadDirtyMeshes(List<LodSection> visible) {
        long uploadedBytes = 0;
        for (LodSection section : visible) {
            if (!section.isMeshDirty()) continue;
            if (!section.isGenerated()) continue;
            // Sections left over keep their dirty flag and are retried on later frames.
            if (uploadedBytes > MAX_UPLOAD_BYTES_PER_FRAME || totalVboBytes > SAFE_TOTAL_VBO_BYTES) break;

            MeshData mesh = LodMeshBuilder.buildMesh(section, storage);
            // This must precede setupVertexAttributes, because a new VAO records whichever IBO is
            // bound at that moment.
            ensureSharedIbo(section.getLevel());

            // The VAO and VBO are created once per section. Later rebuilds only replace the VBO's
            // data through glBufferData.
            if (section.getVaoId() == 0) {
                int vao = GL30C.glGenVertexArrays();
                int vbo = GL15C.glGenBuffers();
                section.setVaoId(vao);
                section.setVboId(vbo);
                setupVertexAttributes(vao, vbo);
            } else {
                // The rebuild replaces the old data, so its bytes leave the total first.
                totalVboBytes -= vboBytes(section);
            }

            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, section.getVboId());
            GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, mesh.getVertexData(), GL15C.GL_STATIC_DRAW);
            GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, 0);

            // Stores the index count, which glDrawElements takes and vboBytes divides by
            // 6.
            section.setIndexCount(mesh.getIndexCount());
            section.setMeshDirty(false);
            section.setGpuReady(true);
            uploadedBytes += mesh.byteSize();
            totalVboBytes += mesh.byteSize();
        }
    }

    private void setupVertexAttributes(int vao, int vbo) {
        GL30C.glBindVertexArray(vao);
        GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, vbo);
        // The element buffer binding is VAO state, so binding the shared IBO here attaches it to
        // this VAO.
        GL15C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, sharedIboId);

        int stride = 16; // bytes per vertex

        // location 0: vec3 position
        GL20C.glEnableVertexAttribArray(0);
        GL20C.glVertexAttribPointer(0, 3, GL11C.GL_FLOAT, false, stride, 0L);

        // location 1: vec4 color (normalized from unsigned bytes)
        GL20C.glEnableVertexAttribArray(1);
        // Four unsigned bytes at offset 12, normalised to 0..1. They follow the color int's bytes
        // in native memory order.
        GL20C.glVertexAttribPointer(1, 4, GL11C.GL_UNSIGNED_BYTE, true, stride, 12L);

        // The element buffer is left alone while the VAO is bound, because unbinding it then would
        // detach it. ARRAY_BUFFER can be reset because the attribute pointers already hold the
        // VBO.
        GL30C.glBindVertexArray(0);
        GL15C.glBindBuffer(GL15C.GL_ARRAY_BUFFER, 0);
    }

    private void ensureSharedIbo(LodLevel level) {
        // Shared IBO sized for the LOD0 grid
        int maxQuads = LodLevel.LOD0.cellsPerSection * LodLevel.LOD0.cellsPerSection;
        // The buffer is rebuilt only when it is absent or too small. With the size fixed by LOD0,
        // it is built once.
        if (sharedIboId > 0 && sharedIboMaxQuads >= maxQuads) return;

        if (sharedIboId > 0) {
            GL15C.glDeleteBuffers(sharedIboId);
        }

        sharedIboId = GL15C.glGenBuffers();
        ByteBuffer indexData = LodMeshBuilder.buildSharedIndexBuffer(maxQuads);
        GL15C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, sharedIboId);
        GL15C.glBufferData(GL15C.GL_ELEMENT_ARRAY_BUFFER, indexData, GL15C.GL_STATIC_DRAW);
        GL15C.glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, 0);
        sharedIboMaxQuads = maxQuads;
    }

    private void initGl() {
        initialized = true;
        rendererDisabled = false;

        if (!shader.init()) {
            disableRenderer(shader.getFailureReason());
            PauCBHMod.LOGGER.error("[PauCBH] LOD shader initialization failed: {}", shader.getFailureReason());
            return;
        }
        PauCBHRenderPipelineState.get().markEngineReady("glsl150");

        // Availability goes to the pipeline state and to the scheduler. A scheduler set after this
        // call does not receive setUseGpuPath.
        boolean gpuAvailable = gpuNoise.init();
        PauCBHRenderPipelineState.get().setEngineComputeBackend(
            gpuAvailable ? "gpu_compute" : "cpu_only",
            gpuAvailable ? "ok" : gpuNoise.getAvailabilityReason()
        );
        LodGenScheduler sched = schedulerRef;
        if (sched != null) sched.setUseGpuPath(gpuAvailable);
    }

    // ═══════════════════════════════════════════════════════════════════
    //  GPU compute generation (render thread only)
    // ═══════════════════════════════════════════════════════════════════

    /** Max GPU generations per frame to avoid hitching. */
    private static final int MAX_GPU_GEN_PER_FRAME = PauCBHPerfConfig.LOD_GPU_GEN_BUDGET_PER_FRAME;

    /**
     * Generates terrain on the GPU for sections whose climate data is ready
     * but that haven't been generated yet, then saves them to the disk cache.
     */
    private void gpuGenerateSections(List<LodSection> allSections) {
        if (!gpuNoise.isAvailable()) return;

        int generated = 0;
        LodDiskCache cache = diskCacheRef;
        for (LodSection section : allSections) {
            if (section.isGenerated() || !section.isClimateReady()) continue;
            if (generated >= MAX_GPU_GEN_PER_FRAME) break;

            // A failed generation leaves the section ungenerated with its climate data, so it is
            // retried on a later frame.
            if (gpuNoise.generateSection(section)) {
                generated++;
                if (cache != null) {
                    cache.save(section); // persist to disk
                }
                // Release climate data; heights + colors are kept for mesh building
                section.setClimateData(null);
                // Cleared only after the save, and only for sections that succeeded.
                section.setClimateReady(false);
            }
        }
    }

    public void destroy() {
        // Delete all sections' GPU objects (VBOs, VAOs)
        for (LodSection section : storage.sectionsWithGpu()) {
            if (section.getVaoId() > 0) {
                GL30C.glDeleteVertexArrays(section.getVaoId());
                section.setVaoId(0);
            }
            if (section.getVboId() > 0) {
                GL15C.glDeleteBuffers(section.getVboId());
                section.setVboId(0);
            }
            section.setGpuReady(false);
        }

        if (sharedIboId > 0) {
            GL15C.glDeleteBuffers(sharedIboId);
            sharedIboId = 0;
        }

        shader.destroy();
        gpuNoise.destroy();
        totalVboBytes = 0;
        // Resetting these flags lets the next qualifying frame run initGl again.
        initialized = false;
        rendererDisabled = false;
        rendererDisableReason = "destroyed";
    }

    private void disableRenderer(String reason) {
        rendererDisabled = true;
        // A null or blank reason is recorded as "unknown".
        rendererDisableReason = reason == null || reason.isBlank() ? "unknown" : reason;
        PauCBHRenderPipelineState.get().markEngineDisabled("glsl150", rendererDisableReason);
        shader.destroy();
    }
}
