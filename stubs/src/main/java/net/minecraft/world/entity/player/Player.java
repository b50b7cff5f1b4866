// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    protected Player(Level level) {
        super(EntityType.PLAYER, level, 20.0F);
    }

    /** displayClientMessage; a player without a client shows nothing. */
    public void m_5661_(Component message, boolean actionBar) {
    }
}
