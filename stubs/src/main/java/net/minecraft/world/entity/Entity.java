// Stand-in for Minecraft 1.20.1, written for PauCBH from the mod's calls; not Minecraft's code.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    /** tickCount: ticks this entity has lived. */
    public int f_19797_;
    private final EntityType<?> type;
    private final int id = NEXT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private Level level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public void tick() {
        f_19797_++;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRot(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    /** chunkPosition */
    public ChunkPos m_146902_() {
        return new ChunkPos((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }

    /** getYRot: yaw, 0 facing +Z, 90 facing -X. */
    public float m_146908_() {
        return yRot;
    }

    /** getXRot: pitch, positive looking down. */
    public float m_146909_() {
        return xRot;
    }

    public int m_19879_() {
        return id;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    /** getBoundingBox, from the type's width and height at the feet position. */
    public AABB m_20191_() {
        double half = type.getWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + type.getHeight(), z + half);
    }

    /** isAlive: nothing dies in the stand-in world. */
    public boolean m_6084_() {
        return true;
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public Level m_9236_() {
        return level;
    }
}
