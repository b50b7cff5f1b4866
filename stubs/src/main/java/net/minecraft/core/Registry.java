// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<T, ResourceLocation> keys = new HashMap<>();

    public <V extends T> V register(ResourceLocation location, V value) {
        keys.put(value, location);
        return value;
    }

    public ResourceLocation m_7981_(T value) {
        return keys.get(value);
    }
}
