/*
 * Checks how PauCBHClientSettings.load reads client_settings.json. Values outside a range are
 * clamped, unknown names fall back to a default, and a value of the wrong type ends the load at
 * its key. The tests also check the setters' rule that keeps the active distance between 8 and the
 * target, and that a changed setting is written back to the file within 20 ticks without leaving a
 * .tmp file. Each test puts back the target distance it changed.
 */
package dorlanex.paucbh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.Host;

/** client_settings.json is read with clamps and fallbacks, and dirty settings are saved. */
class SettingsTest {
    private final PauCBHClientSettings settings = PauCBHClientSettings.get();

    @Test
    void loadClampsAndFallsBackAndTheExporterSavesChanges() {
        Host game = TestGame.world(PauCBHClientSettings.RenderMode.ENGINE, false);
        Path file = TestGame.bridge().resolve("client_settings.json");
        TestGame.write(file, ("{\"target_distance_chunks\": 1000, \"quality_scale\": 0.1, \"graphics_preset\": \"turbo\","
                + " \"render_mode\": \"BRIDGE\", \"overlay_upload_mode\": \"gpu\", \"overlay_size_percent\": 5,"
                + " \"lod_distance_chunks\": 9999, \"pregen_radius_chunks\": 1, \"lod_detail_bias\": -1}")
                .getBytes(StandardCharsets.UTF_8));

        PauCBHClientSettings.load(game.minecraft());

        // Clamps in this file: target 1000 becomes 256, quality 0.1 becomes 0.25, overlay size 5
        // becomes 15, LOD distance 9999 becomes 512, pregen radius 1 becomes 16 and detail bias -1
        // becomes 0.0.
        assertEquals(256, settings.getTargetDistanceChunks());
        // A missing active distance follows the target just read.
        assertEquals(256, settings.getActiveDistanceChunks());
        assertEquals(0.25, settings.getQualityScale());
        // The unknown preset "turbo" falls back to HIGH and "gpu" falls back to AUTO, while
        // "BRIDGE" is read regardless of case.
        assertEquals(PauCBHClientSettings.GraphicsPreset.HIGH, settings.getGraphicsPreset());
        assertEquals(PauCBHClientSettings.RenderMode.BRIDGE, settings.getRenderMode());
        assertEquals(PauCBHClientSettings.OverlayUploadMode.AUTO, settings.getOverlayUploadMode());
        assertEquals(15, settings.getOverlaySizePercent());
        assertEquals(512, settings.getLodDistanceChunks());
        assertEquals(16, settings.getPregenRadiusChunks());
        assertEquals(0.0, settings.getLodDetailBias());

        // The change is picked up by the export, which rewrites the whole file within 20 ticks,
        // render mode included in lower case.
        settings.setOverlaySizePercent(42);
        game.runTicks(20);
        assertEquals(42, TestGame.json(file).get("overlay_size_percent").getAsInt());
        assertEquals("bridge", TestGame.json(file).get("render_mode").getAsString());
        assertFalse(Files.exists(file.resolveSibling("client_settings.json.tmp")));
    }

    /** The load and setter rules. */
    @Test
    void aWrongTypeEndsTheLoadAtItsKeyAndActiveStaysWithinTarget() {
        Host game = TestGame.host();
        // The HUD starts off, so if it is still off after the load, debug_hud_enabled was never
        // read.
        settings.setDebugHudEnabled(false);
        TestGame.write(TestGame.bridge().resolve("client_settings.json"),
                "{\"target_distance_chunks\": 64, \"quality_scale\": \"high\", \"debug_hud_enabled\": true}"
                        .getBytes(StandardCharsets.UTF_8));

        // quality_scale is a string, so the load stops there: the target of 64 before it is kept,
        // and the key after it is ignored.
        PauCBHClientSettings.load(game.minecraft());

        assertEquals(64, settings.getTargetDistanceChunks());
        assertEquals(64, settings.getActiveDistanceChunks());
        assertFalse(settings.isDebugHudEnabled());

        // An active distance of 300 is capped at the target of 128 and 2 is raised to 8; lowering
        // the target to 32 then pulls an active distance of 100 down to 32.
        settings.setTargetDistanceChunks(128);
        settings.setActiveDistanceChunks(300);
        assertEquals(128, settings.getActiveDistanceChunks());
        settings.setActiveDistanceChunks(2);
        assertEquals(8, settings.getActiveDistanceChunks());
        settings.setActiveDistanceChunks(100);
        settings.setTargetDistanceChunks(32);
        assertEquals(32, settings.getActiveDistanceChunks());
        settings.setTargetDistanceChunks(128);
        settings.resetAdaptiveToTarget();
    }
}
