/*
 * Decides each tick which LOD sections around the player still need data and generates them on a
 * fixed pool of daemon threads. tick() first evicts far or excess sections from the shared
 * LodStorage and queues them for GPU cleanup. It then walks every LodLevel's square of section
 * coordinates, skips sections inside vanilla render range or already generated, ranks the rest and
 * submits them in rank order. Each worker tries the disk cache first, then either samples climate
 * only for the GPU path or generates the full section on the CPU and saves it.
 */
package dorlanex.paucbh.engine.gen;

import dorlanex.paucbh.PauCBHMod;
import dorlanex.paucbh.PauCBHPerfConfig;
import dorlanex.paucbh.PauCBHPerformanceMonitor;
import dorlanex.paucbh.engine.cache.LodDiskCache;
import dorlanex.paucbh.engine.lod.LodLevel;
import dorlanex.paucbh.engine.lod.LodSection;
import dorlanex.paucbh.engine.lod.LodStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Schedules and executes LOD section generation tasks across
 * a pool of worker threads.
 */
public final class LodGenScheduler {
	private final ExecutorService genPool;
	private final LodStorage storage;
	/**
	 * These are volatile so worker threads see the latest setting; each task reads them once when
	 * it starts.
	 */
	private volatile LodTerrainSampler sampler;
	private volatile LodDiskCache diskCache;
	private volatile boolean useGpuPath;

	/**
	 * Counts submitted tasks that have not finished; it is incremented before execute and
	 * decremented on every exit from executeGenTask.
	 */
	private final AtomicInteger pendingTasks = new AtomicInteger();
	private final AtomicLong completedTasks = new AtomicLong();
	private volatile boolean shutdown = false;
	/**
	 * Each non-empty eviction batch is appended to this list until the render side drains it.
	 */
	private volatile List<LodSection> pendingGpuCleanup = new ArrayList<>();

	/**
	 * Back-pressure cap: tick stops submitting once this many tasks are pending.
	 */
	private static final int MAX_PENDING_TASKS = 256;

	public LodGenScheduler(LodStorage storage) {
		this.storage = storage;
		this.genPool = Executors.newFixedThreadPool(PauCBHPerfConfig.LOD_PREGEN_THREAD_COUNT, new LodGenThreadFactory());
	}

	public void setSampler(LodTerrainSampler sampler) {
		this.sampler = sampler;
	}

	public void setDiskCache(LodDiskCache cache) {
		this.diskCache = cache;
	}

	public void setUseGpuPath(boolean useGpu) {
		this.useGpuPath = useGpu;
	}

	/**
	 * Called every tick to feed new tasks into the pool.
	 */
	public void tick(double playerX, double playerZ, float yaw, int lodDistanceChunks, long currentTick) {
		// Without a sampler, nothing is evicted or scheduled.
		if (shutdown || sampler == null) {
			return;
		}

		int sectionSize = PauCBHPerfConfig.LOD_SECTION_SIZE_BLOCKS;
		// Floor division keeps negative coordinates in the right section: with a section size of
		// 64, x = -10 gives -1, where a plain int cast would give 0.
		int playerSX = (int) Math.floor(playerX / sectionSize);
		int playerSZ = (int) Math.floor(playerZ / sectionSize);

		// Evict sections too far for the current render distance
		int maxRadius = (lodDistanceChunks * 16) / sectionSize + 2;
		List<LodSection> evicted = new ArrayList<>();
		evicted.addAll(storage.evictFarSections(playerSX, playerSZ, maxRadius));
		evicted.addAll(storage.evictIfOverCapacity(playerSX, playerSZ));
		if (!evicted.isEmpty()) {
			// Locking on the same monitor as drainPendingGpuCleanup keeps the list from being
			// swapped out while sections are being added.
			synchronized (this) {
				pendingGpuCleanup.addAll(evicted);
			}
		}

		// Generate tasks for each LOD level
		PriorityQueue<LodGenTask> tasks = new PriorityQueue<>();
		double yawRad = Math.toRadians(yaw);
		// Unit look vector from yaw: a yaw of 0 gives (0, 1), and a yaw of 90 gives (-1, 0).
		double lookX = -Math.sin(yawRad);
		double lookZ = Math.cos(yawRad);

		// A null client level makes isCoveredByVanilla return false, so no section is skipped for
		// vanilla coverage.
		ClientLevel clientLevel = Minecraft.m_91087_().f_91073_;
		int vanillaRenderDist = Minecraft.m_91087_().f_91066_.m_193772_();

		for (LodLevel level : LodLevel.values()) {
			int radius = radiusForLevel(level, lodDistanceChunks, sectionSize);
			for (int dz = -radius; dz <= radius; dz++) {
				for (int dx = -radius; dx <= radius; dx++) {
					int sx = playerSX + dx;
					int sz = playerSZ + dz;

					if (isCoveredByVanilla(clientLevel, sx, sz, sectionSize, vanillaRenderDist, playerX, playerZ)) {
						continue;
					}

					// Already generated at this level?
					LodSection existing = storage.getOrNull(sx, sz, level);
					if (existing != null && existing.isGenerated()) {
						// Sections that are already generated and still in range have their access
						// tick refreshed.
						existing.setLastAccessTick(currentTick);
						continue;
					}

					// Priority based on distance + view direction
					double dist = Math.sqrt(dx * dx + dz * dz);
					// Dividing by at least 1 avoids division by zero at the player's own section;
					// for example, dx = 3 straight ahead gives 3 - 2 = 1, directly behind gives 5,
					// and LOD1 adds 0.5 to either.
					double dirDot = (dx * lookX + dz * lookZ) / Math.max(1.0, dist);
					double priority = dist - dirDot * 2.0 + level.ordinal() * 0.5;

					tasks.add(new LodGenTask(sx, sz, level, priority));
				}
			}
		}

		// Submit tasks up to the back-pressure limit
		int submitted = 0;
		// Two limits apply: the pool-wide pending cap and at most 64 submissions per tick.
		while (!tasks.isEmpty() && pendingTasks.get() < MAX_PENDING_TASKS && submitted < 64) {
			LodGenTask task = tasks.poll();
			if (storage.contains(task.getSectionX(), task.getSectionZ(), task.getLevel())) {
				continue;
			}
			LodSection section = storage.getOrCreate(task.getSectionX(), task.getSectionZ(), task.getLevel());
			if (section.isGenerated()) {
				section.setLastAccessTick(currentTick);
				continue;
			}
			section.setLastAccessTick(currentTick);
			// The counter is raised before execute so the back-pressure check counts the task even
			// before a worker picks it up.
			pendingTasks.incrementAndGet();
			genPool.execute(() -> executeGenTask(section));
			submitted++;
		}
	}

