/*
 * Checks three engine rules against fixed numbers: the private static level selector and
 * generation-radius methods are reached by reflection and called with a null receiver, while
 * eviction goes through LodStorage's public calls. Each level boundary is probed 0.1 blocks on
 * either side, so moving a threshold or changing how the bias scales it fails here.
 */
package dorlanex.paucbh.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dorlanex.paucbh.engine.gen.LodGenScheduler;
import dorlanex.paucbh.engine.lod.LodLevel;
import dorlanex.paucbh.engine.lod.LodSection;
import dorlanex.paucbh.engine.lod.LodStorage;
import dorlanex.paucbh.engine.render.LodRenderer;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The engine's distance rules: LOD level by distance and bias, generation radii, and eviction. */
class LodRulesTest {

    @Test
    void levelSwitchesAt128And512And2048BlocksTimesTheBias() throws Exception {
        // Each threshold is probed just below and just above; with bias 0.5 the thresholds halve
        // to 64, 256 and 1024 blocks.
        double[][] cases = {
            // effective bias, distance, expected level ordinal
            {1.0, 127.9, 0}, {1.0, 128.1, 1}, {1.0, 511.9, 1}, {1.0, 512.1, 2},
            {1.0, 2047.9, 2}, {1.0, 2048.1, 3},
            {0.5, 63.9, 0}, {0.5, 64.1, 1}, {0.5, 255.9, 1}, {0.5, 256.1, 2},
            {0.5, 1023.9, 2}, {0.5, 1024.1, 3},
        };
        Method select = LodRenderer.class.getDeclaredMethod("selectLodLevelSquared", double.class, double.class);
        select.setAccessible(true);
        for (double[] c : cases) {
            // The selector takes the squared distance. The row (0.5, 63.9) passes 4083.21, which
            // is under (128 × 0.5)² = 4096, so it expects LOD0.
            assertSame(LodLevel.values()[(int) c[2]], select.invoke(null, c[1] * c[1], c[0]),
                    "bias " + c[0] + ", distance " + c[1]);
        }
    }

    @Test
    void generationRadiiFollowTheDistanceUpToEachLevelsCap() throws Exception {
        Method radius = LodGenScheduler.class.getDeclaredMethod("radiusForLevel", LodLevel.class, int.class, int.class);
        radius.setAccessible(true);
        // These are the expected radii by level ordinal, with the distance argument at 32 and 512
        // and the last argument held at 64. At 32 the two lower levels share 4 and the two higher
        // share 8; at 512 each level gives a different value.
        int[] at32 = {4, 4, 8, 8};
        int[] at512 = {4, 16, 64, 128};
        for (LodLevel level : LodLevel.values()) {
            assertEquals(at32[level.ordinal()], radius.invoke(null, level, 32, 64), level + " at 32 chunks");
            assertEquals(at512[level.ordinal()], radius.invoke(null, level, 512, 64), level + " at 512 chunks");
        }
    }

    @Test
    void farSectionsLeaveTheSquareAndTheOldestLeaveAFullStorage() {
        LodStorage storage = new LodStorage(100);
        storage.getOrCreate(8, -8, LodLevel.LOD2);
        storage.getOrCreate(9, 0, LodLevel.LOD0).setVaoId(7);
        storage.getOrCreate(0, -9, LodLevel.LOD3);
        // Sections outside the square |x| ≤ 8, |z| ≤ 8 around (0, 0) are removed, and (8, -8) sits
        // on its corner and stays. (0, -9) is removed too, but only (9, 0), the one given a VAO
        // id, comes back in the list.
        List<LodSection> evicted = storage.evictFarSections(0, 0, 8);
        assertTrue(storage.contains(8, -8, LodLevel.LOD2));
        assertFalse(storage.contains(9, 0, LodLevel.LOD0) || storage.contains(0, -9, LodLevel.LOD3));
        assertEquals(1, evicted.size());
        assertEquals(9, evicted.get(0).getSectionX());

        LodStorage full = new LodStorage(2);
        long[] lastAccess = {5, 1, 9};
        for (int i = 0; i < lastAccess.length; i++) {
            LodSection section = full.getOrCreate(i, 0, LodLevel.LOD1);
            section.setLastAccessTick(lastAccess[i]);
            section.setVaoId(i + 1);
        }
        // Three sections sit in a storage of capacity 2, so only the one with the oldest access
        // tick is dropped: tick 1, at x = 1.
        List<LodSection> dropped = full.evictIfOverCapacity(0, 0);
        assertEquals(1, dropped.size());
        assertEquals(1, dropped.get(0).getSectionX());
        assertEquals(2, full.sectionCount());
        assertFalse(full.contains(1, 0, LodLevel.LOD1));
    }
}
