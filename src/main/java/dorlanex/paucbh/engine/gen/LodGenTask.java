/*
 * Immutable queue entry naming one section coordinate and LOD level together with its priority.
 * compareTo orders entries by ascending priority, so LodGenScheduler's PriorityQueue polls the
 * lowest value first.
 */
package dorlanex.paucbh.engine.gen;

import dorlanex.paucbh.engine.lod.LodLevel;

public final class LodGenTask implements Comparable<LodGenTask> {
	private final int sectionX;
	private final int sectionZ;
	private final LodLevel level;
	private final double priority;

	public LodGenTask(int sectionX, int sectionZ, LodLevel level, double priority) {
		this.sectionX = sectionX;
		this.sectionZ = sectionZ;
		this.level = level;
		this.priority = priority;
	}

	public int getSectionX() {
		return sectionX;
	}

	public int getSectionZ() {
		return sectionZ;
	}

	public LodLevel getLevel() {
		return level;
	}

	public double getPriority() {
		return priority;
	}

	@Override
	public int compareTo(LodGenTask other) {
		// Double.compare gives a total order even for NaN; tasks with equal priority come out of
		// the queue in no defined order.
		return Double.compare(this.priority, other.priority);
	}
}
