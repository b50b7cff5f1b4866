/*
 * Reads overlay images that another process writes into a bridge directory, decodes them on a
 * background thread and draws the newest picture as a texture in the top-right corner of the HUD.
 * On every second end-of-tick, at most one read is scheduled on a single daemon IO thread. That
 * read tries the RAM mmap files first when enabled, then the tile-stream file, then the raw file,
 * and skips any source whose file stamp, tile sequence or payload hash has not changed. Decoded
 * frames are either whole images, scaled by the quality settings, or lists of tile patches. They
 * cross a bounded queue to the GUI post event, which folds them into an int canvas, uploads the
 * canvas through a pixel buffer object or the texture's NativeImage, and blits it. The IO thread
 * writes the volatile last-seen fields; only the render event touches the canvas, texture and
 * upload state.
 */
package dorlanex.paucbh;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL12C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL21C;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GLCapabilities;

public class PauCBHOverlayRenderer {
    /**
     * onClientTick counts end-of-tick events and resets at this value, so a read is scheduled on
     * every second qualifying tick.
     */
    private static final int READ_INTERVAL_TICKS = 2;
    /**
     * Magic values compared against the first big-endian int of an mmap file to pick the legacy or
     * version-2 layout.
     */
    private static final int LEGACY_RAM_MAGIC = 1413698125;
    private static final int RAM_V2_MAGIC = 1413698098;
    /**
     * A legacy header keeps the payload length at byte 16, and the payload starts at byte 20. A
     * version-2 header keeps the sequence at 16, the active slot at 20 and the two slot lengths at
     * 24 and 28, with two equal slots after byte 64.
     */
    private static final int LEGACY_RAM_HEADER_SIZE = 20;
    private static final int RAM_V2_HEADER_SIZE = 64;
    /**
     * Upper bound for the width and height of raw overlays and of the canvas size declared by a
     * tile stream.
     */
    private static final int MAX_DIMENSION = 8192;
    private static final int MAX_MMAP_READ_BYTES = 64 * 1024 * 1024;
    /**
     * In AUTO upload mode, 8 PBO failures in a row switch uploads to the CPU path for the next 15
     * seconds.
     */
    private static final int PBO_FAILURE_THRESHOLD = 8;
    private static final long PBO_AUTO_COOLDOWN_MS = 15_000L;

    /**
     * A single worker thread means two reads never run at once, so the stamp, hash and sequence
     * fields see one writer.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor(new OverlayIoThreadFactory());
    /**
     * Set when a read is scheduled and cleared in the task's finally block. Ticks that find it set
     * skip scheduling.
     */
    private final AtomicBoolean ioInFlight = new AtomicBoolean(false);
    /**
     * The IO thread offers decoded frames here, and onRenderGui polls them out on the render
     * thread.
     */
    private final ArrayBlockingQueue<OverlayFrame> pendingFrames = new ArrayBlockingQueue<>(PauCBHPerfConfig.OVERLAY_QUEUE_MAX_FRAMES);

    private int tickCounter = 0;
    /**
     * One stamp per file source. When a freshly computed stamp equals the stored one, that source
     * has nothing new and is skipped.
     */
    private volatile long lastTileFileStamp = Long.MIN_VALUE;
    private volatile long lastRawFileStamp = Long.MIN_VALUE;
    private volatile long lastRamStamp = Long.MIN_VALUE;
    private volatile long lastRamFallbackStamp = Long.MIN_VALUE;
    /**
     * Hash of the last raw payload decoded, and sequence of the last tile stream decoded, used to
     * drop repeats.
     */
    private volatile int lastFullPayloadHash = 0;
    private volatile int lastTileSequence = Integer.MIN_VALUE;
    // The source and scaled size of the last full frame, so patches of that source size are
    // scaled onto its canvas.
    private volatile int lastFullSourceWidth = 0;
    private volatile int lastFullSourceHeight = 0;
    private volatile int lastFullTargetWidth = 0;
    private volatile int lastFullTargetHeight = 0;

    /**
     * The texture, its id and its size always describe one canvas size. When the canvas size
     * differs, applyFrame rebuilds all of them.
     */
    private DynamicTexture overlayTexture;
    private ResourceLocation overlayTextureId;
    private int textureWidth = 0;
    private int textureHeight = 0;
    /**
     * Incremented on each rebuild so every new texture gets its own name.
     */
    private int textureGeneration = 0;
    private final PboUploader pboUploader = new PboUploader();

    /**
     * Row-major ABGR pixels of width times height. The canvas persists between frames, so each
     * patch frame paints over the last known image.
     */
    private int canvasWidth = 0;
    private int canvasHeight = 0;
    private int[] canvasPixels = new int[0];
    /**
     * Counted only in AUTO mode and reset on any PBO success or when a cooldown starts.
     */
    private int consecutivePboFailures = 0;
    // A PBO upload leaves the texture's NativeImage behind the canvas.
    private boolean cpuImageStale = false;
    /**
     * Wall-clock millisecond time before which AUTO mode keeps using the CPU path.
     */
    private long pboCooldownUntilMs = 0L;

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so each game tick contributes one step to the throttle.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        PauCBHClientSettings settings = PauCBHClientSettings.get();
        if (settings.getRenderMode() != PauCBHClientSettings.RenderMode.BRIDGE) {
            return;
        }
        if (!settings.isOverlayEnabled()) {
            return;
        }

