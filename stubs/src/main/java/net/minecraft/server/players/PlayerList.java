// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final int simulationDistance = 12;
    private int viewDistance = 12;

    /** getSimulationDistance, in chunks */
    public int m_184213_() {
        return simulationDistance;
    }

    /** The radius in chunks the server keeps loaded around each player. */
    public int getViewDistance() {
        return viewDistance;
    }

    public void setViewDistance(int chunks) {
        this.viewDistance = chunks;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }
}
