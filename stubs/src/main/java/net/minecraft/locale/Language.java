// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.locale;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** en_us: the host's own strings plus every loaded mod's assets/<modid>/lang/en_us.json. */
public final class Language {
    private static final Map<String, String> STRINGS = new ConcurrentHashMap<>(Map.of("gui.done", "Done"));

    private Language() {
    }

    public static String get(String key) {
        return STRINGS.getOrDefault(key, key);
    }

    public static void addAll(Map<String, String> strings) {
        STRINGS.putAll(strings);
    }
}
