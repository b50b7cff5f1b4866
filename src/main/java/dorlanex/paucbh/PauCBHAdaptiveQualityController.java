/*
 * Once per second of wall-clock time, and only with adaptive quality on, compares the frame rate
 * and the timings from PauCBHPerformanceMonitor against the budgets in PauCBHPerfConfig. It counts
 * consecutive bad or good evaluations. Three bad ones in a row step the settings down, and ten
 * good ones step them up. Engine mode trades LOD detail bias before LOD distance; bridge mode
 * trades overlay quality scale before active distance. Raising the settings runs in the reverse
 * order, distance first. Skipped evaluations and mixed results clear both streaks.
 */
package dorlanex.paucbh;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Adaptive quality controller.
 * Evaluates every second:
 * - engine mode: adapt LOD detail/distance
 * - bridge mode: adapt overlay quality/distance
 */
public class PauCBHAdaptiveQualityController {

    /**
     * Starting at 0 makes the first enabled tick evaluate at once.
     */
    private long lastEvaluateMs = 0L;
    private int lowFpsStreak = 0;
    private int highFpsStreak = 0;

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        PauCBHClientSettings settings = PauCBHClientSettings.get();
        if (!settings.isAdaptiveQualityEnabled()) {
            return;
        }

        long now = System.currentTimeMillis();
        if (now - lastEvaluateMs < 1000) {
            return;
        }
        lastEvaluateMs = now;

        Minecraft mc = Minecraft.m_91087_();
        int fps = mc.m_260875_();

        double overlayMs = PauCBHPerformanceMonitor.getOverlayDrawMs() + PauCBHPerformanceMonitor.getOverlayApplyMs();
        double overlayP95 = PauCBHPerformanceMonitor.getOverlayApplyP95Ms() + PauCBHPerformanceMonitor.getOverlayDrawP95Ms();
        int queueDepth = PauCBHPerformanceMonitor.getOverlayQueueDepth();
        long droppedFrames = PauCBHPerformanceMonitor.getDroppedOverlayFrames();

        PauCBHBridgeState bridge = PauCBHBridgeState.get();
        // The bridge counts as absent only when its status is "missing" and no overlay frames are
        // still queued.
        boolean bridgeMissing = "missing".equalsIgnoreCase(bridge.getStatus()) && queueDepth == 0;

        boolean engineMode = settings.getRenderMode() == PauCBHClientSettings.RenderMode.ENGINE;
        // Engine mode adapts only while m_46472_() equals Level.f_46428_; in any other level it
        // clears the streaks. When f_91073_ is null, evaluation goes ahead.
        if (engineMode && mc.f_91073_ != null && mc.f_91073_.m_46472_() != Level.f_46428_) {
            lowFpsStreak = 0;
            highFpsStreak = 0;
            return;
        }

        if (!engineMode && bridgeMissing) {
            lowFpsStreak = 0;
            highFpsStreak = 0;
            return;
        }

        boolean degradedPerf;
        if (engineMode) {
            double lodRenderMs = PauCBHPerformanceMonitor.getLodRenderMs();
            double lodRenderP95 = PauCBHPerformanceMonitor.getLodRenderP95Ms();
            degradedPerf = fps < 75 || lodRenderMs > PauCBHPerfConfig.LOD_RENDER_BUDGET_MS || lodRenderP95 > 3.75;
        } else {
            degradedPerf = fps < 75 || overlayMs > PauCBHPerfConfig.OVERLAY_TOTAL_BUDGET_MS || overlayP95 > 2.5
                    || queueDepth >= PauCBHPerfConfig.OVERLAY_QUEUE_MAX_FRAMES || droppedFrames > 0;
        }

        if (degradedPerf) {
            lowFpsStreak++;
            highFpsStreak = 0;
        } else if (fps > 135 && overlayMs < 0.8) {
            highFpsStreak++;
            lowFpsStreak = 0;
        } else {
            lowFpsStreak = 0;
            highFpsStreak = 0;
        }

        // Example: three degraded seconds in a row cause one step down. The streak then restarts,
        // so the next step needs three more.
        if (lowFpsStreak >= 3) {
            degrade(settings);
            lowFpsStreak = 0;
        } else if (highFpsStreak >= 10) {
            improve(settings);
            highFpsStreak = 0;
        }
    }

    /**
     * Engine: the bias drops by 0.1 while above 0.1, then distance drops by 16 while above 64. A
     * distance of 72 therefore ends at 56. Bridge: quality falls 1.0, 0.9, down to 0.4 (the last
     * step is taken from 0.5), then distance drops by 16 while above 96.
     */
    private void degrade(PauCBHClientSettings settings) {
        if (settings.getRenderMode() == PauCBHClientSettings.RenderMode.ENGINE) {
            double bias = settings.getLodDetailBias();
            if (bias > 0.1) {
                settings.setLodDetailBias(bias - 0.1);
            } else {
                int lodDist = settings.getLodDistanceChunks();
                if (lodDist > 64) {
                    settings.setLodDistanceChunks(lodDist - 16);
                }
            }
            return;
        }

        double quality = settings.getQualityScale();
        if (quality > 0.45) {
            settings.setQualityScale(quality - 0.1);
        } else {
            int distance = settings.getActiveDistanceChunks();
            if (distance > 96) {
                settings.setActiveDistanceChunks(distance - 16);
            }
        }
    }

    /**
     * Distance rises by 8, capped at the target distance. Only once the target is reached does the
     * bias or quality scale climb by 0.05, up to 1.0.
     */
    private void improve(PauCBHClientSettings settings) {
        if (settings.getRenderMode() == PauCBHClientSettings.RenderMode.ENGINE) {
            int lodDist = settings.getLodDistanceChunks();
            int target = settings.getTargetDistanceChunks();
            if (lodDist < target) {
                settings.setLodDistanceChunks(Math.min(target, lodDist + 8));
            } else {
                double bias = settings.getLodDetailBias();
                if (bias < 1.0) {
                    settings.setLodDetailBias(Math.min(1.0, bias + 0.05));
                }
            }
            return;
        }

        int active = settings.getActiveDistanceChunks();
        int target = settings.getTargetDistanceChunks();
        if (active < target) {
            settings.setActiveDistanceChunks(Math.min(target, active + 8));
        } else {
            double quality = settings.getQualityScale();
            if (quality < 1.0) {
                settings.setQualityScale(Math.min(1.0, quality + 0.05));
            }
        }
    }
}
