// Stand-in for Forge 47, written for PauCBH from the mod's calls; not Forge's code.
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT,
    SERVER
}
