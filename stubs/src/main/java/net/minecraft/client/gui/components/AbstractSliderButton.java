// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    /** value, 0..1 */
    protected double f_93577_;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.f_93577_ = value;
    }

    /** updateMessage: sets the label from the value. */
    protected abstract void m_5695_();

    /** applyValue: applies the value after the user moved the slider. */
    protected abstract void m_5697_();

    /** What a drag does: the value clamped to 0..1, applied, then the label updated. */
    public void setValue(double value) {
        this.f_93577_ = Math.max(0.0, Math.min(1.0, value));
        m_5697_();
        m_5695_();
    }

    public double getValue() {
        return f_93577_;
    }
}
