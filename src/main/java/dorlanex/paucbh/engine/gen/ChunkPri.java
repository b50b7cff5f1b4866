/*
 * Carries one candidate chunk coordinate and its sort priority.
 */
package dorlanex.paucbh.engine.gen;

record ChunkPri(int cx, int cz, double priority) {}
