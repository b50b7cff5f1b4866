/*
 * Builds one GLSL program from two classpath shader sources, then feeds it projection, model-view,
 * camera-offset and fog uniforms. init must succeed first: it checks for an OpenGL 2.0 context,
 * loads and pre-checks both sources, compiles them, binds attribute slots, links and caches
 * uniform locations. bind and every setter do nothing while valid is false, so a failed init
 * issues no further GL calls through them, and getFailureReason holds a one-line reason. destroy
 * frees the program and leaves the object invalid.
 */
package dorlanex.paucbh.engine.render;

import dorlanex.paucbh.PauCBHMod;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryStack;

/**
 * Compiles and links the LOD shader program and sets its uniforms.
 */
public final class LodShaderProgram {
    private int programId;
    private int uProjMat;
    private int uModelViewMat;
    private int uCameraOffset;
    private int uFogColor;
    private int uFogStart;
    private int uFogEnd;
    private boolean valid;
    /**
     * Holds "not_initialized" until init runs, then the last outcome: "ok", "destroyed", or a
     * one-line precheck, compile or link message.
     */
    private String failureReason = "not_initialized";

    public boolean init() {
        GLCapabilities caps = GL.getCapabilities();
        // Checked first so no GL 2.0 entry point is reached on a context that lacks it.
        if (caps == null || !caps.OpenGL20) {
            failureReason = "OpenGL 2.0 context unavailable";
            return false;
        }

        String vertSrc = loadShaderSource("/assets/paucbh/shaders/lod.vsh");
        String fragSrc = loadShaderSource("/assets/paucbh/shaders/lod.fsh");
        if (vertSrc == null || fragSrc == null) {
            failureReason = "shader_source_missing";
            return false;
        }
        // Runs before any GL object exists, so a rejected source leaves nothing to delete;
        // validateShaderContract sets failureReason itself.
        if (!validateShaderContract(vertSrc, "lod.vsh") || !validateShaderContract(fragSrc, "lod.fsh")) {
            return false;
        }

        int vertId = compileShader(GL20C.GL_VERTEX_SHADER, vertSrc, "lod.vsh");
        int fragId = compileShader(GL20C.GL_FRAGMENT_SHADER, fragSrc, "lod.fsh");
        // Both shaders are compiled even if the first fails, so whichever one succeeded is deleted
        // here; compileShader has already deleted the failed one.
        if (vertId == 0 || fragId == 0) {
            if (vertId != 0) {
                GL20C.glDeleteShader(vertId);
            }
            if (fragId != 0) {
                GL20C.glDeleteShader(fragId);
            }
            return false;
        }

        programId = GL20C.glCreateProgram();
        GL20C.glAttachShader(programId, vertId);
        GL20C.glAttachShader(programId, fragId);

        // These bindings only take effect at the next link, so they must precede glLinkProgram;
        // vertex data must be supplied at slot 0 for Position and slot 1 for Color.
        GL20C.glBindAttribLocation(programId, 0, "Position");
        GL20C.glBindAttribLocation(programId, 1, "Color");

        GL20C.glLinkProgram(programId);

        // After linking this only flags the attached shaders for deletion; the linked program
        // keeps working and they are freed along with it.
        GL20C.glDeleteShader(vertId);
        GL20C.glDeleteShader(fragId);

        if (GL20C.glGetProgrami(programId, GL20C.GL_LINK_STATUS) == GL11.GL_FALSE) {
            String log = GL20C.glGetProgramInfoLog(programId);
            failureReason = sanitize(log);
            GL20C.glDeleteProgram(programId);
            programId = 0;
            return false;
        }

        // A uniform the linker dropped or the source never declared yields -1, which glUniform
        // calls ignore, so one missing uniform does not stop drawing.
        uProjMat = GL20C.glGetUniformLocation(programId, "ProjMat");
        uModelViewMat = GL20C.glGetUniformLocation(programId, "ModelViewMat");
        uCameraOffset = GL20C.glGetUniformLocation(programId, "CameraOffset");
        uFogColor = GL20C.glGetUniformLocation(programId, "FogColor");
        uFogStart = GL20C.glGetUniformLocation(programId, "FogStart");
        uFogEnd = GL20C.glGetUniformLocation(programId, "FogEnd");

        // valid becomes true only here, after every step above has succeeded.
        valid = true;
        failureReason = "ok";
        return true;
    }

