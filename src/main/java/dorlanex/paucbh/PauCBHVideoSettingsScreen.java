/*
 * Builds a settings screen whose buttons and sliders read from and write straight to
 * PauCBHClientSettings, and each button's text is rebuilt from the settings after every change.
 * m_7856_ lays the widgets out top to bottom from a running y. Which sliders appear depends on the
 * current render mode, so switching mode calls m_232761_ to lay the screen out again. The label
 * and cycle helpers keep no state of their own, and each nested slider maps between its 0–1
 * position in f_93577_ and the range of one setting. Settings reach settings.save only in m_7379_,
 * which then passes the parent screen to m_91152_.
 */
package dorlanex.paucbh;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class PauCBHVideoSettingsScreen extends Screen {
    /**
     * Screen passed to m_91152_ when m_7379_ runs.
     */
    private final Screen parent;
    /**
     * Taken once when the screen is built. The nested sliders call PauCBHClientSettings.get()
     * themselves because they are static classes and cannot reach this field.
     */
    private final PauCBHClientSettings settings = PauCBHClientSettings.get();

    public PauCBHVideoSettingsScreen(Screen parent) {
        super(Component.m_237113_("PauCBH Graphics Settings"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Full-width widgets span centerX - 155 to centerX + 155, which is 310 wide. Paired
        // half-width widgets are 150 wide, at centerX - 155 and centerX + 5, with a 10-pixel gap
        // between them. For example, with centerX 200 the pair covers 45–195 and 205–355.
        int centerX = this.f_96543_ / 2;
        // Rows start a sixth of the way down f_96544_, less 8, so 240 gives y 32. Rows then step
        // by 24, with 28 after the mode block and after the sync button, and 30 before Done.
        int y = this.f_96544_ / 6 - 8;

        this.m_142416_(Button.m_253074_(renderModeLabel(), button -> {
                    // Any mode other than ENGINE becomes ENGINE, so the button alternates between
                    // ENGINE and BRIDGE.
                    PauCBHClientSettings.RenderMode mode = settings.getRenderMode();
                    settings.setRenderMode(
                            mode == PauCBHClientSettings.RenderMode.ENGINE
                                    ? PauCBHClientSettings.RenderMode.BRIDGE
                                    : PauCBHClientSettings.RenderMode.ENGINE);
                    button.m_93666_(renderModeLabel());
                    // Rebuild so the mode-specific sliders are swapped in
                    this.m_232761_();
                })
                .m_252987_(centerX - 155, y, 310, 20)
                .m_253136_());

        y += 24;

        // Read after the mode button is added, so a relayout started by that button's handler sees
        // the new mode here.
        boolean engineMode = settings.getRenderMode() == PauCBHClientSettings.RenderMode.ENGINE;
        // ENGINE mode adds three sliders (24 + 24 + 28) and BRIDGE adds two (24 + 28), so every
        // later row sits 24 pixels higher in BRIDGE mode.
        if (engineMode) {
            this.m_142416_(new LodDistanceSlider(centerX - 155, y, 310));
            y += 24;
            this.m_142416_(new LodDetailBiasSlider(centerX - 155, y, 310));
            y += 24;
            this.m_142416_(new PregenRadiusSlider(centerX - 155, y, 310));
            y += 28;
        } else {
            this.m_142416_(new PauCBHRenderDistanceSlider(centerX - 155, y, 310));
            y += 24;
            this.m_142416_(new QualitySlider(centerX - 155, y, 310));
            y += 28;
        }

        this.m_142416_(Button.m_253074_(presetLabel(), button -> {
                    // Presets cycle LOW, MEDIUM, HIGH, ULTRA and back to LOW. Nothing here updates
                    // the sliders already on screen.
                    settings.setGraphicsPreset(nextPreset(settings.getGraphicsPreset()));
                    button.m_93666_(presetLabel());
                })
                .m_252987_(centerX - 155, y, 150, 20)
                .m_253136_());

        this.m_142416_(Button.m_253074_(adaptiveLabel(), button -> {
                    // Turning adaptive quality off also calls resetAdaptiveToTarget. Turning it on
                    // leaves the adaptive state as it is.
                    boolean enabled = !settings.isAdaptiveQualityEnabled();
                    settings.setAdaptiveQualityEnabled(enabled);
                    if (!enabled) {
                        settings.resetAdaptiveToTarget();
                    }
                    button.m_93666_(adaptiveLabel());
                })
                .m_252987_(centerX + 5, y, 150, 20)
                .m_253136_());

        y += 24;

        this.m_142416_(Button.m_253074_(overlayLabel(), button -> {
                    settings.setOverlayEnabled(!settings.isOverlayEnabled());
                    button.m_93666_(overlayLabel());
                })
                .m_252987_(centerX - 155, y, 150, 20)
                .m_253136_());

        this.m_142416_(Button.m_253074_(debugLabel(), button -> {
                    settings.setDebugHudEnabled(!settings.isDebugHudEnabled());
                    button.m_93666_(debugLabel());
                })
                .m_252987_(centerX + 5, y, 150, 20)
                .m_253136_());

        y += 24;

        this.m_142416_(Button.m_253074_(ramLabel(), button -> {
                    settings.setUseRamTransport(!settings.isUseRamTransport());
                    button.m_93666_(ramLabel());
                })
                .m_252987_(centerX - 155, y, 150, 20)
                .m_253136_());

        this.m_142416_(Button.m_253074_(fogLabel(), button -> {
                    settings.setFogDisabled(!settings.isFogDisabled());
                    button.m_93666_(fogLabel());
                })
                .m_252987_(centerX + 5, y, 150, 20)
                .m_253136_());

        y += 24;

        this.m_142416_(Button.m_253074_(uploadModeLabel(), button -> {
                    // Upload modes cycle AUTO, CPU, PBO and back to AUTO.
                    settings.setOverlayUploadMode(nextUploadMode(settings.getOverlayUploadMode()));
                    button.m_93666_(uploadModeLabel());
                })
                .m_252987_(centerX - 155, y, 310, 20)
                .m_253136_());

        y += 24;

        // Copies the target distance into the active distance in one step. The label never
        // changes, so the button gives no feedback on screen.
        this.m_142416_(Button.m_253074_(
                        Component.m_237113_("Sync active->target"),
                        button -> settings.setActiveDistanceChunks(settings.getTargetDistanceChunks()))
                .m_252987_(centerX - 155, y, 310, 20)
                .m_253136_());

        y += 28;
        this.m_142416_(new OverlaySizeSlider(centerX - 155, y, 310));

        // The Done row is clamped to f_96544_ - 28, which keeps its 20-pixel height ending 8 above
        // f_96544_. With f_96544_ 240 in ENGINE mode, y reaches 286 and the button goes at 212.
        y += 30;
        // Done routes through m_7379_, so pressing it saves the settings before the screen
        // switches.
        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), button -> m_7379_())
                .m_252987_(centerX - 100, Math.min(this.f_96544_ - 28, y), 200, 20)
                .m_253136_());
    }

    @Override
    public void m_7379_() {
        // Every widget has already written its change into settings, so this save call covers all
        // edits made on the screen. It runs before m_91152_ receives the parent.
        settings.save(Minecraft.m_91087_());
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // m_280273_ runs before the title and before the superclass pass, so both of those are
        // drawn after it.
        this.m_280273_(guiGraphics);
        // The title is drawn at x equal to half of f_96543_, y 16, in colour 0xFFFFFF.
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 16, 0xFFFFFF);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    private Component presetLabel() {
        return Component.m_237113_("Preset: " + settings.getGraphicsPreset().displayName());
    }

    private Component adaptiveLabel() {
        return Component.m_237113_("Adaptive quality: " + onOff(settings.isAdaptiveQualityEnabled()));
    }

    private Component overlayLabel() {
        return Component.m_237113_("Overlay: " + onOff(settings.isOverlayEnabled()));
    }

    private Component debugLabel() {
        return Component.m_237113_("Debug HUD: " + onOff(settings.isDebugHudEnabled()));
    }

    private Component ramLabel() {
        return Component.m_237113_("RAM transport: " + onOff(settings.isUseRamTransport()));
    }

    private Component fogLabel() {
        // The label inverts the stored flag, so isFogDisabled() returning false shows "Fog: ON".
        return Component.m_237113_("Fog: " + onOff(!settings.isFogDisabled()));
    }

    private Component uploadModeLabel() {
        return Component.m_237113_("Overlay upload: " + settings.getOverlayUploadMode().displayName());
    }

    private Component renderModeLabel() {
        return Component.m_237113_("Mode: " + settings.getRenderMode().displayName());
    }

    private static String onOff(boolean value) {
        return value ? "ON" : "OFF";
    }

    private static PauCBHClientSettings.GraphicsPreset nextPreset(PauCBHClientSettings.GraphicsPreset current) {
        // The switch expression has no default, so it compiles only while these four cases cover
        // every GraphicsPreset constant.
        return switch (current) {
            case LOW -> PauCBHClientSettings.GraphicsPreset.MEDIUM;
            case MEDIUM -> PauCBHClientSettings.GraphicsPreset.HIGH;
            case HIGH -> PauCBHClientSettings.GraphicsPreset.ULTRA;
            case ULTRA -> PauCBHClientSettings.GraphicsPreset.LOW;
        };
    }

    private static PauCBHClientSettings.OverlayUploadMode nextUploadMode(PauCBHClientSettings.OverlayUploadMode current) {
        // Like nextPreset, this compiles only while the three cases cover every OverlayUploadMode
        // constant.
        return switch (current) {
            case AUTO -> PauCBHClientSettings.OverlayUploadMode.CPU;
            case CPU -> PauCBHClientSettings.OverlayUploadMode.PBO;
            case PBO -> PauCBHClientSettings.OverlayUploadMode.AUTO;
        };
    }

    /**
     * Appears only in BRIDGE mode. It edits the quality scale and takes its starting position from
     * the stored scale.
     */
    private static class QualitySlider extends AbstractSliderButton {
        QualitySlider(int x, int y, int width) {
            super(x, y, width, 20, Component.m_237119_(), toSliderValue(PauCBHClientSettings.get().getQualityScale()));
            // m_5695_ replaces the message given to super straight away, so the text matches the
            // starting value before any interaction. The other sliders do the same.
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            // Shows the mapped quality, not the raw position. A position of 0.5 maps to 0.625,
            // which shows as 63% because Math.round rounds 62.5 up.
            int percent = (int) Math.round(fromSliderValue(this.f_93577_) * 100.0D);
            this.m_93666_(Component.m_237113_("Overlay quality: " + percent + "%"));
        }

        @Override
        protected void m_5697_() {
            // Stores the mapped scale, which stays within 0.25–1.0 while the position stays within
            // 0–1.
            PauCBHClientSettings.get().setQualityScale(fromSliderValue(this.f_93577_));
        }

        private static double fromSliderValue(double value) {
            return 0.25D + (value * 0.75D);
        }

        private static double toSliderValue(double quality) {
            // Inverse of fromSliderValue: a stored 1.0 gives position 1.0, 0.25 gives 0, and 0.625
            // gives 0.5.
            return (quality - 0.25D) / 0.75D;
        }
    }

    /**
     * Appears only in ENGINE mode and covers a whole number of chunks from 16 to 256.
     */
    private static class PregenRadiusSlider extends AbstractSliderButton {
        PregenRadiusSlider(int x, int y, int width) {
            super(x, y, width, 20, Component.m_237119_(), toSlider(PauCBHClientSettings.get().getPregenRadiusChunks()));
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            int radius = fromSlider(this.f_93577_);
            this.m_93666_(Component.m_237113_("Pregen radius: " + radius + " chunks"));
        }

        @Override
        protected void m_5697_() {
            PauCBHClientSettings.get().setPregenRadiusChunks(fromSlider(this.f_93577_));
        }

        private static int fromSlider(double value) {
            // Rounds to whole chunks, so a position of 0.5 gives 16 + 120 = 136.
            return 16 + (int) Math.round(value * 240.0D);
        }

        private static double toSlider(int chunks) {
            // Exact inverse for whole chunk counts: 136 maps back to 0.5 and comes out unchanged
            // on the next read.
            return (chunks - 16) / 240.0D;
        }
    }

    /**
     * Appears only in ENGINE mode and covers 32 to 512 chunks.
     */
    private static class LodDistanceSlider extends AbstractSliderButton {
        LodDistanceSlider(int x, int y, int width) {
            super(x, y, width, 20, Component.m_237119_(), toSlider(PauCBHClientSettings.get().getLodDistanceChunks()));
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            int chunks = fromSlider(this.f_93577_);
            this.m_93666_(Component.m_237113_("LOD distance: " + chunks + " chunks"));
        }

        @Override
        protected void m_5697_() {
            PauCBHClientSettings.get().setLodDistanceChunks(fromSlider(this.f_93577_));
        }

        private static int fromSlider(double value) {
            // A position of 0.25 gives 32 + 120 = 152 chunks.
            return 32 + (int) Math.round(value * 480.0D);
        }

        private static double toSlider(int chunks) {
            return (chunks - 32) / 480.0D;
        }
    }

    private static class LodDetailBiasSlider extends AbstractSliderButton {
        LodDetailBiasSlider(int x, int y, int width) {
            // Uses the stored bias directly as the position, so the setting itself lives in the
            // 0–1 range with no mapping.
            super(x, y, width, 20, Component.m_237119_(), PauCBHClientSettings.get().getLodDetailBias());
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            // A bias of 0.333 shows as 33%.
            int percent = (int) Math.round(this.f_93577_ * 100.0D);
            this.m_93666_(Component.m_237113_("LOD detail bias: " + percent + "%"));
        }

        @Override
        protected void m_5697_() {
            PauCBHClientSettings.get().setLodDetailBias(this.f_93577_);
        }
    }

    /**
     * Appears in both modes, below the sync button, and covers 15% to 60%.
     */
    private static class OverlaySizeSlider extends AbstractSliderButton {
        OverlaySizeSlider(int x, int y, int width) {
            super(x, y, width, 20, Component.m_237119_(), toSliderValue(PauCBHClientSettings.get().getOverlaySizePercent()));
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            int percent = fromSliderValue(this.f_93577_);
            this.m_93666_(Component.m_237113_("Overlay size: " + percent + "%"));
        }

        @Override
        protected void m_5697_() {
            PauCBHClientSettings.get().setOverlaySizePercent(fromSliderValue(this.f_93577_));
        }

        private static int fromSliderValue(double value) {
            // A position of 0.5 gives 15 + Math.round(22.5) = 38.
            return 15 + (int) Math.round(value * 45.0D);
        }

        private static double toSliderValue(int overlaySizePercent) {
            // Inverse of fromSliderValue: 38 gives 23 / 45, about 0.511, because the rounding step
            // is not undone.
            return (overlaySizePercent - 15) / 45.0D;
        }
    }
}
