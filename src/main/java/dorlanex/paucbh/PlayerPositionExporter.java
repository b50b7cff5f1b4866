/*
 * In bridge mode, on every fourth end-of-tick, builds a JSON snapshot and writes it as
 * player_pos.json through PauCBHBridgeWriter. The snapshot holds the local player's coordinates,
 * yaw, pitch and dimension, plus the current overlay distance, quality and preset. Its only state
 * is a tick counter, and any failure while building or writing is dropped without a log.
 */
package dorlanex.paucbh;

import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Periodically exports the player's position and overlay settings through the bridge.
 */
public class PlayerPositionExporter {
    private static final int EXPORT_INTERVAL_TICKS = 4;
    private int tickCounter = 0;

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Forge delivers client ticks in both a START and an END phase. Acting only on END keeps
        // the counter to one step per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        PauCBHClientSettings settings = PauCBHClientSettings.get();
        if (!settings.isBridgeMode()) {
            return;
        }

        // The counter advances only in bridge mode, so leaving and re-entering bridge mode resumes
        // the count instead of restarting it.
        tickCounter++;
        if (tickCounter < EXPORT_INTERVAL_TICKS) {
            return;
        }
        // The counter resets before the null check, so a tick with no player or level still uses
        // up that export slot.
        tickCounter = 0;

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        ClientLevel world = mc.f_91073_;

        if (player == null || world == null) {
            return;
        }

        try {
            JsonObject json = new JsonObject();
            json.addProperty("x", player.m_20185_());
            json.addProperty("y", player.m_20186_());
            json.addProperty("z", player.m_20189_());
            json.addProperty("yaw", player.m_146908_());
            json.addProperty("pitch", player.m_146909_());
            json.addProperty("dimension", player.m_9236_().m_46472_().m_135782_().toString());
            json.addProperty("timestamp", System.currentTimeMillis());
            json.addProperty("overlay_distance_chunks", settings.getActiveDistanceChunks());
            json.addProperty("overlay_quality_scale", settings.getQualityScale());
            // The enum name is lower-cased, so ULTRA is written as ultra.
            json.addProperty("overlay_preset", settings.getGraphicsPreset().name().toLowerCase());
            PauCBHBridgeWriter.writeJson(mc, "player_pos.json", json.toString());
        } catch (Exception ignored) {
        }
    }
}
