/*
 * Measures the wall time of each client tick, from the START phase to the END phase, and reports
 * it to PauCBHPerformanceMonitor.
 */
package dorlanex.paucbh;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class PauCBHPerfEvents {
    private long tickStartNanos = 0L;

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            tickStartNanos = System.nanoTime();
        } else if (event.phase == TickEvent.Phase.END && tickStartNanos > 0L) {
            long delta = System.nanoTime() - tickStartNanos;
            PauCBHPerformanceMonitor.recordClientTickNanos(delta);
        }
    }
}
