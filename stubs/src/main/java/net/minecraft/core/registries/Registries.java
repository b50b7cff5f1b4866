// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class Registries {
    /** STRUCTURE */
    public static final ResourceKey<Registry<Structure>> f_256944_ =
            ResourceKey.createRegistryKey(new ResourceLocation("worldgen/structure"));
    public static final ResourceKey<Registry<Level>> DIMENSION =
            ResourceKey.createRegistryKey(new ResourceLocation("dimension"));

    private Registries() {
    }
}
