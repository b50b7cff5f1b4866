// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

/** The chunks the client holds: those the server has loaded within render distance of the player. */
public class ClientChunkCache extends ChunkSource {
    private final ServerLevel source;

    public ClientChunkCache(ServerLevel source) {
        this.source = source;
    }

    @Override
    public LevelChunk m_7131_(int chunkX, int chunkZ) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) {
            return null;
        }
        ChunkPos center = player.m_146902_();
        int radius = mc.f_91066_.m_193772_();
        if (Math.abs(chunkX - center.f_45578_) > radius || Math.abs(chunkZ - center.f_45579_) > radius) {
            return null;
        }
        return source.m_7726_().m_7131_(chunkX, chunkZ);
    }
}
