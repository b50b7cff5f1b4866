/*
 * Exports the world seed as seed.json when a Level loads whose f_46443_ flag is set and whose
 * dimension key equals Level.f_46428_. The work is queued through mc.m_6937_. When mc.m_91091_()
 * is true, the seed is read from the Level.f_46428_ level of mc.m_91092_(); otherwise 0 is written
 * along with a warning. The file also carries the dimension, a timestamp, a fixed version string
 * and the active overlay distance.
 */
package dorlanex.paucbh;

import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Exports the world seed through the bridge when the client overworld loads.
 */
public class WorldSeedExporter {
    @SubscribeEvent
    public void onLevelLoad(LevelEvent.Load event) {
        // Events carrying anything other than a Level are ignored. The pattern binds level for the
        // lambda below.
        if (!(event.getLevel() instanceof Level level)) {
            return;
        }

        if (!level.f_46443_ || !level.m_46472_().equals(Level.f_46428_)) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        mc.m_6937_(() -> exportSeed(mc, level));
    }

    private void exportSeed(Minecraft mc, Level level) {
        try {
            long seed = 0L;

            // If m_91091_() is true but the server level lookup gives null, the seed stays 0 and
            // no warning is logged.
            if (mc.m_91091_() && mc.m_91092_() != null) {
                ServerLevel serverOverworld = mc.m_91092_().m_129880_(Level.f_46428_);
                if (serverOverworld != null) {
                    seed = serverOverworld.m_7328_();
                }
            } else {
                PauCBHMod.LOGGER.warn("[PauCBH] Multiplayer world detected: client cannot read server seed (writing 0)");
            }

            JsonObject json = new JsonObject();
            json.addProperty("seed", seed);
            json.addProperty("dimension", level.m_46472_().m_135782_().toString());
            json.addProperty("timestamp", System.currentTimeMillis());
            // The version is a fixed string, not read at runtime.
            json.addProperty("version", "1.20.1");
            json.addProperty("overlay_distance_chunks", PauCBHClientSettings.get().getActiveDistanceChunks());

            PauCBHBridgeWriter.writeJson(mc, "seed.json", json.toString());
            PauCBHMod.LOGGER.info("[PauCBH] Seed exported");
        } catch (Exception e) {
            PauCBHMod.LOGGER.error("[PauCBH] Failed to export seed", e);
        }
    }
}
