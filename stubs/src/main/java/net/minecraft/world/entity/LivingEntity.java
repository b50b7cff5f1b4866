// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private final float maxHealth;

    protected LivingEntity(EntityType<?> type, Level level, float maxHealth) {
        super(type, level);
        this.maxHealth = maxHealth;
    }

    /** getHealth: the stand-in's creatures take no damage. */
    public float m_21223_() {
        return maxHealth;
    }

    public float m_21233_() {
        return maxHealth;
    }
}
