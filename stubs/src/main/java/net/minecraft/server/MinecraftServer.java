// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();

    /** getLevel */
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    /**
     * Exists only here: Minecraft creates its own levels on world load, while here each level must
     * be added.
     */
    public void addLevel(ServerLevel level) {
        levels.put(level.m_46472_(), level);
    }

    public Collection<ServerLevel> getAllLevels() {
        return levels.values();
    }
}
