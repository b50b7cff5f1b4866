// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

/** The server a single-player client runs in its own process. */
public class IntegratedServer extends MinecraftServer {
}
