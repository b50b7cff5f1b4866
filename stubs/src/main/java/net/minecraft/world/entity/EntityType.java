// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

public class EntityType<T extends Entity> {
    public static final EntityType<Monster> ZOMBIE = register("zombie", 0.6F, 1.95F);
    public static final EntityType<Animal> COW = register("cow", 0.9F, 1.4F);
    public static final EntityType<Player> PLAYER = register("player", 0.6F, 1.8F);

    private final float width;
    private final float height;

    /**
     * Only the size is kept; Minecraft's EntityType also carries an entity factory, a mob category
     * and further settings.
     */
    public EntityType(float width, float height) {
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> register(String name, float width, float height) {
        return BuiltInRegistries.f_256780_.register(new ResourceLocation(name), new EntityType<>(width, height));
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
