// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.core;

public interface Holder<T> {
    T m_203334_();

    record Direct<T>(T m_203334_) implements Holder<T> {
    }
}
