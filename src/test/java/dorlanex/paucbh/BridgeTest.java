/*
 * JUnit tests that drive a Host game in bridge render mode and check what the mod writes under the
 * bridge directory and what it draws. Each test opens a world through TestGame and ticks it, then
 * reads back JSON files, the .mmap segments in the ram folder, the polled PauCBHBridgeState
 * singleton, or the blits and texts of the last GUI frame. Settings come from the shared
 * PauCBHClientSettings singleton, so some tests switch a flag back at their end, and files a test
 * writes are deleted so later tests do not see them.
 */
package dorlanex.paucbh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.system.MemoryUtil;

import standin.Host;

/** In bridge mode: the exports, the bridge state, the overlay and the HUD panel. */
class BridgeTest {
    private final PauCBHClientSettings settings = PauCBHClientSettings.get();

    @Test
    void bridgeModeExportsTheWorldToFilesAndRamSegments() throws Exception {
        // The files are deleted first so that the assertions below can only pass on files written
        // during this run.
        for (String name : List.of("seed.json", "player_pos.json", "entities.json", "structures.json", "render_config.json")) {
            Files.deleteIfExists(TestGame.bridge().resolve(name));
        }
        Host game = TestGame.world(PauCBHClientSettings.RenderMode.BRIDGE, false);
        // With RAM transport on, each export is also written to ram/<name>.json.mmap, which the
        // loop at the end checks.
        settings.setUseRamTransport(true);
        Set<String> structureSources = new HashSet<>();
        for (int tick = 0; tick < 65; tick++) {
            // The local structure export refreshes once the player has moved two chunks.
            game.walk(0.0F, 1.0);
            game.tick();
            Path structures = TestGame.bridge().resolve("structures.json");
            // The file is checked after every tick and each source seen is kept, because a later
            // write from another source can replace the client's own export before the loop ends.
            if (Files.exists(structures)) {
                structureSources.add(TestGame.json(structures).get("source").getAsString());
            }
        }

        assertEquals(TestGame.SEED, TestGame.json(TestGame.bridge().resolve("seed.json")).get("seed").getAsLong());
        assertEquals("minecraft:overworld", TestGame.json(TestGame.bridge().resolve("player_pos.json")).get("dimension").getAsString());
        Set<String> entities = new HashSet<>();
        for (JsonElement entity : TestGame.json(TestGame.bridge().resolve("entities.json")).getAsJsonArray("entities")) {
            entities.add(entity.getAsJsonObject().get("type").getAsString() + "/" + entity.getAsJsonObject().get("category").getAsString());
        }
        // Set equality fails on any extra or missing type/category pair, so exactly one zombie,
        // one cow and one player kind must be exported.
        assertEquals(Set.of("minecraft:zombie/hostile", "minecraft:cow/passive", "minecraft:player/player"), entities);
        // The client's own structure export runs beside the server's sync packets.
        assertTrue(structureSources.contains("client_local"), structureSources.toString());
        JsonObject config = TestGame.json(TestGame.bridge().resolve("render_config.json"));
        assertEquals(4, config.getAsJsonArray("lod_rings_chunks").size());
        assertEquals("degraded", config.getAsJsonObject("runtime").get("certification_status").getAsString());
        for (String name : List.of("seed", "player_pos", "entities", "structures", "render_config")) {
            // A size above zero only shows that each segment was written, not what it holds.
            assertTrue(Files.size(TestGame.bridge().resolve("ram").resolve(name + ".json.mmap")) > 0, name);
        }
        settings.setUseRamTransport(false);
    }

    /** render_config.json is exported again within 100 ticks, whatever the player's tick count. */
    @Test
    void renderConfigIsExportedPeriodicallyWithoutChanges() throws Exception {
        Host game = TestGame.world(PauCBHClientSettings.RenderMode.BRIDGE, false);
        Path config = TestGame.bridge().resolve("render_config.json");
        // Deleting before the loop means the first file seen comes from this run's exporter pass.
        Files.deleteIfExists(config);
        // Opening the world changed settings, so the exporter's next pass writes the file.
        for (int tick = 0; tick < 20 && !Files.exists(config); tick++) {
            game.tick();
        }
        // The file is removed again after its first write, so finding it after the 120 ticks below
        // proves a later, periodic export.
        Files.delete(config);
        // As after a respawn: the player's tick count is off the exporter's passes.
        game.minecraft().f_91074_.f_19797_ = 10;
        // 120 ticks is more than the 100-tick window named above, so at least one periodic pass
        // must fall inside it.
        game.runTicks(120);
        assertTrue(Files.exists(config));
    }

