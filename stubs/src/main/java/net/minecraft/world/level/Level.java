// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelAccessor {
    /** OVERWORLD */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.create(Registries.DIMENSION, new ResourceLocation("overworld"));
    /** isClientSide */
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;

    protected Level(ResourceKey<Level> dimension, boolean clientSide, RegistryAccess registryAccess) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
        this.registryAccess = registryAccess;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public boolean m_5776_() {
        return f_46443_;
    }

    public RegistryAccess m_9598_() {
        return registryAccess;
    }

    public abstract ChunkSource m_7726_();

    /** The entities this side of the level knows. */
    public abstract List<Entity> entities();

    /** getEntities: every entity but the excluded one whose box meets the given box and passes the filter. */
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : entities()) {
            if (entity != except && entity.m_20191_().intersects(box) && predicate.test(entity)) {
                result.add(entity);
            }
        }
        return result;
    }
}
