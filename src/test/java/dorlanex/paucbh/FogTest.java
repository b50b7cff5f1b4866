/*
 * JUnit tests of fog control on a Host game: the Delete key flips the fog setting through the
 * keybind handler, shows the new state in the action bar and saves it to client_settings.json, and
 * while fog is off the shader fog distances are moved far out.
 */
package dorlanex.paucbh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.Host;

/** The fog key and the fog disabler. */
class FogTest {
    private final PauCBHClientSettings settings = PauCBHClientSettings.get();

    @Test
    void deleteKeyTogglesFogWithFeedbackAndTheChangeIsSaved() {
        Host game = TestGame.world(PauCBHClientSettings.RenderMode.ENGINE, false);

        // The game starts with fog disabled, so the first press turns it on.
        game.pressKey(GLFW.GLFW_KEY_DELETE);
        game.tick();
        assertFalse(settings.isFogDisabled());
        assertEquals("Fog: ON", game.minecraft().f_91074_.getActionBar());
        // 20 ticks give the settings save time to write the file.
        game.runTicks(20);
        assertFalse(TestGame.json(TestGame.bridge().resolve("client_settings.json")).get("fog_disabled").getAsBoolean());

        game.pressKey(GLFW.GLFW_KEY_DELETE);
        game.tick();
        assertTrue(settings.isFogDisabled());
        assertEquals("Fog: OFF", game.minecraft().f_91074_.getActionBar());
    }

    @Test
    void disabledFogIsPushedPastTheFarPlane() {
        Host game = TestGame.world(PauCBHClientSettings.RenderMode.ENGINE, false);
        game.tick();
        // Fog end goes to 16384 and start to 99 percent of it, 16220.16, so fog never shows within
        // render distance.
        assertEquals(16384.0F, RenderSystem.getShaderFogEnd());
        assertEquals(16384.0F * 0.99F, RenderSystem.getShaderFogStart());

        settings.setFogDisabled(false);
        game.tick();
        // Vanilla fog at 12 chunks.
        assertEquals(192.0F, RenderSystem.getShaderFogEnd());
        // Fog is disabled again for later tests, as the game starts.
        settings.setFogDisabled(true);
    }
}
