/*
 * Turns a section's per-cell climate floats into heights and packed colors by running a GLSL
 * compute shader on the render thread. init() checks for compute and storage-buffer support,
 * compiles and links the shader once, looks up its two uniforms and sizes three shader storage
 * buffers for LOD0. generateSection() uploads climate into binding 0, dispatches, then maps
 * bindings 1 and 2 back into the section's own arrays. The buffer handles, their capacity and the
 * available flag are shared state: generateSection does nothing until init has succeeded, and
 * destroy resets everything so init can run again.
 */
package dorlanex.paucbh.engine.compute;

import dorlanex.paucbh.PauCBHMod;
import dorlanex.paucbh.engine.lod.LodLevel;
import dorlanex.paucbh.engine.lod.LodSection;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;

import static org.lwjgl.opengl.GL11C.GL_FALSE;
import static org.lwjgl.opengl.GL15C.GL_DYNAMIC_DRAW;
import static org.lwjgl.opengl.GL15C.GL_DYNAMIC_READ;
import static org.lwjgl.opengl.GL15C.glBindBuffer;
import static org.lwjgl.opengl.GL15C.glBufferData;
import static org.lwjgl.opengl.GL15C.glBufferSubData;
import static org.lwjgl.opengl.GL15C.glDeleteBuffers;
import static org.lwjgl.opengl.GL15C.glGenBuffers;
import static org.lwjgl.opengl.GL15C.glUnmapBuffer;
import static org.lwjgl.opengl.GL20C.GL_COMPILE_STATUS;
import static org.lwjgl.opengl.GL20C.GL_LINK_STATUS;
import static org.lwjgl.opengl.GL20C.glAttachShader;
import static org.lwjgl.opengl.GL20C.glCompileShader;
import static org.lwjgl.opengl.GL20C.glCreateProgram;
import static org.lwjgl.opengl.GL20C.glCreateShader;
import static org.lwjgl.opengl.GL20C.glDeleteProgram;
import static org.lwjgl.opengl.GL20C.glDeleteShader;
import static org.lwjgl.opengl.GL20C.glGetProgramInfoLog;
import static org.lwjgl.opengl.GL20C.glGetProgrami;
import static org.lwjgl.opengl.GL20C.glGetShaderInfoLog;
import static org.lwjgl.opengl.GL20C.glGetShaderi;
import static org.lwjgl.opengl.GL20C.glGetUniformLocation;
import static org.lwjgl.opengl.GL20C.glLinkProgram;
import static org.lwjgl.opengl.GL20C.glShaderSource;
import static org.lwjgl.opengl.GL20C.glUniform1i;
import static org.lwjgl.opengl.GL20C.glUseProgram;
import static org.lwjgl.opengl.GL30C.GL_MAP_READ_BIT;
import static org.lwjgl.opengl.GL30C.glBindBufferBase;
import static org.lwjgl.opengl.GL30C.glMapBufferRange;
import static org.lwjgl.opengl.GL42C.GL_BUFFER_UPDATE_BARRIER_BIT;
import static org.lwjgl.opengl.GL42C.glMemoryBarrier;
import static org.lwjgl.opengl.GL43C.GL_COMPUTE_SHADER;
import static org.lwjgl.opengl.GL43C.GL_SHADER_STORAGE_BUFFER;
import static org.lwjgl.opengl.GL43C.glDispatchCompute;

/**
 * Dispatches the LOD compute shader to generate heightmaps on the GPU.
 *
 * <p>All methods must be called from the GL render thread.
 * SSBOs are allocated up front and only reallocated when a
 * larger section needs more room.</p>
 */
public final class LodGpuNoiseGenerator {
	/**
	 * Program name, 0 when none exists: before init, after a link failure and after destroy.
	 */
	private int computeProgram;
	/**
	 * Also serves as the flag for all three buffers, which are created together: 0 means none
	 * exist, which allocateSsbos and destroy both check.
	 */
	private int climateSsbo;
	private int heightSsbo;
	private int colorSsbo;
	/**
	 * Cells per side that the buffers currently hold, not the total; generateSection squares it
	 * before comparing.
	 */
	private int maxCellCount;

	/**
	 * Result of the last init; every public entry point other than init and destroy depends on it.
	 */
	private boolean available;
	/**
	 * Set on the first init call whether or not it succeeds, so a failed init is not retried until
	 * destroy clears it.
	 */
	private boolean initialized;
	/**
	 * Status text for callers: "ok" on success, a fixed reason for missing support or source, or
	 * the flattened GL info log on a compile or link failure.
	 */
	private String availabilityReason = "not_initialized";

	/**
	 * Uniform locations looked up in init; a location of -1 makes the matching glUniform1i call a
	 * silent no-op in GL.
	 */
	private int uCellCount;
	private int uSeaLevel;

