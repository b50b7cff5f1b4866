// Stand-in for Forge 47, written for PauCBH from the mod's calls; not Forge's code.
package net.minecraftforge.client;

import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;

public class ConfigScreenHandler {
    /** The extension point the mod list's config button opens: parent screen in, config screen out. */
    public record ConfigScreenFactory(Function<Screen, Screen> screenFunction) {
    }
}
