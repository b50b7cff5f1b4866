/*
 * JUnit tests that the Host constructs PauCBHMod and that loading it registers the fog keybind and
 * the config screen, writes client_settings.json, and reports which companion mods are missing in
 * the runtime info.
 */
package dorlanex.paucbh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;

import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModList;

import org.junit.jupiter.api.Test;

import standin.Host;

/** The host constructs PauCBHMod, the mod comes up through it and sums up its stack. */
class ModLoadTest {

    @Test
    void loadingTheModRegistersItsPartsAndWritesTheSettings() {
        Host game = TestGame.host();

        // The settings file exists right after loading, before any world is opened.
        assertTrue(Files.exists(TestGame.bridge().resolve("client_settings.json")));
        JsonObject settings = TestGame.json(TestGame.bridge().resolve("client_settings.json"));
        assertTrue(settings.has("render_mode") && settings.has("lod_distance_chunks"));
        // The fog key must be among the game options' key mappings, or its presses are never seen.
        assertTrue(game.minecraft().f_91066_.keyMappings.contains(PauCBHKeybinds.TOGGLE_FOG));
        assertTrue(ModList.get().getModContainerById("paucbh").orElseThrow()
                .getCustomExtension(ConfigScreenHandler.ConfigScreenFactory.class).isPresent());
    }

    @Test
    void runtimeInfoReportsTheMissingCompanionModsAsDegraded() {
        TestGame.host();
        JsonObject runtime = PauCBHRuntimeInfo.toJson();

        assertEquals("degraded", runtime.get("certification_status").getAsString());
        // The issues are joined by commas in the order embeddium, oculus, distanthorizons.
        assertEquals("embeddium_missing,oculus_missing,distanthorizons_missing", runtime.get("issue_summary").getAsString());
        assertEquals("missing", runtime.getAsJsonObject("modules").getAsJsonObject("embeddium").get("version").getAsString());
        // mod_version is taken from the mod container's metadata.
        assertEquals(ModList.get().getModContainerById("paucbh").orElseThrow().getModInfo().getVersion().toString(),
                runtime.get("mod_version").getAsString());
    }
}