    @Test
    void bridgeStateIsPolledAsMissingValuesOrError() throws Exception {
        Host game = TestGame.world(PauCBHClientSettings.RenderMode.BRIDGE, false);
        Path state = TestGame.bridge().resolve("bridge_state.json");
        Files.deleteIfExists(state);
        // Without the file, the polled state reads "missing", not "error".
        game.runTicks(20);
        assertEquals("missing", PauCBHBridgeState.get().getStatus());

        TestGame.write(state, ("{\"status\": \"running\", \"bridge_version\": \"1.2\", \"protocol_version\": \"3\","
                + " \"overlay_fps\": 58.5, \"input_queue_depth\": 2}").getBytes(StandardCharsets.UTF_8));
        game.runTicks(20);
        PauCBHBridgeState bridge = PauCBHBridgeState.get();
        assertEquals("running", bridge.getStatus());
        assertEquals("1.2", bridge.getBridgeVersion());
        assertEquals(58.5, bridge.getOverlayFps());
        assertEquals(2, bridge.getInputQueueDepth());

        // A file that exists but does not parse turns the status into "error", which keeps it
        // apart from an absent file.
        TestGame.write(state, "not json".getBytes(StandardCharsets.UTF_8));
        game.runTicks(20);
        assertEquals("error", PauCBHBridgeState.get().getStatus());
        // Deleting the file leaves later tests with no bridge state on disk.
        Files.delete(state);
    }

    @Test
    void overlayIsDecodedUploadedAndDrawnAtTheTopRightWithTheBridgePanel() throws Exception {
        Host game = TestGame.world(PauCBHClientSettings.RenderMode.BRIDGE, false);
        settings.setQualityScale(1.0);
        settings.setGraphicsPreset(PauCBHClientSettings.GraphicsPreset.ULTRA);
        settings.setOverlaySizePercent(30);
        settings.setOverlayUploadMode(PauCBHClientSettings.OverlayUploadMode.AUTO);
        settings.setDebugHudEnabled(true);
        // The raw overlay is two little-endian ints, width 100 and height 50, then four bytes per
        // pixel in R, G, B, A order; blue holds i % 100, so in row 0 it equals the column, for
        // example 57 at pixel 57.
        ByteBuffer raw = ByteBuffer.allocate(8 + 100 * 50 * 4).order(ByteOrder.LITTLE_ENDIAN).putInt(100).putInt(50);
        for (int i = 0; i < 100 * 50; i++) {
            raw.put((byte) 200).put((byte) 10).put((byte) (i % 100)).put((byte) 255);
        }
        Path overlay = TestGame.bridge().resolve("overlay.raw");
        TestGame.write(overlay, raw.array());

        GuiGraphics.Blit blit = null;
        // Up to 100 ticks with a 5 ms pause each give the overlay reader time; the filter accepts
        // only a texture of exactly 100 x 50.
        for (int tick = 0; tick < 100 && blit == null; tick++) {
            game.tick();
            Thread.sleep(5);
            // The renderer keeps an earlier session's overlay until the new frame arrives.
            blit = game.lastGui().blits.stream()
                    .filter(drawn -> TestGame.texture(game, drawn)[1] == 100 && TestGame.texture(game, drawn)[2] == 50)
                    .findFirst().orElse(null);
        }
        Files.delete(overlay);

        // A 427 x 240 GUI at 30%: the side is max(96, 72) = 96, 8 pixels from the right and top.
        assertEquals(96, blit.width());
        // The height keeps the frame's 2:1 ratio: 96 * 50 / 100 = 48.
        assertEquals(48, blit.height());
        // 427 - 96 - 8 = 323, so the right edge sits 8 pixels inside the GUI width.
        assertEquals(427 - 96 - 8, blit.x());
        assertEquals(8, blit.y());
        // The whole 100 x 50 texture is scaled into those 96 x 48, not cut at 1:1.
        assertEquals(blit.width(), blit.textureWidth());
        assertEquals(blit.height(), blit.textureHeight());
        // Level 0 of the texture is read back as RGBA bytes to prove the upload kept the channel
        // order.
        ByteBuffer pixels = MemoryUtil.memAlloc(100 * 50 * 4);
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, TestGame.texture(game, blit)[0]);
        GL11C.glGetTexImage(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, pixels);
        // Pixel 57 of row 0 starts at byte 4 * 57 = 228, and must come back as (200, 10, 57).
        assertEquals(200, pixels.get(4 * 57) & 0xFF);
        assertEquals(10, pixels.get(4 * 57 + 1) & 0xFF);
        assertEquals(57, pixels.get(4 * 57 + 2) & 0xFF);
        MemoryUtil.memFree(pixels);

        List<String> hud = game.lastGui().texts.stream().map(GuiGraphics.Text::text).toList();
        assertTrue(hud.contains("PauCBH Debug [Bridge]"), hud.toString());
        // With upload mode AUTO, this run reports the pbo backend as working.
        assertTrue(hud.contains("Overlay backend: pbo | ok"), hud.toString());
        settings.setDebugHudEnabled(false);
    }
}
