/*
 * A single shared instance records status text for the engine renderer, the compute backend and
 * the overlay upload backend. Each field starts as "pending" or "not_initialized" until a setter
 * runs. Setters are synchronized and update their fields together. Getters read the volatile
 * fields directly. toJson nests the values under "engine" and "overlay" objects.
 */
package dorlanex.paucbh;

import com.google.gson.JsonObject;

public final class PauCBHRenderPipelineState {
    private static final PauCBHRenderPipelineState INSTANCE = new PauCBHRenderPipelineState();

    /**
     * Volatile, so readers on other threads see the latest value written by the synchronized
     * setters.
     */
    private volatile String engineRendererStatus = "pending";
    private volatile String engineRendererBackend = "pending";
    private volatile String engineRendererReason = "not_initialized";
    private volatile String engineComputeBackend = "pending";
    private volatile String engineComputeReason = "not_initialized";
    private volatile String overlayUploadBackend = "pending";
    private volatile String overlayUploadReason = "not_initialized";

    private PauCBHRenderPipelineState() {
    }

    public static PauCBHRenderPipelineState get() {
        return INSTANCE;
    }

    /**
     * A null backend is stored as "unknown", and the reason is always "ok".
     */
    public synchronized void markEngineReady(String rendererBackend) {
        this.engineRendererStatus = "active";
        this.engineRendererBackend = rendererBackend == null ? "unknown" : rendererBackend;
        this.engineRendererReason = "ok";
    }

    /**
     * Sets status "disabled". A null or blank reason becomes "unknown".
     */
    public synchronized void markEngineDisabled(String rendererBackend, String reason) {
        this.engineRendererStatus = "disabled";
        this.engineRendererBackend = rendererBackend == null ? "unknown" : rendererBackend;
        this.engineRendererReason = normalize(reason);
    }

    /**
     * Only a null backend is replaced with "unknown". A blank backend string is stored as is,
     * while the reason goes through normalize.
     */
    public synchronized void setEngineComputeBackend(String backend, String reason) {
        this.engineComputeBackend = backend == null ? "unknown" : backend;
        this.engineComputeReason = normalize(reason);
    }

    public synchronized void setOverlayUploadBackend(String backend, String reason) {
        this.overlayUploadBackend = backend == null ? "unknown" : backend;
        this.overlayUploadReason = normalize(reason);
    }

    public String getEngineRendererStatus() {
        return engineRendererStatus;
    }

    public String getEngineRendererBackend() {
        return engineRendererBackend;
    }

    public String getEngineRendererReason() {
        return engineRendererReason;
    }

    public String getEngineComputeBackend() {
        return engineComputeBackend;
    }

    public String getEngineComputeReason() {
        return engineComputeReason;
    }

    public String getOverlayUploadBackend() {
        return overlayUploadBackend;
    }

    public String getOverlayUploadReason() {
        return overlayUploadReason;
    }

    /**
     * Builds a new object on each call, shaped {"engine":{renderer_status, renderer_backend,
     * renderer_reason, compute_backend, compute_reason}, "overlay":{upload_backend,
     * upload_reason}}.
     */
    public JsonObject toJson() {
        JsonObject root = new JsonObject();
        JsonObject engine = new JsonObject();
        engine.addProperty("renderer_status", this.engineRendererStatus);
        engine.addProperty("renderer_backend", this.engineRendererBackend);
        engine.addProperty("renderer_reason", this.engineRendererReason);
        engine.addProperty("compute_backend", this.engineComputeBackend);
        engine.addProperty("compute_reason", this.engineComputeReason);
        root.add("engine", engine);

        JsonObject overlay = new JsonObject();
        overlay.addProperty("upload_backend", this.overlayUploadBackend);
        overlay.addProperty("upload_reason", this.overlayUploadReason);
        root.add("overlay", overlay);
        return root;
    }

    /**
     * Null, empty or whitespace-only input becomes "unknown". For example, "  " gives "unknown",
     * and "ok" is returned unchanged.
     */
    private static String normalize(String value) {
        return value == null || value.isBlank() ? "unknown" : value;
    }
}