    public void bind() {
        if (valid) {
            GL20C.glUseProgram(programId);
        }
    }

    /**
     * Not guarded by valid, so it clears whatever program is current even if this one never
     * linked.
     */
    public void unbind() {
        GL20C.glUseProgram(0);
    }

    public void setProjectionMatrix(Matrix4f matrix) {
        if (!valid) {
            return;
        }
        // The 16 floats come from LWJGL's thread-local stack and are released when the block ends,
        // after the upload has read them.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer buf = stack.mallocFloat(16);
            // JOML writes column-major order, matching the false transpose flag.
            matrix.get(buf);
            GL20C.glUniformMatrix4fv(uProjMat, false, buf);
        }
    }

    public void setModelViewMatrix(Matrix4f matrix) {
        if (!valid) {
            return;
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer buf = stack.mallocFloat(16);
            matrix.get(buf);
            GL20C.glUniformMatrix4fv(uModelViewMat, false, buf);
        }
    }

    public void setCameraOffset(double x, double y, double z) {
        if (valid) {
            // The camera offset is narrowed to float only at this point.
            GL20C.glUniform3f(uCameraOffset, (float) x, (float) y, (float) z);
        }
    }

    public void setFog(Vector4f fogColor, float fogStart, float fogEnd) {
        if (valid) {
            GL20C.glUniform4f(uFogColor, fogColor.x(), fogColor.y(), fogColor.z(), fogColor.w());
            GL20C.glUniform1f(uFogStart, fogStart);
            GL20C.glUniform1f(uFogEnd, fogEnd);
        }
    }

    public boolean isValid() {
        return valid;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void destroy() {
        // Skips a program never created or already deleted, so calling destroy twice is harmless.
        if (programId > 0) {
            GL20C.glDeleteProgram(programId);
            programId = 0;
        }
        valid = false;
        failureReason = "destroyed";
    }

    private boolean validateShaderContract(String source, String shaderName) {
        // Rejects only explicit attribute locations combined with a GLSL 150 header; either one
        // alone passes. The test is textual, so a matching string inside a comment also counts.
        if (source.contains("layout(location") && source.contains("#version 150")) {
            failureReason = shaderName + ": layout(location) requires GLSL 330+ or explicit attrib extension";
            return false;
        }
        return true;
    }

    private int compileShader(int type, String source, String shaderName) {
        int shaderId = GL20C.glCreateShader(type);
        GL20C.glShaderSource(shaderId, source);
        GL20C.glCompileShader(shaderId);

        if (GL20C.glGetShaderi(shaderId, GL20C.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            String log = GL20C.glGetShaderInfoLog(shaderId);
            failureReason = shaderName + ": " + sanitize(log);
            GL20C.glDeleteShader(shaderId);
            return 0;
        }
        return shaderId;
    }

    private static String loadShaderSource(String resourcePath) {
        try (InputStream in = LodShaderProgram.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                PauCBHMod.LOGGER.error("[PauCBH] Shader resource not found: {}", resourcePath);
                return null;
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            PauCBHMod.LOGGER.error("[PauCBH] Failed to read shader: {}", resourcePath, e);
            return null;
        }
    }

    private static String sanitize(String value) {
        if (value == null) {
            return "unknown";
        }
        // Folds a multi-line driver log into one line; null, empty or all-whitespace logs become
        // "unknown".
        String compact = value.replace('\n', ' ').replace('\r', ' ').trim();
        return compact.isEmpty() ? "unknown" : compact;
    }
}
