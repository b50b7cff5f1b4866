/*
 * JUnit tests of PauCBHLocalExportGuard, which keeps per-key state in a static map. A key is
 * blocked for 60 seconds after its third reported failure and unblocked by a success, and the
 * "structures" key is refused when the client does not host the world. The second test saves and
 * restores that key's map entry through reflection, so state from other tests is not lost.
 */
package dorlanex.paucbh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** The export guard: a 60 s cooldown after three failures, and structures only from a hosted world. */
class PauCBHLocalExportGuardTest {

    @Test
    void thirdFailureBlocksForAMinuteAndASuccessClearsIt() {
        Minecraft mc = TestGame.host().minecraft();
        // A key unique to this run keeps failures counted by earlier runs out of the count.
        String key = "rule_guard_" + System.nanoTime();
        PauCBHLocalExportGuard.reportFailure(key);
        PauCBHLocalExportGuard.reportFailure(key);
        assertTrue(PauCBHLocalExportGuard.allow(key, mc));

        PauCBHLocalExportGuard.reportFailure(key);
        assertFalse(PauCBHLocalExportGuard.allow(key, mc));
        long remaining = PauCBHLocalExportGuard.getBlockedRemainingMs(key);
        // The remaining time lies between 59000 and 60000 ms, leaving room for the time spent
        // since the third failure.
        assertTrue(remaining >= 59000 && remaining <= 60000, "remaining " + remaining);

        PauCBHLocalExportGuard.reportSuccess(key);
        assertTrue(PauCBHLocalExportGuard.allow(key, mc));
        assertEquals(0, PauCBHLocalExportGuard.getBlockedRemainingMs(key));
    }

    @Test
    void structuresAreRefusedWithoutStateUnlessTheClientHostsTheWorld() throws Exception {
        Field field = PauCBHLocalExportGuard.class.getDeclaredField("STATES");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, Object> states = (Map<String, Object>) field.get(null);

        Minecraft mc = TestGame.world(PauCBHClientSettings.RenderMode.BRIDGE, true).minecraft();
        // The game ticks on this thread too, so the map is not touched concurrently.
        Object saved = states.remove("structures");
        try {
            assertFalse(PauCBHLocalExportGuard.allow("structures", mc));
            // A refusal must not create an entry for the key.
            assertFalse(states.containsKey("structures"));

            TestGame.world(PauCBHClientSettings.RenderMode.BRIDGE, false);
            // After a hosted world is opened with false, the same key is allowed.
            assertTrue(PauCBHLocalExportGuard.allow("structures", mc));
        } finally {
            if (saved != null) {
                states.put("structures", saved);
            }
        }
    }
}
