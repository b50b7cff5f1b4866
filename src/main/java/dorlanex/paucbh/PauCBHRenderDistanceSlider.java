/*
 * A 20-pixel-high slider that maps its 0..1 position linearly onto a chunk distance from 8 to 256.
 * Moving it stores the target distance in PauCBHClientSettings, and also the active distance when
 * adaptive quality is off. The label always shows the distance the current position maps to.
 */
package dorlanex.paucbh;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

public class PauCBHRenderDistanceSlider extends AbstractSliderButton {
    private static final int MIN_DISTANCE = 8;
    private static final int MAX_DISTANCE = 256;

    public PauCBHRenderDistanceSlider(int x, int y, int width) {
        super(x, y, width, 20, Component.m_237119_(), toSliderValue(PauCBHClientSettings.get().getTargetDistanceChunks()));
        // Calls m_5695_ so the label is set from the starting value straight away.
        this.m_5695_();
    }

    @Override
    protected void m_5695_() {
        int chunks = fromSliderValue(this.f_93577_);
        this.m_93666_(Component.m_237113_("PauCBH distance: " + chunks + " chunks"));
    }

    @Override
    protected void m_5697_() {
        // The active distance is only overwritten when adaptive quality is disabled. Otherwise
        // only the target changes.
        PauCBHClientSettings settings = PauCBHClientSettings.get();
        int chunks = fromSliderValue(this.f_93577_);
        settings.setTargetDistanceChunks(chunks);
        if (!settings.isAdaptiveQualityEnabled()) {
            settings.setActiveDistanceChunks(chunks);
        }
    }

    /**
     * Range is 248. For example, 0.5 gives 8 + round(124) = 132 chunks, 0.0 gives 8 and 1.0 gives
     * 256.
     */
    private static int fromSliderValue(double value) {
        int range = MAX_DISTANCE - MIN_DISTANCE;
        return MIN_DISTANCE + (int) Math.round(value * range);
    }

    /**
     * The inverse of fromSliderValue. For example, 132 chunks gives 124 / 248 = 0.5, 8 gives 0.0
     * and 256 gives 1.0.
     */
    private static double toSliderValue(int chunks) {
        int range = MAX_DISTANCE - MIN_DISTANCE;
        return (double) (chunks - MIN_DISTANCE) / range;
    }
}
