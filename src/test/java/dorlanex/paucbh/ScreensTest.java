/*
 * Checks the mod's additions to Minecraft's Video Settings screen and its own graphics screen by
 * reading the labels of the open screen's widgets and pressing widgets by label. The first test
 * drives the distance slider and the graphics button. The second cycles mode, preset, upload mode
 * and fog, then checks that Done returns to the parent screen and writes client_settings.json. The
 * settings instance is shared with other tests, so each test sets the values its labels depend on
 * first.
 */
package dorlanex.paucbh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.VideoSettingsScreen;

import org.junit.jupiter.api.Test;

import standin.Host;

/** The Video Settings hook and the PauCBH graphics screen. */
class ScreensTest {
    private final PauCBHClientSettings settings = PauCBHClientSettings.get();

    @Test
    void videoSettingsGetsTheDistanceSliderAndTheGraphicsButton() {
        Host game = TestGame.world(PauCBHClientSettings.RenderMode.ENGINE, false);
        // A known target makes the starting label predictable.
        settings.setTargetDistanceChunks(128);
        game.openScreen(new VideoSettingsScreen(null, game.minecraft().f_91066_));
        assertTrue(labels(game).contains("PauCBH distance: 128 chunks"));

        // Half-way on the slider gives 132 chunks.
        game.moveSlider("PauCBH distance", 0.5);
        assertEquals(132, settings.getTargetDistanceChunks());
        // With adaptive quality off the active distance follows the slider.
        assertEquals(132, settings.getActiveDistanceChunks());
        assertTrue(labels(game).contains("PauCBH distance: 132 chunks"));

        game.pressButton("PauCBH graphics");
        assertInstanceOf(PauCBHVideoSettingsScreen.class, game.minecraft().screen);
        game.openScreen(null);
        // Puts the target back and pulls the active distance back to it for the tests that follow.
        settings.setTargetDistanceChunks(128);
        settings.resetAdaptiveToTarget();
    }

    @Test
    void graphicsScreenChangesSettingsAndLabelsAndSavesOnDone() {
        Host game = TestGame.world(PauCBHClientSettings.RenderMode.ENGINE, false);
        // Fixed starting values make the button labels below predictable.
        settings.setGraphicsPreset(PauCBHClientSettings.GraphicsPreset.HIGH);
        settings.setQualityScale(1.0);
        settings.setOverlayUploadMode(PauCBHClientSettings.OverlayUploadMode.AUTO);
        Screen parent = new VideoSettingsScreen(null, game.minecraft().f_91066_);
        game.openScreen(parent);
        game.openConfigScreen("paucbh");
        // In Engine mode the screen shows the LOD distance slider.
        assertTrue(labels(game).stream().anyMatch(label -> label.startsWith("LOD distance: ")));

        // Switching to Bridge replaces the LOD distance slider with the overlay quality slider.
        game.pressButton("Mode: Engine");
        assertEquals(PauCBHClientSettings.RenderMode.BRIDGE, settings.getRenderMode());
        assertTrue(labels(game).contains("Mode: Bridge"));
        assertTrue(labels(game).contains("Overlay quality: 100%"));
        assertFalse(labels(game).stream().anyMatch(label -> label.startsWith("LOD distance: ")));

        // Half-way gives a scale of 0.625, which the label rounds from 62.5 up to 63%.
        game.moveSlider("Overlay quality", 0.5);
        assertEquals(0.625, settings.getQualityScale());
        assertTrue(labels(game).contains("Overlay quality: 63%"));
        // Each press moves one step: High to Ultra, AUTO to CPU, and Fog OFF to ON, which saves
        // fog_disabled as false.
        game.pressButton("Preset: High");
        game.pressButton("Overlay upload: AUTO");
        game.pressButton("Fog: OFF");
        assertTrue(labels(game).containsAll(List.of("Preset: Ultra", "Overlay upload: CPU", "Fog: ON")));
        // A tick renders the screen so that its title text is recorded.
        game.tick();
        assertTrue(game.lastGui().texts.stream().anyMatch(text -> text.text().equals("PauCBH Graphics Settings")));

        game.pressButton("Done");
        assertSame(parent, game.minecraft().screen);
        JsonObject saved = TestGame.json(TestGame.bridge().resolve("client_settings.json"));
        // Enum values are saved as lower-case names.
        assertEquals("bridge", saved.get("render_mode").getAsString());
        assertEquals(0.625, saved.get("quality_scale").getAsDouble());
        assertEquals("ultra", saved.get("graphics_preset").getAsString());
        assertEquals("cpu", saved.get("overlay_upload_mode").getAsString());
        assertFalse(saved.get("fog_disabled").getAsBoolean());
        game.openScreen(null);
    }

    private static List<String> labels(Host game) {
        return game.minecraft().screen.widgets().stream().map(AbstractWidget::getMessage)
                .map(message -> message.getString()).toList();
    }
}
