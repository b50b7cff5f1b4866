// Stand-in for Forge 47, written for PauCBH from the mod's calls; not Forge's code.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    /** The stand-in host is always a client. */
    public static final Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