	/** Must be called from the GL render thread. */
	public boolean init() {
		if (initialized) {
			return available;
		}
		// Set before any check so that every failing branch below also counts as initialized.
		initialized = true;

		GLCapabilities caps = GL.getCapabilities();
		// Both features are needed: compute shaders for the dispatch and shader storage buffers
		// for the three bindings.
		if (!caps.GL_ARB_compute_shader || !caps.GL_ARB_shader_storage_buffer_object) {
			availabilityReason = "OpenGL 4.3 / ARB_compute_shader unavailable";
			available = false;
			return false;
		}

		String source = loadShaderSource("/assets/paucbh/shaders/lod_heightgen.comp");
		// loadShaderSource has already logged why the source is missing, either an absent resource
		// or a read error.
		if (source == null) {
			availabilityReason = "compute_shader_missing";
			available = false;
			return false;
		}
		int shader = glCreateShader(GL_COMPUTE_SHADER);
		glShaderSource(shader, source);
		glCompileShader(shader);
		// On a compile failure the shader is deleted and no program is created, so computeProgram
		// stays 0.
		if (glGetShaderi(shader, GL_COMPILE_STATUS) == GL_FALSE) {
			String log = glGetShaderInfoLog(shader);
			availabilityReason = sanitize(log);
			glDeleteShader(shader);
			available = false;
			return false;
		}

		computeProgram = glCreateProgram();
		glAttachShader(computeProgram, shader);
		glLinkProgram(computeProgram);
		// Deleting right after linking is allowed because GL keeps a shader object alive while it
		// is attached to a program.
		glDeleteShader(shader);

		if (glGetProgrami(computeProgram, GL_LINK_STATUS) == GL_FALSE) {
			String log = glGetProgramInfoLog(computeProgram);
			availabilityReason = sanitize(log);
			glDeleteProgram(computeProgram);
			computeProgram = 0;
			available = false;
			return false;
		}

		uCellCount = glGetUniformLocation(computeProgram, "u_cellCount");
		uSeaLevel = glGetUniformLocation(computeProgram, "u_seaLevel");

		// The buffers start out sized for LOD0; generateSection grows them when a level needs more
		// cells.
		allocateSsbos(LodLevel.LOD0.cellsPerSection);

		available = true;
		availabilityReason = "ok";
		return true;
	}