        tickCounter++;
        if (tickCounter < READ_INTERVAL_TICKS) {
            return;
        }
        tickCounter = 0;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }

        // The settings are captured here on the client thread and passed by value, so the IO task
        // uses the values current when it was scheduled.
        boolean useRam = settings.isUseRamTransport();
        double scale = settings.getQualityScale();
        PauCBHClientSettings.GraphicsPreset preset = settings.getGraphicsPreset();
        scheduleOverlayRead(mc, useRam, scale, preset);
    }

    @SubscribeEvent
    public void onRenderGui(RenderGuiEvent.Post event) {
        PauCBHClientSettings settings = PauCBHClientSettings.get();
        if (settings.getRenderMode() != PauCBHClientSettings.RenderMode.BRIDGE) {
            return;
        }
        if (!settings.isOverlayEnabled()) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }

        // Every queued frame is applied in order before drawing, because patch frames depend on
        // the canvas left by the frames before them.
        OverlayFrame frame;
        while ((frame = pendingFrames.poll()) != null) {
            long applyStart = System.nanoTime();
            applyFrame(mc, frame);
            PauCBHPerformanceMonitor.recordOverlayApplyNanos(System.nanoTime() - applyStart);
        }
        PauCBHPerformanceMonitor.setOverlayQueueDepth(pendingFrames.size());

        // Nothing is drawn until some frame has built a texture.
        if (overlayTextureId == null || overlayTexture == null || textureWidth <= 0 || textureHeight <= 0) {
            return;
        }

        long drawStart = System.nanoTime();
        drawOverlay(event, settings);
        PauCBHPerformanceMonitor.recordOverlayDrawNanos(System.nanoTime() - drawStart);
    }

    private void scheduleOverlayRead(Minecraft mc, boolean useRamTransport, double qualityScale, PauCBHClientSettings.GraphicsPreset preset) {
        // When a read is still running, this tick only refreshes the queue-depth gauge and
        // schedules nothing.
        if (!ioInFlight.compareAndSet(false, true)) {
            PauCBHPerformanceMonitor.setOverlayQueueDepth(pendingFrames.size());
            return;
        }

        ioExecutor.execute(() -> {
            long ioStart = System.nanoTime();
            try {
                byte[] payload = readOverlayPayload(mc, useRamTransport);
                // Eight bytes is the raw format's width-and-height header, so anything shorter
                // cannot be any accepted payload.
                if (payload == null || payload.length < 8) {
                    return;
                }
                OverlayFrame frame = decodeOverlay(payload, qualityScale, preset);
                if (frame == null) {
                    return;
                }
                enqueueFrame(frame);
            } catch (Exception e) {
                PauCBHMod.LOGGER.debug("[PauCBH] Overlay read failed", e);
            } finally {
                PauCBHPerformanceMonitor.recordOverlayIoNanos(System.nanoTime() - ioStart);
                // The flag is cleared even after a failed or empty read, so the next throttled
                // tick can schedule again.
                ioInFlight.set(false);
            }
        });
    }

    /**
     * The queue holds two frames. When it is full the queued frames and the new one are folded:
     * a full frame drops every frame before it, and patch frames of one size are joined in order,
     * so no patch is lost. The drop is counted once per fold.
     */
    private void enqueueFrame(OverlayFrame frame) {
        // offer fails only when the queue is full, and only then does folding happen.
        if (!pendingFrames.offer(frame)) {
            List<OverlayFrame> frames = new ArrayList<>();
            pendingFrames.drainTo(frames);
            frames.add(frame);
            OverlayFrame base = null;
            OverlayFrame patches = null;
            // Example: queued [FULL 100x100, PATCH 100x100 seq 4] plus a new PATCH 100x100 seq 5
            // folds to [FULL, PATCH seq 5 holding both patch lists]. Queued [PATCH 64x64, PATCH
            // 64x64] plus a new FULL 200x200 folds to [FULL] alone.
            for (OverlayFrame next : frames) {
                if (next.mode == OverlayFrame.Mode.FULL) {
                    base = next;
                    patches = null;
                } else if (patches != null && patches.width == next.width && patches.height == next.height) {
                    List<TilePatch> joined = new ArrayList<>(patches.patches);
                    joined.addAll(next.patches);
                    // The joined frame takes the later frame's sequence, and its patches keep
                    // their order, so later pixels still overwrite earlier ones.
                    patches = OverlayFrame.patch(next.width, next.height, next.sequence, joined);
                } else {
                    // A patch frame of another size starts a new canvas.
                    if (base != null && (base.width != next.width || base.height != next.height)) {
                        base = null;
                    }
                    patches = next;
                }
            }
            if (base != null) {
                // Only this single IO thread adds frames, and the render thread only removes them,
                // so after draining, these offers are not competing with another producer.
                pendingFrames.offer(base);
            }
            if (patches != null) {
                pendingFrames.offer(patches);
            }
            PauCBHPerformanceMonitor.addDroppedOverlayFrame();
        }
        PauCBHPerformanceMonitor.setOverlayQueueDepth(pendingFrames.size());
    }

    private byte[] readOverlayPayload(Minecraft mc, boolean useRamTransport) throws IOException {
        return readOverlayPayloadFromDir(PauCBHPaths.bridgeDir(mc), useRamTransport);
    }

    /**
     * Sources are tried in this order: primary mmap, fallback mmap, tile file, raw file. The first
     * that yields new bytes wins. When the RAM files have nothing new, the file transports are
     * still checked.
     */
    private byte[] readOverlayPayloadFromDir(Path bridgeDir, boolean useRamTransport) throws IOException {
        if (useRamTransport) {
            Path ramPrimary = bridgeDir.resolve("ram").resolve("overlay.mmap");
            byte[] ramPayload = readFromMmap(ramPrimary, false);
            if (ramPayload != null) {
                return ramPayload;
            }
            Path ramFallback = bridgeDir.resolve("ram").resolve("overlay.raw.mmap");
            ramPayload = readFromMmap(ramFallback, true);
            if (ramPayload != null) {
                return ramPayload;
            }
        }

        Path tileFile = bridgeDir.resolve("overlay.tiles");
        if (Files.exists(tileFile)) {
            long stamp = fileStamp(tileFile);
            // An unchanged tile file does not end the search, so a newer raw file can still be
            // picked up in the same read.
            if (stamp != lastTileFileStamp) {
                // IO errors here propagate to the scheduled task, which logs them at debug level.
                byte[] payload = Files.readAllBytes(tileFile);
                lastTileFileStamp = stamp;
                return payload;
            }
        }

        Path overlayFile = bridgeDir.resolve("overlay.raw");
        if (!Files.exists(overlayFile)) {
            return null;
        }
        long stamp = fileStamp(overlayFile);
        if (stamp == lastRawFileStamp) {
            return null;
        }
        byte[] payload = Files.readAllBytes(overlayFile);
        lastRawFileStamp = stamp;
        return payload;
    }

    /**
     * Any exception becomes null, so the caller simply moves on to the next source.
     */
    private byte[] readFromMmap(Path mmapPath, boolean fallback) {
        try {
            if (!Files.exists(mmapPath)) {
                return null;
            }
            long stamp = fileStamp(mmapPath);
            // The fallback path and the primary path compare against separate stamps.
            if (stamp == (fallback ? lastRamFallbackStamp : lastRamStamp)) {
                return null;
            }
            try (FileChannel channel = FileChannel.open(mmapPath, StandardOpenOption.READ)) {
                // Reads are capped at 64 MiB. For a larger file only the first 64 MiB is examined,
                // but a version-2 file's slots are placed by its real size.
                long channelSize = Math.min(channel.size(), MAX_MMAP_READ_BYTES);
                // Files under 8 bytes cannot hold any of the recognised headers.
                if (channelSize < 8L || channelSize > Integer.MAX_VALUE) {
                    return null;
                }
                // The stamp is saved only after a payload is extracted. A torn or invalid read
                // leaves the old stamp, so the same file state is tried again next time. Each mmap
                // path keeps its own stamp.
                byte[] extracted = extractMmapPayload(channel, channelSize);
                if (extracted != null && fallback) {
                    lastRamFallbackStamp = stamp;
                } else if (extracted != null) {
                    lastRamStamp = stamp;
                }
                return extracted;
            }
        } catch (Exception e) {
            PauCBHMod.LOGGER.debug("[PauCBH] Failed to read overlay mmap {}", mmapPath, e);
            return null;
        }
    }

    /**
     * Reads the header through the channel and then only the bytes it needs. Example for version
     * 2: channel.size() 1,064 gives slotBytes (1,064 - 64) / 2 = 500. With activeSlot 1 the
     * payload starts at 64 + 500 = 564, its length must lie in 1..500, and 564 + length must not
     * pass 1,064.
     */
    private static byte[] extractMmapPayload(FileChannel channel, long channelSize) throws IOException {
        // A file shorter than 64 bytes reads a shorter header, and the size checks below keep the
        // getInt offsets inside it.
        ByteBuffer header = ByteBuffer.allocate((int) Math.min(RAM_V2_HEADER_SIZE, channelSize)).order(ByteOrder.BIG_ENDIAN);
        if (!readFully(channel, header, 0L)) {
            return null;
        }
        int magic = header.getInt(0);

        if (channelSize >= RAM_V2_HEADER_SIZE && magic == RAM_V2_MAGIC) {
            // An odd sequence number means the writer is in the middle of an update
            int sequenceBefore = header.getInt(16);
            if ((sequenceBefore & 1) != 0) {
                return null;
            }
            // Slot 0 uses slot0Len; any other value uses slot1Len. The offset multiplier is
            // clamped to 0 or 1.
            int activeSlot = header.getInt(20);
            int slot0Len = header.getInt(24);
            int slot1Len = header.getInt(28);
            // Slots are sized from the file's full size, not the capped channelSize.
            long slotBytes = (channel.size() - RAM_V2_HEADER_SIZE) / 2L;
            int payloadLength = activeSlot == 0 ? slot0Len : slot1Len;
            if (payloadLength <= 0 || payloadLength > slotBytes) {
                return null;
            }
            long offset = RAM_V2_HEADER_SIZE + (Math.max(0, Math.min(1, activeSlot)) * slotBytes);
            if (offset + payloadLength > channel.size()) {
                return null;
            }

            byte[] payload = new byte[payloadLength];
            if (!readFully(channel, ByteBuffer.wrap(payload), offset)) {
                return null;
            }

            // The sequence is read again after the copy. An equal, even value means no write ran
            // during the copy. Otherwise the payload may be torn and is rejected.
            ByteBuffer sequenceAfterBuffer = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
            if (!readFully(channel, sequenceAfterBuffer, 16L)) {
                return null;
            }
            int sequenceAfter = sequenceAfterBuffer.getInt(0);
            if (sequenceAfter == sequenceBefore && (sequenceAfter & 1) == 0) {
                return payload;
            }
            // A version-2 file that fails these checks returns null here, without trying the
            // legacy or whole-file parsing.
            return null;
        }

        if (channelSize >= LEGACY_RAM_HEADER_SIZE && magic == LEGACY_RAM_MAGIC) {
            // The legacy length must fit in the bytes after the 20-byte header, and the payload
            // must parse as a raw overlay or a tile stream.
            int payloadLength = header.getInt(16);
            if (payloadLength > 0 && payloadLength <= channelSize - LEGACY_RAM_HEADER_SIZE) {
                byte[] payload = new byte[payloadLength];
                if (readFully(channel, ByteBuffer.wrap(payload), LEGACY_RAM_HEADER_SIZE) && (isValidRawOverlay(payload) || isTileStream(payload))) {
                    return payload;
                }
            }
        }

        if (channelSize > Integer.MAX_VALUE) {
            return null;
        }

        // Last resort: the whole capped file is read into memory and handed to the byte-array
        // parser, which also accepts a bare raw overlay or tile stream at offset 0.
        byte[] mmapBytes = new byte[(int) channelSize];
        return readFully(channel, ByteBuffer.wrap(mmapBytes), 0L)
                ? extractMmapPayload(mmapBytes)
                : null;
    }

    /**
     * Uses positional reads at position plus the bytes already filled, so the channel's own
     * position is never moved. It returns false when end of file comes before the buffer is full.
     */
    private static boolean readFully(FileChannel channel, ByteBuffer buffer, long position) throws IOException {
        while (buffer.hasRemaining()) {
            int read = channel.read(buffer, position + buffer.position());
            if (read < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parses an in-memory snapshot of the file. It tries version 2, then legacy, then a bare raw
     * overlay, then a bare tile stream. Unlike the channel variant, a version-2 file that fails
     * its checks falls through to the later formats.
     */
    private static byte[] extractMmapPayload(byte[] mmapBytes) {
        if (mmapBytes.length >= RAM_V2_HEADER_SIZE) {
            ByteBuffer be = ByteBuffer.wrap(mmapBytes).order(ByteOrder.BIG_ENDIAN);
            int magic = be.getInt(0);
            if (magic == RAM_V2_MAGIC) {
                int sequenceBefore = be.getInt(16);
                if ((sequenceBefore & 1) != 0) {
                    return null;
                }
                int activeSlot = be.getInt(20);
                int slot0Len = be.getInt(24);
                int slot1Len = be.getInt(28);
                // The slot size here comes from the array length, which is the capped file size.
                int slotBytes = (mmapBytes.length - RAM_V2_HEADER_SIZE) / 2;
                int payloadLength = activeSlot == 0 ? slot0Len : slot1Len;
                if (payloadLength > 0 && payloadLength <= slotBytes) {
                    int offset = RAM_V2_HEADER_SIZE + (Math.max(0, Math.min(1, activeSlot)) * slotBytes);
                    if (offset + payloadLength <= mmapBytes.length) {
                        byte[] payload = new byte[payloadLength];
                        System.arraycopy(mmapBytes, offset, payload, 0, payloadLength);

                        int sequenceAfter = be.getInt(16);
                        if (sequenceAfter == sequenceBefore && (sequenceAfter & 1) == 0) {
                            return payload;
                        }
                    }
                }
            }
        }

        if (mmapBytes.length >= LEGACY_RAM_HEADER_SIZE) {
            ByteBuffer be = ByteBuffer.wrap(mmapBytes).order(ByteOrder.BIG_ENDIAN);
            int magic = be.getInt(0);
            if (magic == LEGACY_RAM_MAGIC) {
                int payloadLength = be.getInt(16);
                if (payloadLength > 0 && payloadLength <= mmapBytes.length - LEGACY_RAM_HEADER_SIZE) {
                    byte[] payload = new byte[payloadLength];
                    System.arraycopy(mmapBytes, LEGACY_RAM_HEADER_SIZE, payload, 0, payloadLength);
                    if (isValidRawOverlay(payload) || isTileStream(payload)) {
                        return payload;
                    }
                }
            }
        }

        // A bare raw overlay is trimmed to its declared length. Example: width 2, height 2 gives 8
        // + 2 * 2 * 4 = 24 bytes, and any trailing bytes are dropped.
        int expectedRawLength = expectedRawLength(mmapBytes);
        if (expectedRawLength > 0 && expectedRawLength <= mmapBytes.length) {
            byte[] payload = new byte[expectedRawLength];
            System.arraycopy(mmapBytes, 0, payload, 0, expectedRawLength);
            return payload;
        }

        if (isTileStream(mmapBytes)) {
            return mmapBytes;
        }

        return null;
    }

    /**
     * Tile streams become patch frames and raw payloads become full frames. Both return null for
     * repeats, so enqueueFrame sees only new content.
     */
    private OverlayFrame decodeOverlay(byte[] payload, double qualityScale, PauCBHClientSettings.GraphicsPreset preset) {
        if (isTileStream(payload)) {
            OverlayFrame tileFrame = decodeTileOverlay(payload);
            if (tileFrame == null) {
                return null;
            }
            // The sequence is recorded before scaling, so a repeated stream is dropped even when
            // scaling would give a different frame.
            if (tileFrame.sequence == lastTileSequence) {
                return null;
            }
            lastTileSequence = tileFrame.sequence;
            // Tiles with the last full frame's source size are mapped onto that frame's scaled
            // canvas. Tiles of any other size pass unscaled and will reshape the canvas when
            // applied. Until a full frame arrives, the stored source size is 0, so no tile is
            // scaled.
            if (tileFrame.width == lastFullSourceWidth && tileFrame.height == lastFullSourceHeight) {
                return scalePatches(tileFrame, lastFullTargetWidth, lastFullTargetHeight);
            }
            return tileFrame;
        }

        if (!isValidRawOverlay(payload)) {
            return null;
        }

        // Every byte is hashed. Two payloads with the same hash count as the same frame and the
        // second is skipped.
        int payloadHash = quickHash(payload);
        if (payloadHash == lastFullPayloadHash) {
            return null;
        }
        lastFullPayloadHash = payloadHash;

        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        int sourceWidth = buffer.getInt();
        int sourceHeight = buffer.getInt();
        // isValidRawOverlay has checked that these bytes fit after the 8-byte header, and any
        // surplus bytes are ignored.
        int sourceBytes = sourceWidth * sourceHeight * 4;
        byte[] rgba = new byte[sourceBytes];
        buffer.get(rgba);

        // Example: quality 1.0 with MEDIUM gives 0.75, so 1920x1080 becomes round(1440) x
        // round(810). Scales of 0.999 and above keep the source size.
        double effectiveScale = effectiveScale(qualityScale, preset);
        int targetWidth = sourceWidth;
        int targetHeight = sourceHeight;
        if (effectiveScale < 0.999) {
            targetWidth = Math.max(64, Math.min(sourceWidth, (int) Math.round(sourceWidth * effectiveScale)));
            targetHeight = Math.max(64, Math.min(sourceHeight, (int) Math.round(sourceHeight * effectiveScale)));
        }

        int[] abgrPixels = resampleToAbgr(rgba, sourceWidth, sourceHeight, targetWidth, targetHeight);
        // The sizes are stored so later tile streams of this source size can be scaled onto this
        // canvas.
        lastFullSourceWidth = sourceWidth;
        lastFullSourceHeight = sourceHeight;
        lastFullTargetWidth = targetWidth;
        lastFullTargetHeight = targetHeight;
        // For full frames the payload hash fills the sequence field.
        return OverlayFrame.full(targetWidth, targetHeight, abgrPixels, payloadHash);
    }

    /**
     * Nearest-neighbour, as resampleToAbgr: canvas x shows source x * srcW / dstW, so a patch
     * covers the canvas pixels whose source pixel lies inside it.
     */
    private static OverlayFrame scalePatches(OverlayFrame frame, int dstW, int dstH) {
        if (dstW == frame.width && dstH == frame.height) {
            return frame;
        }
        List<TilePatch> scaled = new ArrayList<>(frame.patches.size());
        for (TilePatch patch : frame.patches) {
            // Example: source width 200, canvas 150, patch x 10 width 20. Then x0 = ceil(1,500 /
            // 200) = 8, the end is ceil(4,500 / 200) = 23, so w = 15. Canvas x 8 reads source
            // floor(1,600 / 150) = 10, which is patch column 0, and canvas x 22 reads source 29,
            // which is column 19.
            long x0 = ceilDiv((long) patch.x * dstW, frame.width);
            long y0 = ceilDiv((long) patch.y * dstH, frame.height);
            int w = (int) (ceilDiv(((long) patch.x + patch.width) * dstW, frame.width) - x0);
            int h = (int) (ceilDiv(((long) patch.y + patch.height) * dstH, frame.height) - y0);
            int[] abgr = new int[w * h];
            for (int y = 0; y < h; y++) {
                int srcY = (int) (Math.floorDiv((y0 + y) * frame.height, dstH) - patch.y);
                for (int x = 0; x < w; x++) {
                    int srcX = (int) (Math.floorDiv((x0 + x) * frame.width, dstW) - patch.x);
                    abgr[y * w + x] = patch.abgr[srcY * patch.width + srcX];
                }
            }
            scaled.add(new TilePatch((int) x0, (int) y0, w, h, abgr));
        }
        return OverlayFrame.patch(dstW, dstH, frame.sequence, scaled);
    }

    /**
     * Negating before floorDiv rounds toward positive infinity for a positive divisor. Example:
     * -floorDiv(-7, 2) = -(-4) = 4.
     */
    private static long ceilDiv(long value, long divisor) {
        return -Math.floorDiv(-value, divisor);
    }

    /**
     * The layout is little-endian: magic, version, sequence, width, height and tile count, then
     * per tile x, y, w, h and dataLen followed by dataLen RGBA bytes. A short buffer or any other
     * exception yields null. Tile positions are not range-checked here; blitting clips them.
     */
    private OverlayFrame decodeTileOverlay(byte[] payload) {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
            int magic = buffer.getInt();
            int version = buffer.getInt();
            if (magic != PauCBHPerfConfig.OVERLAY_TILE_STREAM_MAGIC || version != PauCBHPerfConfig.OVERLAY_TILE_STREAM_VERSION) {
                return null;
            }
            int sequence = buffer.getInt();
            int width = buffer.getInt();
            int height = buffer.getInt();
            int tileCount = buffer.getInt();
            // The stream's width and height name the canvas the patches belong to. Together with
            // the 4,096-tile cap, these checks reject malformed headers before anything is
            // allocated.
            if (width <= 0 || height <= 0 || width > MAX_DIMENSION || height > MAX_DIMENSION || tileCount < 0 || tileCount > 4096) {
                return null;
            }

            List<TilePatch> patches = new ArrayList<>(tileCount);
            for (int i = 0; i < tileCount; i++) {
                if (buffer.remaining() < 20) {
                    return null;
                }
                int x = buffer.getInt();
                int y = buffer.getInt();
                int w = buffer.getInt();
                int h = buffer.getInt();
                int dataLen = buffer.getInt();
                if (w <= 0 || h <= 0 || dataLen <= 0 || dataLen > buffer.remaining()) {
                    return null;
                }
                // The byte count must match the tile exactly. Example: a 16x16 tile needs 1,024
                // bytes.
                if ((long) w * h * 4L != dataLen) {
                    return null;
                }
                byte[] rgba = new byte[dataLen];
                buffer.get(rgba);
                int[] abgr = rgbaToAbgr(rgba);
                patches.add(new TilePatch(x, y, w, h, abgr));
            }
            return OverlayFrame.patch(width, height, sequence, patches);
        } catch (Exception ignored) {
            return null;
        }
    }

    private void applyFrame(Minecraft mc, OverlayFrame frame) {
        if (frame.mode == OverlayFrame.Mode.FULL) {
            // ensureCanvas reallocates on a size change. A patch frame of a new size therefore
            // paints onto an all-zero canvas, and its uncovered pixels stay zero.
            ensureCanvas(frame.width, frame.height);
            System.arraycopy(frame.abgrPixels, 0, canvasPixels, 0, Math.min(canvasPixels.length, frame.abgrPixels.length));
        } else {
            ensureCanvas(frame.width, frame.height);
            for (TilePatch patch : frame.patches) {
                blitPatchToCanvas(patch);
            }
        }

        // The GPU texture always matches the canvas size. A new size costs a full rebuild before
        // upload.
        if (overlayTexture == null || textureWidth != canvasWidth || textureHeight != canvasHeight) {
            rebuildTexture(mc, canvasWidth, canvasHeight);
        }

        if (overlayTexture != null) {
            uploadToGpuWithFallback(frame, PauCBHClientSettings.get());
            PauCBHPerformanceMonitor.setOverlayTextureBytes((long) canvasWidth * canvasHeight * 4L);
            // The buffer figure adds the canvas, both PBOs and a flat 256 KiB for each queued
            // frame.
            PauCBHPerformanceMonitor.setOverlayBufferBytes(
                    (canvasPixels.length * 4L) + pboUploader.getAllocatedBytes() + (pendingFrames.size() * 256L * 1024L)
            );
        }
    }

    private void ensureCanvas(int width, int height) {
        if (width == canvasWidth && height == canvasHeight && canvasPixels.length == (width * height)) {
            return;
        }
        canvasWidth = width;
        canvasHeight = height;
        canvasPixels = new int[Math.max(1, width * height)];
    }

    /**
     * Clips the patch to the canvas. Skipped pixels still advance patchIndex so rows stay aligned.
     * Example: x -2 with width 5 skips two source pixels and writes canvas columns 0 to 2.
     */
    private void blitPatchToCanvas(TilePatch patch) {
        int patchIndex = 0;
        for (int py = 0; py < patch.height; py++) {
            int targetY = patch.y + py;
            if (targetY < 0 || targetY >= canvasHeight) {
                patchIndex += patch.width;
                continue;
            }
            int rowOffset = targetY * canvasWidth;
            for (int px = 0; px < patch.width; px++) {
                int targetX = patch.x + px;
                if (targetX >= 0 && targetX < canvasWidth) {
                    canvasPixels[rowOffset + targetX] = patch.abgr[patchIndex++];
                } else {
                    patchIndex++;
                }
            }
        }
    }

    /**
     * The old id and texture are dropped before the new ones are created, so only one overlay
     * texture is held at a time. The new image is sized to the canvas, and its name carries the
     * next generation number.
     */
    private void rebuildTexture(Minecraft mc, int width, int height) {
        if (overlayTextureId != null) {
            mc.m_91097_().m_118513_(overlayTextureId);
            overlayTextureId = null;
        }
        if (overlayTexture != null) {
            overlayTexture.close();
            overlayTexture = null;
        }

        NativeImage image = new NativeImage(width, height, false);
        overlayTexture = new DynamicTexture(image);
        overlayTexture.m_117960_(false, false);
        overlayTextureId = mc.m_91097_().m_118490_("paucbh_overlay_" + (++textureGeneration), overlayTexture);
        configureTextureParams(overlayTexture.m_117963_());
        textureWidth = width;
        textureHeight = height;
    }

    /**
     * The filters are set to linear and the mip range to level 0 only. Off the render thread, the
     * same GL calls are deferred through RenderSystem.recordRenderCall. The texture binding is
     * reset to 0 afterwards.
     */
    private void configureTextureParams(int textureId) {
        if (textureId <= 0) {
            return;
        }
        if (RenderSystem.isOnRenderThreadOrInit()) {
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, textureId);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_LINEAR);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_LINEAR);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_MAX_LEVEL, 0);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_BASE_LEVEL, 0);
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, 0);
            return;
        }

        RenderSystem.recordRenderCall(() -> {
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, textureId);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_LINEAR);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_LINEAR);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_MAX_LEVEL, 0);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL12C.GL_TEXTURE_BASE_LEVEL, 0);
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, 0);
        });
    }

    /**
     * The PBO path always sends the whole canvas, but for patch frames it reports only the patch
     * bytes. The returned count is the number of bytes the frame changed.
     */
    private long uploadToGpuWithFallback(OverlayFrame frame, PauCBHClientSettings settings) {
        long fullBytes = (long) canvasWidth * canvasHeight * 4L;
        if (shouldTryPbo(settings) && overlayTexture != null) {
            if (pboUploader.upload(overlayTexture.m_117963_(), canvasWidth, canvasHeight, canvasPixels)) {
                consecutivePboFailures = 0;
                // The PBO path does not touch the NativeImage, so it is marked stale for the next
                // CPU upload.
                cpuImageStale = true;
                PauCBHRenderPipelineState.get().setOverlayUploadBackend("pbo", "ok");
                if (frame.mode == OverlayFrame.Mode.FULL) {
                    return fullBytes;
                }
                long partial = 0L;
                for (TilePatch patch : frame.patches) {
                    partial += (long) patch.width * patch.height * 4L;
                }
                return partial;
            }
            // Only AUTO counts failures. In PBO mode a failed upload falls to the CPU path each
            // time with no cooldown.
            if (settings.getOverlayUploadMode() == PauCBHClientSettings.OverlayUploadMode.AUTO) {
                consecutivePboFailures++;
                if (consecutivePboFailures >= PBO_FAILURE_THRESHOLD) {
                    pboCooldownUntilMs = System.currentTimeMillis() + PBO_AUTO_COOLDOWN_MS;
                    consecutivePboFailures = 0;
                }
            }
        }

        // Only the status reported to the pipeline state differs between these branches; the CPU
        // upload below runs in each case.
        if (settings.getOverlayUploadMode() == PauCBHClientSettings.OverlayUploadMode.CPU) {
            PauCBHRenderPipelineState.get().setOverlayUploadBackend("cpu", "forced_by_setting");
        } else if (System.currentTimeMillis() < pboCooldownUntilMs) {
            PauCBHRenderPipelineState.get().setOverlayUploadBackend("cpu_fallback", "pbo_cooldown");
        } else {
            PauCBHRenderPipelineState.get().setOverlayUploadBackend("cpu_fallback", "pbo_failed_or_unavailable");
        }
        // When no image is available, nothing is uploaded and zero bytes are reported.
        NativeImage image = overlayTexture.m_117991_();
        if (image == null) {
            return 0L;
        }

        long updatedBytes = 0L;
        // After PBO uploads the whole canvas is written, since the image missed those frames.
        if (frame.mode == OverlayFrame.Mode.FULL || cpuImageStale) {
            cpuImageStale = false;
            int pixelIndex = 0;
            for (int y = 0; y < canvasHeight; y++) {
                for (int x = 0; x < canvasWidth; x++) {
                    image.m_84988_(x, y, canvasPixels[pixelIndex++]);
                }
            }
            updatedBytes = fullBytes;
        } else {
            // Patches are written from their own pixels with the same clipping as
            // blitPatchToCanvas, so the image ends up matching the canvas. The upload after the
            // loop runs once per frame.
            for (TilePatch patch : frame.patches) {
                int patchIndex = 0;
                for (int py = 0; py < patch.height; py++) {
                    int targetY = patch.y + py;
                    if (targetY < 0 || targetY >= canvasHeight) {
                        patchIndex += patch.width;
                        continue;
                    }
                    for (int px = 0; px < patch.width; px++) {
                        int targetX = patch.x + px;
                        if (targetX >= 0 && targetX < canvasWidth) {
                            image.m_84988_(targetX, targetY, patch.abgr[patchIndex++]);
                        } else {
                            patchIndex++;
                        }
                    }
                }
                updatedBytes += (long) patch.width * patch.height * 4L;
            }
        }

        overlayTexture.m_117985_();
        return updatedBytes;
    }

    /**
     * AUTO returns to PBO as soon as the cooldown time has passed.
     */
    private boolean shouldTryPbo(PauCBHClientSettings settings) {
        return switch (settings.getOverlayUploadMode()) {
            case CPU -> false;
            case PBO -> true;
            case AUTO -> System.currentTimeMillis() >= pboCooldownUntilMs;
        };
    }

    private void drawOverlay(RenderGuiEvent.Post event, PauCBHClientSettings settings) {
        int screenWidth = event.getWindow().m_85445_();
        int screenHeight = event.getWindow().m_85446_();

        // Example: a 480x270 GUI at 30 percent gives round(81), raised to the 96 minimum. A
        // 1440x810 texture is then drawn 96x54. An 810x1440 texture would overflow the height, so
        // it is drawn 54x96.
        int side = Math.max(96, (int) Math.round(Math.min(screenWidth, screenHeight) * (settings.getOverlaySizePercent() / 100.0)));
        int drawWidth = side;
        int drawHeight = Math.max(1, (int) Math.round((double) textureHeight * side / textureWidth));
        if (drawHeight > side) {
            drawHeight = side;
            drawWidth = Math.max(1, (int) Math.round((double) textureWidth * side / textureHeight));
        }

        // The overlay sits 8 units from the right and top edges. The backdrop extends 2 units
        // beyond it on each side, using the colour value 0x66000000.
        int x = screenWidth - drawWidth - 8;
        int y = 8;

        GuiGraphics gui = event.getGuiGraphics();
        gui.m_280509_(x - 2, y - 2, x + drawWidth + 2, y + drawHeight + 2, 0x66000000);
        // With the draw size as the texture size, the blit spans the whole texture, scaled.
        gui.m_280398_(overlayTextureId, x, y, 0, 0.0f, 0.0f, drawWidth, drawHeight, drawWidth, drawHeight);
    }

    /**
     * Packs bytes R, G, B, A into an int with A highest and R lowest. Example: R 0x11, G 0x22, B
     * 0x33, A 0xFF gives 0xFF332211.
     */
    private static int[] rgbaToAbgr(byte[] rgba) {
        int[] out = new int[rgba.length / 4];
        int p = 0;
        for (int i = 0; i < rgba.length; i += 4) {
            int r = rgba[i] & 0xFF;
            int g = rgba[i + 1] & 0xFF;
            int b = rgba[i + 2] & 0xFF;
            int a = rgba[i + 3] & 0xFF;
            out[p++] = (a << 24) | (b << 16) | (g << 8) | r;
        }
        return out;
    }

    /**
     * Nearest neighbour with floor division. Example: source width 4 to target width 3 reads
     * source columns 0, 1 and 2, because 4/3 floors to 1 and 8/3 floors to 2.
     */
    private static int[] resampleToAbgr(byte[] rgba, int srcW, int srcH, int dstW, int dstH) {
        int[] out = new int[dstW * dstH];
        for (int y = 0; y < dstH; y++) {
            int srcY = (int) ((long) y * srcH / dstH);
            for (int x = 0; x < dstW; x++) {
                int srcX = (int) ((long) x * srcW / dstW);
                int srcIndex = (srcY * srcW + srcX) * 4;
                int r = rgba[srcIndex] & 0xFF;
                int g = rgba[srcIndex + 1] & 0xFF;
                int b = rgba[srcIndex + 2] & 0xFF;
                int a = rgba[srcIndex + 3] & 0xFF;
                out[y * dstW + x] = (a << 24) | (b << 16) | (g << 8) | r;
            }
        }
        return out;
    }

    /**
     * The product of quality and preset is clamped to 0.25..1. Example: quality 0.4 with LOW gives
     * 0.22, which is raised to 0.25.
     */
    private static double effectiveScale(double qualityScale, PauCBHClientSettings.GraphicsPreset preset) {
        double presetScale = switch (preset) {
            case LOW -> 0.55;
            case MEDIUM -> 0.75;
            case HIGH -> 0.90;
            case ULTRA -> 1.0;
        };
        double scale = qualityScale * presetScale;
        return Math.max(0.25, Math.min(1.0, scale));
    }

    private static boolean isValidRawOverlay(byte[] payload) {
        return expectedRawLength(payload) > 0;
    }

    /**
     * Returns 8 + width * height * 4 for a little-endian width and height in range, or -1
     * otherwise. The product is taken in long, so large sizes are compared safely against the
     * payload length.
     */
    private static int expectedRawLength(byte[] payload) {
        if (payload.length < 8) {
            return -1;
        }
        ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        int width = buffer.getInt(0);
        int height = buffer.getInt(4);
        if (width <= 0 || height <= 0 || width > MAX_DIMENSION || height > MAX_DIMENSION) {
            return -1;
        }

        long pixelBytes = (long) width * height * 4L;
        long expected = 8L + pixelBytes;
        if (expected > Integer.MAX_VALUE || expected > payload.length) {
            return -1;
        }
        return (int) expected;
    }

    /**
     * Only the magic and version are checked. Twenty-four bytes is the stream header size, and
     * decodeTileOverlay validates the rest.
     */
    private static boolean isTileStream(byte[] payload) {
        if (payload.length < 24) {
            return false;
        }
        ByteBuffer le = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        int magic = le.getInt(0);
        int version = le.getInt(4);
        return magic == PauCBHPerfConfig.OVERLAY_TILE_STREAM_MAGIC && version == PauCBHPerfConfig.OVERLAY_TILE_STREAM_VERSION;
    }

    /**
     * Folds the modification time, the size and the path hash together with XOR. A rewrite that
     * changes the size or the modification time normally gives a different stamp.
     */
    private static long fileStamp(Path path) throws IOException {
        long size = Files.size(path);
        long modified = Files.getLastModifiedTime(path).toMillis();
        return (modified << 21) ^ size ^ path.toString().hashCode();
    }

    /**
     * A base-31 polynomial over every unsigned byte, seeded with the length.
     */
    private static int quickHash(byte[] payload) {
        int hash = payload.length;
        for (int i = 0; i < payload.length; i++) {
            hash = 31 * hash + (payload[i] & 0xFF);
        }
        return hash;
    }

    /**
     * Position in canvas coordinates, which may fall partly outside the canvas. The pixels are
     * row-major ABGR, width times height.
     */
    private static final class TilePatch {
        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private final int[] abgr;

        private TilePatch(int x, int y, int width, int height, int[] abgr) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.abgr = abgr;
        }
    }

    /**
     * FULL frames carry abgrPixels and an empty patch list; PATCH frames carry patches and an
     * empty pixel array. The sequence is the tile sequence, or the payload hash for full frames.
     */
    private static final class OverlayFrame {
        private enum Mode { FULL, PATCH }

        private final Mode mode;
        private final int width;
        private final int height;
        private final int[] abgrPixels;
        private final List<TilePatch> patches;
        private final int sequence;

        private OverlayFrame(Mode mode, int width, int height, int[] abgrPixels, List<TilePatch> patches, int sequence) {
            this.mode = mode;
            this.width = width;
            this.height = height;
            this.abgrPixels = abgrPixels;
            this.patches = patches;
            this.sequence = sequence;
        }

        private static OverlayFrame full(int width, int height, int[] abgrPixels, int sequence) {
            return new OverlayFrame(Mode.FULL, width, height, abgrPixels, List.of(), sequence);
        }

        private static OverlayFrame patch(int width, int height, int sequence, List<TilePatch> patches) {
            return new OverlayFrame(Mode.PATCH, width, height, new int[0], patches, sequence);
        }
    }

    /**
     * Alternates between two pixel unpack buffers on successive uploads. Each upload maps the
     * buffer, writes the canvas, unmaps it and copies it into the texture, and it must run on the
     * render thread.
     */
    private static final class PboUploader {
        private static final int PBO_COUNT = 2;
        private final int[] pboIds = new int[PBO_COUNT];
        private boolean initialized = false;
        private boolean supported = false;
        private boolean mapRangeSupported = false;
        private int currentPbo = 0;
        private long allocatedBytesPerPbo = 0L;

        private boolean upload(int textureId, int width, int height, int[] abgrPixels) {
            if (!initOnce()) {
                return false;
            }
            if (textureId <= 0 || width <= 0 || height <= 0 || abgrPixels == null || abgrPixels.length < width * height) {
                return false;
            }
            // Off the render thread this returns false, which the caller treats as a failed PBO
            // upload.
            if (!RenderSystem.isOnRenderThread()) {
                return false;
            }

            long byteSize = (long) width * height * 4L;
            if (byteSize <= 0L || byteSize > Integer.MAX_VALUE) {
                return false;
            }
            int size = (int) byteSize;
            ensureCapacity(size);

            int pboId = pboIds[currentPbo];
            GL15C.glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, pboId);

            ByteBuffer mapped = null;
            if (mapRangeSupported) {
                // WRITE_BIT | INVALIDATE_BUFFER_BIT
                mapped = GL30C.glMapBufferRange(GL21C.GL_PIXEL_UNPACK_BUFFER, 0L, size, GL30C.GL_MAP_WRITE_BIT | GL30C.GL_MAP_INVALIDATE_BUFFER_BIT, null);
            }
            if (mapped == null) {
                mapped = GL15C.glMapBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, GL15C.GL_WRITE_ONLY, size, null);
            }
            if (mapped == null) {
                GL15C.glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, 0);
                return false;
            }

            // The ints are written little-endian, so each pixel lies in memory as R, G, B, A
            // bytes, the order GL_RGBA with GL_UNSIGNED_BYTE reads.
            mapped.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(abgrPixels, 0, width * height);
            GL15C.glUnmapBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER);

            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, textureId);
            // While a pixel unpack buffer is bound, the final argument is an offset into that
            // buffer rather than a client pointer.
            GL11C.glTexSubImage2D(GL11C.GL_TEXTURE_2D, 0, 0, 0, width, height, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, 0L);
            // Unbinding stops later texture uploads from being read out of this buffer.
            GL15C.glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, 0);

            currentPbo = (currentPbo + 1) % PBO_COUNT;
            return true;
        }

        /**
         * The outcome of the first call is cached, so an unsupported context or a failed buffer
         * creation is never retried.
         */
        private boolean initOnce() {
            if (initialized) {
                return supported;
            }
            initialized = true;
            try {
                GLCapabilities caps = GL.getCapabilities();
                supported = caps != null && (caps.OpenGL21 || caps.GL_ARB_pixel_buffer_object);
                mapRangeSupported = caps != null && (caps.OpenGL30 || caps.GL_ARB_map_buffer_range);
                if (!supported) {
                    return false;
                }
                for (int i = 0; i < PBO_COUNT; i++) {
                    pboIds[i] = GL15C.glGenBuffers();
                    if (pboIds[i] <= 0) {
                        supported = false;
                        break;
                    }
                }
                return supported;
            } catch (Exception ignored) {
                supported = false;
                return false;
            }
        }

        /**
         * Capacity only grows, and both buffers are reallocated together. Example: a 1440x810
         * canvas needs 4,665,600 bytes each, which getAllocatedBytes reports as 9,331,200.
         */
        private void ensureCapacity(int size) {
            if (size <= allocatedBytesPerPbo) {
                return;
            }
            allocatedBytesPerPbo = size;
            for (int pboId : pboIds) {
                GL15C.glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, pboId);
                GL15C.glBufferData(GL21C.GL_PIXEL_UNPACK_BUFFER, allocatedBytesPerPbo, GL15C.GL_STREAM_DRAW);
            }
            GL15C.glBindBuffer(GL21C.GL_PIXEL_UNPACK_BUFFER, 0);
        }

        private long getAllocatedBytes() {
            return allocatedBytesPerPbo * PBO_COUNT;
        }
    }

    private static final class OverlayIoThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "PauCBH-Overlay-IO");
            // A daemon thread does not keep the JVM running after the other threads end.
            thread.setDaemon(true);
            return thread;
        }
    }
}
