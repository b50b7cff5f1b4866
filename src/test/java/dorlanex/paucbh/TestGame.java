package dorlanex.paucbh;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.AbstractTexture;

import org.lwjgl.opengl.GL11C;

import standin.Host;

/**
 * The test JVM's one stand-in host, started in target/test-game with the mod loaded through its
 * @Mod class, as Forge loads it. Tests run on the thread that started it, the render thread.
 */
final class TestGame {
    static final Path DIR = Path.of("target", "test-game");
    static final long SEED = 20260801L;
    private static Host host;

    private TestGame() {
    }

    static synchronized Host host() {
        if (host == null) {
            deleteTree(DIR);
            host = Host.start(DIR);
            try {
                host.loadMod(PauCBHMod.class.getName());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return host;
    }

    static Path bridge() {
        return DIR.resolve("paucbh").resolve("bridge");
    }

    /**
     * Opens a populated world in the given mode. Adaptive quality, the HUD and RAM transport are
     * off unless a test turns them on, so one test's changes do not drift into another's.
     */
    static Host world(PauCBHClientSettings.RenderMode mode, boolean multiplayer) {
        Host game = host();
        PauCBHClientSettings settings = PauCBHClientSettings.get();
        settings.setRenderMode(mode);
        settings.setAdaptiveQualityEnabled(false);
        settings.setDebugHudEnabled(false);
        settings.setUseRamTransport(false);
        settings.setOverlayEnabled(true);
        settings.setFogDisabled(true);
        game.openWorld(SEED, multiplayer);
        game.populate();
        return game;
    }

    /** The GL texture a blit draws: its name, width and height. */
    static int[] texture(Host game, GuiGraphics.Blit blit) {
        AbstractTexture texture = game.minecraft().m_91097_().getTexture(blit.texture());
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, texture.m_117963_());
        int[] found = {texture.m_117963_(), GL11C.glGetTexLevelParameteri(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_TEXTURE_WIDTH),
                GL11C.glGetTexLevelParameteri(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_TEXTURE_HEIGHT)};
        GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, 0);
        return found;
    }

    static JsonObject json(Path file) {
        return JsonParser.parseString(read(file)).getAsJsonObject();
    }

    static String read(Path file) {
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void write(Path file, byte[] content) {
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void deleteTree(Path root) {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
