/*
 * JUnit tests of PauCBHAdaptiveQualityController on its own instance, fed by a fixed fps from the
 * game. evaluate makes the controller run one evaluation per call by clearing its private
 * lastEvaluateMs through reflection, so several seconds of adaptation run at once. The settings
 * singleton is snapshotted before each test and restored after, and the bridge state is reset to
 * missing, because the controller writes to shared state that other tests read.
 */
package dorlanex.paucbh;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;

import net.minecraftforge.event.TickEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Adaptive quality: which setting moves, in which order and by how much, from the fps. */
class PauCBHAdaptiveQualityControllerTest {
    private final PauCBHAdaptiveQualityController controller = new PauCBHAdaptiveQualityController();
    private final PauCBHClientSettings settings = PauCBHClientSettings.get();
    private double bias;
    private int lodDistance;
    private int target;
    private int active;
    private double quality;

    @BeforeEach
    void remember() {
        bias = settings.getLodDetailBias();
        lodDistance = settings.getLodDistanceChunks();
        target = settings.getTargetDistanceChunks();
        active = settings.getActiveDistanceChunks();
        quality = settings.getQualityScale();
    }

    @AfterEach
    void restore() {
        settings.setAdaptiveQualityEnabled(false);
        settings.setLodDetailBias(bias);
        settings.setLodDistanceChunks(lodDistance);
        settings.setTargetDistanceChunks(target);
        settings.setActiveDistanceChunks(active);
        settings.setQualityScale(quality);
        PauCBHBridgeState.get().markMissing();
    }

    /**
     * Three consecutive low-fps evaluations lower the bias by 0.1, from 0.5 to 0.4; once the bias
     * is at 0.1 the LOD distance drops instead, from 80 to 64, and stays there.
     */
    @Test
    void engineAtLowFpsLowersTheBiasEveryThirdSecondThenTheDistanceDownTo64() throws Exception {
        open(PauCBHClientSettings.RenderMode.ENGINE, 30);
        settings.setLodDetailBias(0.5);
        settings.setLodDistanceChunks(80);
        evaluate(2);
        assertEquals(0.5, settings.getLodDetailBias(), 1e-9);
        evaluate(1);
        assertEquals(0.4, settings.getLodDetailBias(), 1e-9);
        assertEquals(80, settings.getLodDistanceChunks());

        settings.setLodDetailBias(0.1);
        evaluate(3);
        assertEquals(64, settings.getLodDistanceChunks());
        evaluate(3);
        // At 64 chunks and a bias of 0.1, further slow seconds change nothing.
        assertEquals(64, settings.getLodDistanceChunks());
        assertEquals(0.1, settings.getLodDetailBias(), 1e-9);
    }

    @Test
    void engineAtHighFpsRestoresTheDistanceToTheTargetBeforeTheBias() throws Exception {
        open(PauCBHClientSettings.RenderMode.ENGINE, 200);
        // Quiet render timings, so only the fps decides.
        for (int i = 0; i < 240; i++) {
            PauCBHPerformanceMonitor.recordLodRenderNanos(0);
            PauCBHPerformanceMonitor.recordOverlayApplyNanos(0);
            PauCBHPerformanceMonitor.recordOverlayDrawNanos(0);
        }
        settings.setTargetDistanceChunks(100);
        settings.setLodDistanceChunks(88);
        settings.setLodDetailBias(0.5);
        // Nine good seconds are not enough; the tenth raises the distance by 8, from 88 to 96.
        evaluate(9);
        assertEquals(88, settings.getLodDistanceChunks());
        evaluate(1);
        assertEquals(96, settings.getLodDistanceChunks());
        evaluate(10);
        // The next raise is capped at the target: 96 + 8 would be 104, but it stops at 100.
        assertEquals(100, settings.getLodDistanceChunks());
        assertEquals(0.5, settings.getLodDetailBias(), 1e-9);
        evaluate(10);
        assertEquals(100, settings.getLodDistanceChunks());
        // Only with the distance at its target does a further ten seconds raise the bias by 0.05.
        assertEquals(0.55, settings.getLodDetailBias(), 1e-9);
    }

    @Test
    void bridgeAtLowFpsLowersTheQualityThenTheDistanceDownTo96() throws Exception {
        open(PauCBHClientSettings.RenderMode.BRIDGE, 30);
        JsonObject state = new JsonObject();
        state.addProperty("status", "ok");
        // A bridge status of "ok" is needed for the bridge branch to adapt at all.
        PauCBHBridgeState.get().update(state);
        settings.setQualityScale(0.5);
        settings.setTargetDistanceChunks(128);
        settings.setActiveDistanceChunks(112);
        evaluate(3);
        // Three slow seconds lower the quality scale from 0.5 to 0.4 first and leave the active
        // distance alone.
        assertEquals(0.4, settings.getQualityScale(), 1e-9);
        assertEquals(112, settings.getActiveDistanceChunks());
        evaluate(3);
        // The next three lower the active distance from 112 to 96; three more leave both values as
        // they are.
        assertEquals(96, settings.getActiveDistanceChunks());
        evaluate(3);
        assertEquals(96, settings.getActiveDistanceChunks());
        assertEquals(0.4, settings.getQualityScale(), 1e-9);
    }

    @Test
    void bridgeMissingWithAnEmptyQueueDoesNotAdapt() throws Exception {
        open(PauCBHClientSettings.RenderMode.BRIDGE, 30);
        PauCBHBridgeState.get().markMissing();
        // With the bridge missing and no overlay frames queued, six slow seconds must change
        // nothing.
        PauCBHPerformanceMonitor.setOverlayQueueDepth(0);
        settings.setQualityScale(0.8);
        settings.setTargetDistanceChunks(128);
        settings.setActiveDistanceChunks(128);
        evaluate(6);
        assertEquals(0.8, settings.getQualityScale(), 1e-9);
        assertEquals(128, settings.getActiveDistanceChunks());
    }

    private void open(PauCBHClientSettings.RenderMode mode, int fps) {
        // The fps is fixed on the game, and the controller reads it at each evaluation.
        TestGame.world(mode, false).minecraft().setFps(fps);
        settings.setAdaptiveQualityEnabled(true);
    }

    /** Runs the given number of once-a-second evaluations without waiting for the clock. */
    private void evaluate(int seconds) throws ReflectiveOperationException {
        Field last = PauCBHAdaptiveQualityController.class.getDeclaredField("lastEvaluateMs");
        last.setAccessible(true);
        for (int i = 0; i < seconds; i++) {
            // Zero makes the controller's once-a-second check pass on every call; only the END
            // phase triggers an evaluation.
            last.setLong(controller, 0L);
            controller.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
    }
}
