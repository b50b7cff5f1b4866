/*
 * Declares one key mapping, bound to Delete by default, that toggles fog. It registers that
 * mapping when the key-mapping event fires and flips the fogDisabled setting with a short status
 * message.
 */
package dorlanex.paucbh;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

public final class PauCBHKeybinds {
    public static final String CATEGORY = "key.categories.paucbh";
    public static final KeyMapping TOGGLE_FOG = new KeyMapping(
            "key.paucbh.toggle_fog", GLFW.GLFW_KEY_DELETE, CATEGORY);

    private PauCBHKeybinds() {
    }

    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(TOGGLE_FOG);
    }

    public static void toggleFogWithFeedback() {
        PauCBHClientSettings settings = PauCBHClientSettings.get();
        // The setter also marks settings dirty; the message reads the new value back, so "Fog:
        // OFF" means fog is now disabled.
        settings.setFogDisabled(!settings.isFogDisabled());

        Minecraft mc = Minecraft.m_91087_();
        // The message is skipped while this field is null, but the toggle has already applied.
        if (mc.f_91074_ != null) {
            String state = settings.isFogDisabled() ? "OFF" : "ON";
            mc.f_91074_.m_5661_(Component.m_237113_("Fog: " + state), true);
        }
    }
}
