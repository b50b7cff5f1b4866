/*
 * Draws a text panel of runtime diagnostics in the top-left corner after each GUI render, but only
 * when the debug HUD setting is on and two client fields are non-null. The render mode picks one
 * of two line sets. Engine mode shows LOD timing, section counts and memory figures; bridge mode
 * shows overlay timing, queue depth and bridge link status. Values come from
 * PauCBHPerformanceMonitor, PauCBHRenderPipelineState, PauCBHBridgeState and PauCBHClientSettings.
 * The static helpers format numbers with Locale.ROOT, so decimals always use a dot.
 */
package dorlanex.paucbh;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class PauCBHDebugHud {

    @SubscribeEvent
    public void onRenderGui(RenderGuiEvent.Post event) {
        // Settings are checked first, so a disabled HUD costs one lock and a return.
        PauCBHClientSettings settings = PauCBHClientSettings.get();
        if (!settings.isDebugHudEnabled()) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        // Returns early while either of these client fields is null.
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }

        GuiGraphics gui = event.getGuiGraphics();
        // Text starts at (8, 8), and each row steps down 10 px.
        int x = 8;
        int y = 8;
        int line = 10;

        boolean engineMode = settings.getRenderMode() == PauCBHClientSettings.RenderMode.ENGINE;
        PauCBHRenderPipelineState pipeline = PauCBHRenderPipelineState.get();
        // This call runs before any text, starting 3 px above and left of the origin and spanning
        // 430 px. Its height is 128 in engine mode and 168 otherwise, because bridge mode prints
        // 16 rows (160 px) against 12.
        gui.m_280509_(x - 3, y - 3, x + 430, y + (engineMode ? 128 : 168), 0x88000000);

        // The header shows the mode's displayName, such as Engine or Bridge.
        gui.m_280488_(mc.f_91062_, "PauCBH Debug [" + settings.getRenderMode().displayName() + "]", x, y, 0xFFFFFF);
        y += line;
        gui.m_280488_(mc.f_91062_, "FPS: " + mc.m_260875_() + " | Tick ms: " + format(PauCBHPerformanceMonitor.getClientTickMs()), x, y, 0xE0E0E0);
        y += line;
        gui.m_280488_(mc.f_91062_, PauCBHRuntimeInfo.hudSummary(), x, y, 0xE0E0E0);
        y += line;
        // The module summary is cut to 68 characters by shorten.
        gui.m_280488_(mc.f_91062_, shorten(PauCBHRuntimeInfo.hudModulesSummary(), 68), x, y, 0xC8C8C8);
        y += line;

        if (engineMode) {
            gui.m_280488_(mc.f_91062_, "Engine render: " + pipeline.getEngineRendererStatus()
                    + " | " + pipeline.getEngineRendererBackend()
                    + " | " + shorten(pipeline.getEngineRendererReason(), 34),
                    x, y, 0xE0E0E0);
            y += line;
            gui.m_280488_(mc.f_91062_, "Engine compute: " + pipeline.getEngineComputeBackend()
                    + " | " + shorten(pipeline.getEngineComputeReason(), 44),
                    x, y, 0xE0E0E0);
            y += line;
            gui.m_280488_(mc.f_91062_, "LOD Gen ms: " + format(PauCBHPerformanceMonitor.getLodGenMs())
                    + " (p95 " + format(PauCBHPerformanceMonitor.getLodGenP95Ms()) + ")", x, y, 0xE0E0E0);
            y += line;
            gui.m_280488_(mc.f_91062_, "LOD Render ms: " + format(PauCBHPerformanceMonitor.getLodRenderMs())
                    + " (p95 " + format(PauCBHPerformanceMonitor.getLodRenderP95Ms()) + ")", x, y, 0xE0E0E0);
            y += line;
            gui.m_280488_(mc.f_91062_, "Sections: " + PauCBHPerformanceMonitor.getLodSectionsDrawn()
                    + "/" + PauCBHPerformanceMonitor.getLodSectionsTotal()
                    + " | Tasks: " + PauCBHPerformanceMonitor.getLodGenTasksCompleted(), x, y, 0xE0E0E0);
            y += line;
            gui.m_280488_(mc.f_91062_, "VBO: " + mb(PauCBHPerformanceMonitor.getLodVboMemoryBytes())
                    + " MiB | LOD dist: " + settings.getLodDistanceChunks() + " chunks", x, y, 0xE0E0E0);
            y += line;
            // Bias runs from 0.0 to 1.0 and shows as a whole percent, so 0.5 becomes 50%.
            gui.m_280488_(mc.f_91062_, "Detail bias: " + (int) Math.round(settings.getLodDetailBias() * 100.0)
                    + "% | Pregen: " + settings.getPregenRadiusChunks() + " chunks",
                    x, y, 0xE0E0E0);
            y += line;
            gui.m_280488_(mc.f_91062_, "Net in/out: " + kb(PauCBHPerformanceMonitor.getNetInBytesPerSec())
                    + " / " + kb(PauCBHPerformanceMonitor.getNetOutBytesPerSec()) + " KB/s", x, y, 0xE0E0E0);
        } else {
            // Bridge state is fetched only in this branch, since engine mode doesn't display it.
            PauCBHBridgeState bridge = PauCBHBridgeState.get();

            gui.m_280488_(mc.f_91062_, "Overlay IO ms: " + format(PauCBHPerformanceMonitor.getOverlayIoMs())
                    + " (p95 " + format(PauCBHPerformanceMonitor.getOverlayIoP95Ms()) + ")", x, y, 0xE0E0E0);
            y += line;
            gui.m_280488_(mc.f_91062_, "Overlay Apply ms: " + format(PauCBHPerformanceMonitor.getOverlayApplyMs())
                    + " (p95 " + format(PauCBHPerformanceMonitor.getOverlayApplyP95Ms()) + ")", x, y, 0xE0E0E0);
            y += line;
            gui.m_280488_(mc.f_91062_, "Overlay Draw ms: " + format(PauCBHPerformanceMonitor.getOverlayDrawMs())
                    + " (p95 " + format(PauCBHPerformanceMonitor.getOverlayDrawP95Ms()) + ")", x, y, 0xE0E0E0);
            y += line;
            gui.m_280488_(mc.f_91062_, "Overlay backend: " + pipeline.getOverlayUploadBackend()
                    + " | " + shorten(pipeline.getOverlayUploadReason(), 44), x, y, 0xE0E0E0);
            y += line;
            gui.m_280488_(mc.f_91062_, "Queue: " + PauCBHPerformanceMonitor.getOverlayQueueDepth()
                    + " | Dropped: " + PauCBHPerformanceMonitor.getDroppedOverlayFrames(), x, y, 0xE0E0E0);
            y += line;
            gui.m_280488_(mc.f_91062_, "Net in/out: " + kb(PauCBHPerformanceMonitor.getNetInBytesPerSec())
                    + " / " + kb(PauCBHPerformanceMonitor.getNetOutBytesPerSec()) + " KB/s", x, y, 0xE0E0E0);
            y += line;
            gui.m_280488_(mc.f_91062_, "Entities: " + PauCBHPerformanceMonitor.getLastEntityCount()
                    + " | Structures: " + PauCBHPerformanceMonitor.getLastStructureCount(), x, y, 0xE0E0E0);
            y += line;
            // Shows active over target distance, for example 96/128 after active was lowered;
            // quality 0.25 shows as 25%.
            gui.m_280488_(mc.f_91062_, "Distance: " + settings.getActiveDistanceChunks() + "/" + settings.getTargetDistanceChunks()
                    + " | Quality: " + (int) Math.round(settings.getQualityScale() * 100.0) + "%", x, y, 0xE0E0E0);
            y += line;
            gui.m_280488_(mc.f_91062_, "Preset: " + settings.getGraphicsPreset().displayName()
                    + " | RAM: " + (settings.isUseRamTransport() ? "ON" : "OFF")
                    + " | Upload: " + settings.getOverlayUploadMode().displayName(), x, y, 0xE0E0E0);
            y += line;
            gui.m_280488_(mc.f_91062_, "VRAM est.: " + mb(PauCBHPerformanceMonitor.getOverlayTextureBytes())
                    + " MiB | Buffers: " + mb(PauCBHPerformanceMonitor.getOverlayBufferBytes()) + " MiB", x, y, 0xE0E0E0);
            y += line;
            gui.m_280488_(mc.f_91062_, "Bridge: " + bridge.getStatus()
                    + " v" + bridge.getBridgeVersion() + " (proto " + bridge.getProtocolVersion() + ")", x, y, 0xE0E0E0);
            y += line;
            gui.m_280488_(mc.f_91062_, "Bridge fps: " + format(bridge.getOverlayFps()) + " | q: " + bridge.getInputQueueDepth()
                    + " | age: " + age(bridge.getOverlayAgeMs()), x, y, 0xE0E0E0);
        }
    }

    /**
     * Two decimals with Locale.ROOT, so 3.14159 shows as 3.14 in any locale.
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Converts bytes per second to KB with one decimal: 2048 gives 2.0.
     */
    private static String kb(long bytesPerSec) {
        double kb = bytesPerSec / 1024.0;
        return String.format(Locale.ROOT, "%.1f", kb);
    }

    /**
     * Converts bytes to MiB with two decimals: 3145728 gives 3.00.
     */
    private static String mb(long bytes) {
        double mb = bytes / (1024.0 * 1024.0);
        return String.format(Locale.ROOT, "%.2f", mb);
    }

    /**
     * Negative ages print n/a.
     */
    private static String age(long ms) {
        return ms < 0 ? "n/a" : ms + " ms";
    }

    /**
     * Null and short strings pass through unchanged. Longer ones keep maxLen-3 characters plus
     * "...", so a 40-character reason with maxLen 34 becomes 31 characters plus "...", 34 in all.
     */
    private static String shorten(String value, int maxLen) {
        if (value == null || value.length() <= maxLen) {
            return value;
        }
        return value.substring(0, Math.max(0, maxLen - 3)) + "...";
    }
}
