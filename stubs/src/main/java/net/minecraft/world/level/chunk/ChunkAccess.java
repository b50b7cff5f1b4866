// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.world.level.chunk;

import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public abstract class ChunkAccess {
    private final ChunkPos pos;

    protected ChunkAccess(ChunkPos pos) {
        this.pos = pos;
    }

    /** getPos */
    public ChunkPos m_7697_() {
        return pos;
    }

    /** getAllStarts */
    public abstract Map<Structure, StructureStart> m_6633_();
}