	/**
	 * Generate a section on the GPU.
	 * Upload climate data → dispatch → read back results.
	 * Call from the GL render thread.
	 */
	public boolean generateSection(LodSection section) {
		// Every early return leaves the section untouched and not marked generated.
		if (!available) {
			return false;
		}

		// Check if climate data is ready
		if (!section.isClimateReady()) {
			return false;
		}

		// The upload sends climateData.length * 4 bytes, which must not exceed the climate
		// buffer's totalCells * 6 floats.
		float[] climateData = section.getClimateData();
		if (climateData == null) {
			return false;
		}

		LodLevel level = section.getLevel();
		int cellCount = level.cellsPerSection;
		// For example, a cellCount of 64 gives 4096 cells: 98304 climate bytes, and 16384 bytes
		// each for heights and colors.
		int totalCells = cellCount * cellCount;

		// Re-allocate if needed
		if (totalCells > maxCellCount * maxCellCount) {
			allocateSsbos(cellCount);
		}

		// Upload climate data
		glBindBuffer(GL_SHADER_STORAGE_BUFFER, climateSsbo);
		// LWJGL needs off-heap memory, and native order matches the byte order the GPU reads; the
		// float view writes through to buf, whose own position stays 0, so all of buf is sent.
		ByteBuffer buf = ByteBuffer.allocateDirect(climateData.length * 4).order(ByteOrder.nativeOrder());
		FloatBuffer fb = buf.asFloatBuffer();
		fb.put(climateData);
		fb.flip();
		glBufferSubData(GL_SHADER_STORAGE_BUFFER, 0, buf);
		glBindBuffer(GL_SHADER_STORAGE_BUFFER, 0);

		// Dispatch
		glUseProgram(computeProgram);
		glUniform1i(uCellCount, cellCount);
		// The sea level uniform is fixed at 63 for every section.
		glUniform1i(uSeaLevel, 63);
		// Binding points 0, 1 and 2 have to match the storage-block bindings declared in the
		// shader.
		glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 0, climateSsbo);
		glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 1, heightSsbo);
		glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 2, colorSsbo);

		// Ceiling division by 16 on each axis: a cellCount of 40 gives 55 / 16 = 3 groups,
		// covering 48 columns; the max keeps one group when cellCount is 0.
		int groups = Math.max(1, (cellCount + 15) / 16);
		glDispatchCompute(groups, groups, 1);
		// The results are read by mapping the buffers, which the buffer-update barrier covers.
		glMemoryBarrier(GL_BUFFER_UPDATE_BARRIER_BIT);

		// Read back results
		readBackResults(section, totalCells);
		// The program stays bound until readback is finished and is unbound only afterwards.
		glUseProgram(0);

		section.setGenerated(true);
		section.setMeshDirty(true);
		return true;
	}

	/**
	 * Copies the two result buffers into the section's arrays, which must each hold at least
	 * totalCells entries.
	 */
	private void readBackResults(LodSection section, int totalCells) {
		short[] heights = section.getHeights();
		int[] colors = section.getColors();

		// Read back heights
		glBindBuffer(GL_SHADER_STORAGE_BUFFER, heightSsbo);
		// Mapping for reading without the unsynchronized flag makes the driver wait for the
		// dispatch to finish, so this call can stall the render thread.
		ByteBuffer heightMap = glMapBufferRange(GL_SHADER_STORAGE_BUFFER, 0, totalCells * 4L, GL_MAP_READ_BIT);
		// If the mapping fails, the arrays keep their previous contents.
		if (heightMap != null) {
			IntBuffer intBuf = heightMap.order(ByteOrder.nativeOrder()).asIntBuffer();
			for (int i = 0; i < totalCells; i++) {
				// The shader writes 32-bit ints and the cast keeps only the low 16 bits, so 40000
				// would become -25536.
				heights[i] = (short) intBuf.get(i);
			}
			glUnmapBuffer(GL_SHADER_STORAGE_BUFFER);
		}

		// Read back colors
		glBindBuffer(GL_SHADER_STORAGE_BUFFER, colorSsbo);
		ByteBuffer colorMap = glMapBufferRange(GL_SHADER_STORAGE_BUFFER, 0, totalCells * 4L, GL_MAP_READ_BIT);
		if (colorMap != null) {
			IntBuffer intBuf = colorMap.order(ByteOrder.nativeOrder()).asIntBuffer();
			// Colors are copied unchanged as packed ints.
			intBuf.get(colors, 0, totalCells);
			glUnmapBuffer(GL_SHADER_STORAGE_BUFFER);
		}

		glBindBuffer(GL_SHADER_STORAGE_BUFFER, 0);
	}

	/**
	 * Takes cells per side; glBufferData replaces each buffer's storage and discards its contents,
	 * while the handles are generated only once.
	 */
	private void allocateSsbos(int cellCount) {
		int totalCells = cellCount * cellCount;

		if (climateSsbo == 0) {
			climateSsbo = glGenBuffers();
			heightSsbo = glGenBuffers();
			colorSsbo = glGenBuffers();
		}

		// Climate: 6 floats per cell
		long climateBytes = (long) totalCells * 6 * 4;
		glBindBuffer(GL_SHADER_STORAGE_BUFFER, climateSsbo);
		glBufferData(GL_SHADER_STORAGE_BUFFER, climateBytes, GL_DYNAMIC_DRAW);

		// Heights: 1 int per cell
		long cellBytes = (long) totalCells * 4;
		glBindBuffer(GL_SHADER_STORAGE_BUFFER, heightSsbo);
		glBufferData(GL_SHADER_STORAGE_BUFFER, cellBytes, GL_DYNAMIC_READ);

		// Colors: 1 int per cell
		glBindBuffer(GL_SHADER_STORAGE_BUFFER, colorSsbo);
		glBufferData(GL_SHADER_STORAGE_BUFFER, cellBytes, GL_DYNAMIC_READ);

		glBindBuffer(GL_SHADER_STORAGE_BUFFER, 0);
		// The capacity is recorded only after all three buffers have been resized.
		maxCellCount = cellCount;
	}

	public boolean isAvailable() {
		return available;
	}

	public String getAvailabilityReason() {
		return availabilityReason;
	}

	/** Must be called from the GL render thread. */
	public void destroy() {
		// Handles are positive when they exist, so both checks also skip objects that were already
		// released.
		if (computeProgram > 0) {
			glDeleteProgram(computeProgram);
			computeProgram = 0;
		}
		if (climateSsbo > 0) {
			glDeleteBuffers(climateSsbo);
			glDeleteBuffers(heightSsbo);
			glDeleteBuffers(colorSsbo);
			climateSsbo = 0;
			heightSsbo = 0;
			colorSsbo = 0;
		}
		// Clearing initialized lets a later init compile and allocate everything again.
		available = false;
		initialized = false;
		availabilityReason = "destroyed";
	}

	/**
	 * Reads a classpath resource as UTF-8; returns null and logs an error when the resource is
	 * absent or the read fails.
	 */
	private static String loadShaderSource(String resourcePath) {
		try (InputStream in = LodGpuNoiseGenerator.class.getResourceAsStream(resourcePath)) {
			if (in == null) {
				PauCBHMod.LOGGER.error("[PauCBH] Compute shader not found: {}", resourcePath);
				return null;
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			PauCBHMod.LOGGER.error("[PauCBH] Failed to read compute shader: {}", resourcePath, e);
			return null;
		}
	}

	/**
	 * Flattens a multi-line GL info log into one line; null or blank input becomes "unknown".
	 */
	private static String sanitize(String value) {
		if (value == null) {
			return "unknown";
		}
		String compact = value.replace('\n', ' ').replace('\r', ' ').trim();
		return compact.isEmpty() ? "unknown" : compact;
	}
}
