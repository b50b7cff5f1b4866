// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    /** get */
    public T m_231551_() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
