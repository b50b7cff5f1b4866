/*
 * Collects client performance metrics in static state that any thread can update. Timings arrive
 * in nanoseconds and are converted to milliseconds. Each timing is smoothed into an exponential
 * moving average, and overlay and LOD timings are also kept in 240-sample windows for 95th
 * percentiles. Network byte counts build up in counters, and recording a client tick turns them
 * into per-second rates. Counts and sizes are plain atomic values, with negative inputs clamped to
 * zero.
 */
package dorlanex.paucbh;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class PauCBHPerformanceMonitor {
    /**
     * Each sample moves the average 20% toward itself. For example, an average of 10 ms and a
     * sample of 20 ms give 12 ms.
     */
    private static final double EMA_ALPHA = 0.2;

    /**
     * Volatile so that getters on other threads see the latest average.
     */
    private static volatile double overlayIoMs = 0.0;
    private static volatile double overlayApplyMs = 0.0;
    private static volatile double overlayDrawMs = 0.0;
    private static volatile double clientTickMs = 0.0;

    private static final RollingWindow overlayIoSamples = new RollingWindow(240);
    private static final RollingWindow overlayApplySamples = new RollingWindow(240);
    private static final RollingWindow overlayDrawSamples = new RollingWindow(240);

    /**
     * Bytes added since the last rate update. Both counters are drained each time the rates are
     * recomputed.
     */
    private static final AtomicLong netInWindowBytes = new AtomicLong();
    private static final AtomicLong netOutWindowBytes = new AtomicLong();
    private static volatile long netInBytesPerSec = 0L;
    private static volatile long netOutBytesPerSec = 0L;
    /**
     * Starts at class load, so the first rate covers the time since then.
     */
    private static volatile long lastNetRateMs = System.currentTimeMillis();

    private static final AtomicInteger overlayQueueDepth = new AtomicInteger();
    private static final AtomicInteger lastEntityCount = new AtomicInteger();
    private static final AtomicInteger lastStructureCount = new AtomicInteger();
    private static final AtomicLong droppedOverlayFrames = new AtomicLong();
    private static final AtomicLong overlayTextureBytes = new AtomicLong();
    private static final AtomicLong overlayBufferBytes = new AtomicLong();

    // LOD metrics
    private static volatile double lodGenMs = 0.0;
    private static volatile double lodRenderMs = 0.0;
    private static final RollingWindow lodGenSamples = new RollingWindow(240);
    private static final RollingWindow lodRenderSamples = new RollingWindow(240);
    private static final AtomicInteger lodSectionsDrawn = new AtomicInteger();
    private static final AtomicInteger lodSectionsTotal = new AtomicInteger();
    private static final AtomicLong lodVboMemoryBytes = new AtomicLong();
    private static final AtomicLong lodGenTasksCompleted = new AtomicLong();

    private PauCBHPerformanceMonitor() {
    }

    /**
     * For example, 1,500,000 ns becomes 1.5 ms, which goes both into the average and into the
     * window.
     */
    public static void recordOverlayIoNanos(long nanos) {
        double ms = nanos / 1_000_000.0;
        overlayIoMs = ema(overlayIoMs, ms);
        overlayIoSamples.add(ms);
    }

    public static void recordOverlayApplyNanos(long nanos) {
        double ms = nanos / 1_000_000.0;
        overlayApplyMs = ema(overlayApplyMs, ms);
        overlayApplySamples.add(ms);
    }

    public static void recordOverlayDrawNanos(long nanos) {
        double ms = nanos / 1_000_000.0;
        overlayDrawMs = ema(overlayDrawMs, ms);
        overlayDrawSamples.add(ms);
    }

    /**
     * Recording a client tick also drives the network rate refresh. If no ticks are recorded, the
     * rates keep their last values.
     */
    public static void recordClientTickNanos(long nanos) {
        clientTickMs = ema(clientTickMs, nanos / 1_000_000.0);
        updateNetRatesIfNeeded();
    }

    public static void addNetworkInBytes(long bytes) {
        // Zero and negative counts are ignored.
        if (bytes > 0L) {
            netInWindowBytes.addAndGet(bytes);
        }
    }

    public static void addNetworkOutBytes(long bytes) {
        if (bytes > 0L) {
            netOutWindowBytes.addAndGet(bytes);
        }
    }

    public static void setOverlayQueueDepth(int depth) {
        overlayQueueDepth.set(Math.max(0, depth));
    }

    public static void setLastEntityCount(int count) {
        lastEntityCount.set(Math.max(0, count));
    }

    public static void setLastStructureCount(int count) {
        lastStructureCount.set(Math.max(0, count));
    }

    /**
     * Only ever incremented. Nothing in this class resets it.
     */
    public static void addDroppedOverlayFrame() {
        droppedOverlayFrames.incrementAndGet();
    }

    public static void setOverlayTextureBytes(long bytes) {
        overlayTextureBytes.set(Math.max(0L, bytes));
    }

    /**
     * PauCBHMemoryBus sets this to its full segment size after each write.
     */
    public static void setOverlayBufferBytes(long bytes) {
        overlayBufferBytes.set(Math.max(0L, bytes));
    }

    public static double getOverlayIoMs() {
        return overlayIoMs;
    }

    public static double getOverlayApplyMs() {
        return overlayApplyMs;
    }

    public static double getOverlayDrawMs() {
        return overlayDrawMs;
    }

    public static double getClientTickMs() {
        return clientTickMs;
    }

    public static long getNetInBytesPerSec() {
        return netInBytesPerSec;
    }

    public static long getNetOutBytesPerSec() {
        return netOutBytesPerSec;
    }

    public static int getOverlayQueueDepth() {
        return overlayQueueDepth.get();
    }

    public static int getLastEntityCount() {
        return lastEntityCount.get();
    }

    public static int getLastStructureCount() {
        return lastStructureCount.get();
    }

    public static long getDroppedOverlayFrames() {
        return droppedOverlayFrames.get();
    }

    public static long getOverlayTextureBytes() {
        return overlayTextureBytes.get();
    }

    public static long getOverlayBufferBytes() {
        return overlayBufferBytes.get();
    }

    /**
     * Computed over at most the last 240 recorded samples, and 0.0 when there are none.
     */
    public static double getOverlayIoP95Ms() {
        return overlayIoSamples.percentile95();
    }

    public static double getOverlayApplyP95Ms() {
        return overlayApplySamples.percentile95();
    }

    public static double getOverlayDrawP95Ms() {
        return overlayDrawSamples.percentile95();
    }

    // --- LOD metrics ---

    public static void recordLodGenNanos(long nanos) {
        // Besides timing, each call counts one completed LOD generation task.
        double ms = nanos / 1_000_000.0;
        lodGenMs = ema(lodGenMs, ms);
        lodGenSamples.add(ms);
        lodGenTasksCompleted.incrementAndGet();
    }

    public static void recordLodRenderNanos(long nanos) {
        double ms = nanos / 1_000_000.0;
        lodRenderMs = ema(lodRenderMs, ms);
        lodRenderSamples.add(ms);
    }

    public static void setLodSectionsDrawn(int count) {
        lodSectionsDrawn.set(Math.max(0, count));
    }

    public static void setLodSectionsTotal(int count) {
        lodSectionsTotal.set(Math.max(0, count));
    }

    public static void setLodVboMemoryBytes(long bytes) {
        lodVboMemoryBytes.set(Math.max(0L, bytes));
    }

    public static double getLodGenMs() {
        return lodGenMs;
    }

    public static double getLodRenderMs() {
        return lodRenderMs;
    }

    public static double getLodGenP95Ms() {
        return lodGenSamples.percentile95();
    }

    public static double getLodRenderP95Ms() {
        return lodRenderSamples.percentile95();
    }

    public static int getLodSectionsDrawn() {
        return lodSectionsDrawn.get();
    }

    public static int getLodSectionsTotal() {
        return lodSectionsTotal.get();
    }

    public static long getLodVboMemoryBytes() {
        return lodVboMemoryBytes.get();
    }

    public static long getLodGenTasksCompleted() {
        return lodGenTasksCompleted.get();
    }

    /**
     * A current value of zero or less is treated as unset, so the first sample is taken as is. For
     * example, 0 with a sample of 3 ms gives 3 ms.
     */
    private static double ema(double current, double next) {
        if (current <= 0.0) {
            return next;
        }
        return current + (EMA_ALPHA * (next - current));
    }

    /**
     * Does nothing until at least one second has passed. It then drains both counters and divides
     * by the actual elapsed time. For example, 3,000 bytes over 1,500 ms gives 2,000 B/s.
     */
    private static void updateNetRatesIfNeeded() {
        long now = System.currentTimeMillis();
        long elapsed = now - lastNetRateMs;
        if (elapsed < 1000L) {
            return;
        }

        long in = netInWindowBytes.getAndSet(0L);
        long out = netOutWindowBytes.getAndSet(0L);
        double seconds = elapsed / 1000.0;
        netInBytesPerSec = (long) (in / seconds);
        netOutBytesPerSec = (long) (out / seconds);
        lastNetRateMs = now;
    }

    /**
     * A fixed-size ring buffer with a capacity of at least 8. Adding and reading are synchronized
     * on the window.
     */
    private static final class RollingWindow {
        private final double[] values;
        private int count = 0;
        private int index = 0;

        private RollingWindow(int capacity) {
            this.values = new double[Math.max(8, capacity)];
        }

        private synchronized void add(double value) {
            // Once the buffer is full, each new value overwrites the oldest one and count stays at
            // capacity.
            values[index] = value;
            index = (index + 1) % values.length;
            if (count < values.length) {
                count++;
            }
        }

        private synchronized double percentile95() {
            if (count == 0) {
                return 0.0;
            }
            // Before the buffer fills, entries 0 to count−1 are exactly the values written. After
            // it fills, the copy is the whole array.
            double[] copy = Arrays.copyOf(values, count);
            Arrays.sort(copy);
            // Nearest-rank index. With 240 samples, ceil(228) − 1 = 227, the 228th smallest. With
            // 1 sample the index is 0.
            int idx = (int) Math.ceil(copy.length * 0.95) - 1;
            idx = Math.max(0, Math.min(copy.length - 1, idx));
            return copy[idx];
        }
    }
}
