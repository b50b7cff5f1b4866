// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class Options {
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    /** The key mappings registered with RegisterKeyMappingsEvent. */
    public final List<KeyMapping> keyMappings = new ArrayList<>();

    /** renderDistance, in chunks */
    public OptionInstance<Integer> m_231984_() {
        return renderDistance;
    }

    /** getEffectiveRenderDistance, in chunks */
    public int m_193772_() {
        return renderDistance.m_231551_();
    }
}
