// Stand-in for Forge 47, written for PauCBH from the mod's calls; not Forge's code.
package net.minecraftforge.network;

import net.minecraft.client.Minecraft;

public class NetworkEvent {
    public static class Context {
        private final NetworkDirection direction;
        private boolean packetHandled;

        public Context(NetworkDirection direction) {
            this.direction = direction;
        }

        /** On the client the work runs on the client thread, at the start of its next tick. */
        public void enqueueWork(Runnable work) {
            if (direction != NetworkDirection.PLAY_TO_CLIENT) {
                throw new IllegalStateException("Only client-bound packets are carried by the stand-in host");
            }
            Minecraft.m_91087_().m_6937_(work);
        }

        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }
    }
}
