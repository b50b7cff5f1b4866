// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * The client's copy of a dimension. What the server would send it (entities, chunks in view) is
 * read from the in-process server level; the local player stands in for its server-side self.
 */
public class ClientLevel extends Level {
    private final ServerLevel source;
    private final ClientChunkCache chunkSource;

    public ClientLevel(ServerLevel source) {
        super(source.m_46472_(), true, source.m_9598_());
        this.source = source;
        this.chunkSource = new ClientChunkCache(source);
    }

    @Override
    public ClientChunkCache m_7726_() {
        return chunkSource;
    }

    @Override
    public List<Entity> entities() {
        LocalPlayer self = Minecraft.m_91087_().f_91074_;
        List<Entity> result = new ArrayList<>();
        for (Entity entity : source.entities()) {
            if (self == null || !entity.m_20148_().equals(self.m_20148_())) {
                result.add(entity);
            }
        }
        if (self != null) {
            result.add(self);
        }
        return result;
    }
}
