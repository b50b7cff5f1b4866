// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.network.chat;

import net.minecraft.locale.Language;

public interface Component {
    String getString();

    /** literal */
    static Component m_237113_(String text) {
        return new Literal(text);
    }

    /** translatable */
    static Component m_237115_(String key) {
        return new Translatable(key);
    }

    /** empty */
    static Component m_237119_() {
        return new Literal("");
    }

    record Literal(String getString) implements Component {
    }

    record Translatable(String key) implements Component {
        @Override
        public String getString() {
            return Language.get(key);
        }
    }
}
