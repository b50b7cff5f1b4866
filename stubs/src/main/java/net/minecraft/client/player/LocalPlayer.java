// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private String actionBar = "";

    public LocalPlayer(ClientLevel level) {
        super(level);
    }

    /** Shows the message in the action bar (printed, as the host has no text rendering). */
    @Override
    public void m_5661_(Component message, boolean actionBar) {
        if (actionBar) {
            this.actionBar = message.getString();
            System.out.println("[Action bar] " + this.actionBar);
        }
    }

    public String getActionBar() {
        return actionBar;
    }
}