	private void executeGenTask(LodSection section) {
		// Tasks that start after shutdown return at once but still release their pending slot.
		if (shutdown) {
			pendingTasks.decrementAndGet();
			return;
		}

		long start = System.nanoTime();
		try {
			LodDiskCache cache = this.diskCache;
			// On a cache hit the method returns early; the finally block still times the task and
			// counts it as completed.
			if (cache != null && cache.tryLoad(section)) {
				return;
			}

			LodTerrainSampler currentSampler = this.sampler;
			if (currentSampler == null) {
				return;
			}

			// The GPU path saves nothing to the disk cache here.
			if (useGpuPath) {
				// GPU path: sample only climate, heights are generated on the GPU later
				currentSampler.sampleClimateForGpu(section);
			} else {
				currentSampler.generateSection(section);

				// Write to cache if this was CPU-generated
				if (cache != null) {
					cache.save(section);
				}
			}
		} catch (Exception e) {
			// Failures are logged at debug level and swallowed, and the section stays in whatever
			// state the sampler left it.
			PauCBHMod.LOGGER.debug("[PauCBH] LOD gen failed for section ({}, {})", section.getSectionX(), section.getSectionZ(), e);
		} finally {
			PauCBHPerformanceMonitor.recordLodGenNanos(System.nanoTime() - start);
			pendingTasks.decrementAndGet();
			completedTasks.incrementAndGet();
		}
	}

	/**
	 * Example: a vanilla render distance of 12 gives a radius of (12 - 4) * 16 = 128 blocks around
	 * the player; a distance of 4 or less gives a radius of 0 or less, so no section is skipped.
	 */
	private static boolean isCoveredByVanilla(ClientLevel level, int sectionX, int sectionZ, int sectionSize, int vanillaRenderDist, double playerX, double playerZ) {
		if (level == null) {
			return false;
		}
		float centerX = sectionX * sectionSize + sectionSize * 0.5f;
		float centerZ = sectionZ * sectionSize + sectionSize * 0.5f;
		double dx = centerX - playerX;
		double dz = centerZ - playerZ;
		double distBlocks = Math.sqrt(dx * dx + dz * dz);
		double safeRadiusBlocks = (vanillaRenderDist - 4) * 16.0;
		return distBlocks < safeRadiusBlocks;
	}

	/**
	 * Example: 32 chunks with 64-block sections gives a base of 8, so LOD0 gets 4, LOD1 gets 4,
	 * LOD2 gets 8 and LOD3 gets 8.
	 */
	private static int radiusForLevel(LodLevel level, int lodDistanceChunks, int sectionSize) {
		int distanceBlocks = lodDistanceChunks * 16;
		return switch (level) {
			case LOD0 -> Math.min(4, distanceBlocks / sectionSize);
			case LOD1 -> Math.min(16, (distanceBlocks / sectionSize) / 2);
			case LOD2 -> Math.min(64, distanceBlocks / sectionSize);
			case LOD3 -> distanceBlocks / sectionSize;
		};
	}

	/**
	 * Returns an empty immutable list when nothing is queued; otherwise it hands over the whole
	 * list and starts a new one, so each evicted section is returned once.
	 */
	public synchronized List<LodSection> drainPendingGpuCleanup() {
		List<LodSection> result = this.pendingGpuCleanup;
		if (result.isEmpty()) {
			return List.of();
		}
		this.pendingGpuCleanup = new ArrayList<>();
		return result;
	}

	public long getCompletedTasks() {
		return completedTasks.get();
	}

	public int getPendingTasks() {
		return pendingTasks.get();
	}

	/**
	 * shutdownNow interrupts running workers and drops queued tasks, and the flag makes any task
	 * that still starts return at once.
	 */
	public void shutdown() {
		shutdown = true;
		genPool.shutdownNow();
	}

	/**
	 * Daemon threads keep the pool from holding the JVM open, and they run one step below normal
	 * priority.
	 */
	private static final class LodGenThreadFactory implements ThreadFactory {
		private final AtomicInteger counter = new AtomicInteger();

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "PauCBH-LOD-Gen-" + counter.getAndIncrement());
			t.setDaemon(true);
			t.setPriority(Thread.NORM_PRIORITY - 1);
			return t;
		}
	}
}
