/*
 * On the end phase of every second client tick in bridge mode, gathers the living entities around
 * the entity in f_91074_ and publishes them as entities.json through PauCBHBridgeWriter. Along
 * with them go the player position and the current overlay settings. The capture radius comes from
 * getSimulationDistance in chunks and is turned into blocks. The entity count is also handed to
 * PauCBHPerformanceMonitor. Any failure during the export is logged, and the tick is skipped.
 */
package dorlanex.paucbh;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Collects nearby entity data from the client world and writes it
 * to the pauCBH bridge directory as entities.json.
 *
 * Uses the simulation distance (integrated server) or the render distance
 * as the entity capture radius.
 * Export frequency: every 2 ticks.
 */
public class EntityTracker {

    /**
     * With a value of 2, the counter goes 1 (skip) and then 2 (export and reset), so every second
     * qualifying tick exports.
     */
    private static final int EXPORT_INTERVAL_TICKS = 2;
    private static final Gson GSON = new Gson();

    /**
     * Only advances while bridge mode is on. It is not reset when bridge mode turns off, so
     * counting resumes where it stopped.
     */
    private int tickCounter = 0;

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // The client tick event fires for both phases of each tick. Without this filter the
        // counter would advance twice per tick.
        if (event.phase != TickEvent.Phase.END) return;

        PauCBHClientSettings settings = PauCBHClientSettings.get();
        if (!settings.isBridgeMode()) return;

        tickCounter++;
        if (tickCounter < EXPORT_INTERVAL_TICKS) return;
        tickCounter = 0;

        Minecraft mc = Minecraft.m_91087_();
        // The counter has already been reset by this point. A tick with no level or player still
        // uses up its export slot.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;

        // Integrated server simulation distance, otherwise the client render distance
        int simDistanceChunks = getSimulationDistance(mc);

        exportEntities(mc, settings, simDistanceChunks);
    }

    /**
     * Both branches return a chunk count, which the caller multiplies by 16. The first branch
     * applies only when m_91091_() is true and m_91092_() is non-null; otherwise the value is read
     * from f_91066_.
     */
    private int getSimulationDistance(Minecraft mc) {
        if (mc.m_91091_() && mc.m_91092_() != null) {
            return mc.m_91092_().m_6846_().m_184213_();
        }
        return mc.f_91066_.m_231984_().m_231551_();
    }

    private void exportEntities(Minecraft mc, PauCBHClientSettings settings, int simDistanceChunks) {
        try {
            ClientLevel level = mc.f_91073_;
            if (level == null) return;
            if (mc.f_91074_ == null) return;

            double playerX = mc.f_91074_.m_20185_();
            double playerZ = mc.f_91074_.m_20189_();
            // Example: 12 chunks gives 192.0 blocks, and a squared radius of 36864.0 for the cheap
            // comparison below.
            double simRadiusBlocks = simDistanceChunks * 16.0;
            double simRadiusSquared = simRadiusBlocks * simRadiusBlocks;

            JsonObject root = new JsonObject();
            root.addProperty("sim_distance_chunks", simDistanceChunks);
            root.addProperty("player_x", playerX);
            root.addProperty("player_z", playerZ);
            root.addProperty("timestamp", System.currentTimeMillis());
            root.addProperty("overlay_distance_chunks", settings.getActiveDistanceChunks());
            root.addProperty("overlay_quality_scale", settings.getQualityScale());
            root.addProperty("overlay_preset", settings.getGraphicsPreset().name().toLowerCase());

            JsonArray entities = new JsonArray();

            // The query box spans the radius on x and z and 256.0 vertically. It is a square, so
            // its corners reach past the circular radius; the squared-distance check below trims
            // them.
            for (Entity entity : level.m_6249_(mc.f_91074_, mc.f_91074_.m_20191_()
                    .m_82377_(simRadiusBlocks, 256.0, simRadiusBlocks), e -> e instanceof LivingEntity)) {
                // The pattern match binds livingEntity for the health fields. It also excludes the
                // local entity itself.
                if (entity instanceof LivingEntity livingEntity && entity != mc.f_91074_) {
                    double dx = entity.m_20185_() - playerX;
                    double dz = entity.m_20189_() - playerZ;
                    // Distance is horizontal only, so height never removes an entity. Example: dx
                    // 30 and dz 40 give 2500, which is 50 blocks or dist_chunks 3.125.
                    double distSquared = (dx * dx) + (dz * dz);
                    if (distSquared > simRadiusSquared) continue;

                    JsonObject entityJson = new JsonObject();
                    entityJson.addProperty("id", entity.m_19879_());
                    entityJson.addProperty("type", getRegistryName(entity));
                    entityJson.addProperty("category", classifyEntity(entity));
                    entityJson.addProperty("x", entity.m_20185_());
                    entityJson.addProperty("y", entity.m_20186_());
                    entityJson.addProperty("z", entity.m_20189_());
                    entityJson.addProperty("yaw", entity.m_146908_());
                    entityJson.addProperty("health", livingEntity.m_21223_());
                    entityJson.addProperty("max_health", livingEntity.m_21233_());
                    entityJson.addProperty("dist_chunks", Math.sqrt(distSquared) / 16.0);

                    entities.add(entityJson);
                }
            }

            root.add("entities", entities);
            root.addProperty("count", entities.size());
            // The count reaches the monitor even when the writer later skips an unchanged payload.
            PauCBHPerformanceMonitor.setLastEntityCount(entities.size());

            PauCBHBridgeWriter.writeJson(mc, "entities.json", GSON.toJson(root));

        } catch (Exception e) {
            PauCBHMod.LOGGER.error("[PauCBH] Entity export failed", e);
        }
    }

    private static String getRegistryName(Entity entity) {
        return BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).toString();
    }

    /**
     * Checks run in order and the first match wins, so a Player is never classed by the later
     * checks. Anything that is not a Player, Monster or Animal is reported as "other".
     */
    private static String classifyEntity(Entity entity) {
        if (entity instanceof Player) return "player";
        if (entity instanceof Monster) return "hostile";
        if (entity instanceof Animal) return "passive";
        if (entity instanceof Mob) return "other";
        return "other";
    }
}
