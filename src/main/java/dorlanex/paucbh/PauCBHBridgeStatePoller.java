/*
 * Every BRIDGE_STATE_POLL_TICKS client ticks in bridge mode, reads bridge_state.json from the
 * bridge directory into PauCBHBridgeState. A file whose stamp matches the last one seen is not
 * read again. A missing file marks the state missing, and any failure marks it as an error.
 */
package dorlanex.paucbh;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class PauCBHBridgeStatePoller {

    private int tickCounter = 0;
    /**
     * Long.MIN_VALUE serves as a marker that no file has been read yet.
     */
    private long lastStamp = Long.MIN_VALUE;

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        PauCBHClientSettings settings = PauCBHClientSettings.get();
        if (!settings.isBridgeMode()) {
            return;
        }

        tickCounter++;
        if (tickCounter < PauCBHPerfConfig.BRIDGE_STATE_POLL_TICKS) {
            return;
        }
        tickCounter = 0;

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) {
            return;
        }

        try {
            Path statePath = PauCBHPaths.bridgeDir(mc).resolve("bridge_state.json");
            // lastStamp is not cleared here, so a file that returns with the same stamp is not
            // read and the status stays "missing".
            if (!Files.exists(statePath)) {
                PauCBHBridgeState.get().markMissing();
                return;
            }

            long stamp = fileStamp(statePath);
            if (stamp == lastStamp) {
                return;
            }
            // The stamp is stored before the read, so a file that fails to parse is not retried
            // until its stamp changes. Meanwhile the status stays "error".
            lastStamp = stamp;

            String raw = Files.readString(statePath, StandardCharsets.UTF_8);
            JsonObject json = JsonParser.parseString(raw).getAsJsonObject();
            PauCBHBridgeState.get().update(json);
        } catch (Exception e) {
            PauCBHBridgeState.get().markError();
            PauCBHMod.LOGGER.debug("[PauCBH] bridge_state.json poll failed", e);
        }
    }

    /**
     * XORs the size, the modified time shifted left 20 bits, and the path hash. A change that
     * keeps both size and modified time goes unnoticed.
     */
    private static long fileStamp(Path statePath) throws Exception {
        return Files.size(statePath) ^ (Files.getLastModifiedTime(statePath).toMillis() << 20)
            ^ statePath.toString().hashCode();
    }
}
