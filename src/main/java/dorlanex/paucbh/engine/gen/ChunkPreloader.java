package dorlanex.paucbh.engine.gen;

import dorlanex.paucbh.PauCBHClientSettings;
import dorlanex.paucbh.PauCBHPerfConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Server-side chunk preloading with velocity-aware prioritization.
 *
 * <p>Subscribes to {@link TickEvent.ServerTickEvent} and calls
 * {@link ServerChunkCache#m_8431_(int, int, net.minecraft.world.level.chunk.ChunkStatus, boolean)}
 * with {@link ChunkStatus#f_62326_} to warm the server chunk cache.</p>
 *
 * <p>Chunk selection is velocity-weighted: chunks in the direction of
 * player movement are prioritized. The queue is recomputed every
 * {@link #RECOMPUTE_INTERVAL} ticks.</p>
 */
public final class ChunkPreloader {
	/**
	 * Copied to a local in onServerTick so one null check covers the whole tick.
	 */
	private volatile ServerLevel serverLevel;
	/**
	 * Chunks already requested or found loaded. They are not queued again until this set is
	 * cleared.
	 */
	private final Set<Long> requestedThisSession = new HashSet<>();
	private final Deque<long[]> preloadQueue = new ArrayDeque<>();

	/**
	 * NaN means there is no previous sample, so the first tick keeps the old velocity. Resetting X
	 * alone is enough, since only X is checked.
	 */
	private double lastPlayerX = Double.NaN;
	private double lastPlayerZ = Double.NaN;
	private double velocityX;
	private double velocityZ;
	private int tickCounter;

	private static final int RECOMPUTE_INTERVAL = 10;

	public void setServerLevel(ServerLevel level) {
		this.serverLevel = level;
		requestedThisSession.clear();
		preloadQueue.clear();
		lastPlayerX = Double.NaN;
	}

	public void shutdown() {
		serverLevel = null;
		requestedThisSession.clear();
		preloadQueue.clear();
	}

	@SubscribeEvent
	public void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}

		ServerLevel level = this.serverLevel;
		if (level == null) {
			return;
		}

		PauCBHClientSettings settings = PauCBHClientSettings.get();
		if (!settings.isChunkPreloadEnabled() || settings.getRenderMode() != PauCBHClientSettings.RenderMode.ENGINE) {
			return;
		}

		// Get player position from the client
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null) {
			return;
		}
		double playerX = mc.f_91074_.m_20185_();
		double playerZ = mc.f_91074_.m_20189_();

		// Update velocity
		if (!Double.isNaN(lastPlayerX)) {
			// Velocity is the displacement in blocks over one tick.
			velocityX = playerX - lastPlayerX;
			velocityZ = playerZ - lastPlayerZ;
		}
		lastPlayerX = playerX;
		lastPlayerZ = playerZ;

		tickCounter++;
		// The queue is rebuilt every 10 ticks and drained in between.
		if (tickCounter % RECOMPUTE_INTERVAL == 0) {
			recomputeQueue(playerX, playerZ);
		}

		// Process a small batch from the queue (4 chunks per tick)
		ServerChunkCache chunkCache = level.m_7726_();
		// Only real load requests count against the budget. Skipped or already-loaded entries do
		// not, so one tick may poll many entries.
		int budget = PauCBHPerfConfig.CHUNK_PRELOAD_BUDGET_PER_TICK;
		int requested = 0;
		while (!preloadQueue.isEmpty() && requested < budget) {
			long[] pos = preloadQueue.pollFirst();
			int cx = (int) pos[0];
			int cz = (int) pos[1];
			long key = chunkKey(cx, cz);
			if (requestedThisSession.contains(key)) {
				continue;
			}
			// Check if already in server cache
			if (chunkCache.m_7131_(cx, cz) != null) {
				// Recorded so a loaded chunk is not checked again on later recomputes.
				requestedThisSession.add(key);
				continue;
			}
			chunkCache.m_8431_(cx, cz, ChunkStatus.f_62326_, true);
			requestedThisSession.add(key);
			requested++;
		}

		// Cap cache size
		if (requestedThisSession.size() > 50000) {
			// After clearing, any chunk can be requested again at the next recompute.
			requestedThisSession.clear();
		}
	}

	private void recomputeQueue(double playerX, double playerZ) {
		preloadQueue.clear();

		// Floor before the shift maps negative positions correctly: -0.5 becomes -1, which is
		// chunk -1.
		int playerChunkX = (int) Math.floor(playerX) >> 4;
		int playerChunkZ = (int) Math.floor(playerZ) >> 4;
		int preloadRadius = PauCBHPerfConfig.CHUNK_PRELOAD_RADIUS; // 12 chunks = 192 blocks

		// Normalize velocity for direction bias
		double speed = Math.sqrt(velocityX * velocityX + velocityZ * velocityZ);
		// At 0.01 blocks per tick or slower there is no direction bias.
		double dirX = speed > 0.01 ? velocityX / speed : 0;
		double dirZ = speed > 0.01 ? velocityZ / speed : 0;

		// Collect all chunks in the preload radius with priority
		ArrayList<ChunkPri> candidates = new ArrayList<>();
		for (int dz = -preloadRadius; dz <= preloadRadius; dz++) {
			for (int dx = -preloadRadius; dx <= preloadRadius; dx++) {
				int cx = playerChunkX + dx;
				int cz = playerChunkZ + dz;
				double dist = Math.sqrt(dx * dx + dz * dz);
				// Keeps the area circular rather than square.
				if (dist > preloadRadius) {
					continue;
				}
				// Direction dot product: positive means in movement direction
				double dirDot = 0;
				if (speed > 0.01 && dist > 0) {
					dirDot = (dx * dirX + dz * dirZ) / dist;
				}
				// Priority = distance - direction bias (lower = higher priority)
				double priority = dist - dirDot * 3.0;
				// A chunk 6 away straight ahead scores 3, the same as one 3 away to the side.
				// Straight behind it scores 9.
				candidates.add(new ChunkPri(cx, cz, priority));
			}
		}

		// Sort by priority
		candidates.sort(Comparator.comparingDouble(ChunkPri::priority));

		for (ChunkPri c : candidates) {
			long key = chunkKey(c.cx(), c.cz());
			if (!requestedThisSession.contains(key)) {
				preloadQueue.addLast(new long[]{c.cx(), c.cz()});
			}
		}
	}

	private static long chunkKey(int cx, int cz) {
		// X goes in the high 32 bits. Z is masked so a negative Z cannot set the high bits.
		return ((long) cx << 32) | ((long) cz & 0xFFFFFFFFL);
	}
}
