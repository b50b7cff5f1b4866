package dorlanex.paucbh;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.client.Minecraft;

/**
 * Where the bridge files live, and how they are written: whole or not at all.
 */
public final class PauCBHPaths {

    private PauCBHPaths() {
    }

    /**
     * {@code <game directory>/paucbh/bridge}, created when missing, since the first settings save
     * writes into it before anything else does.
     */
    public static Path bridgeDir(Minecraft mc) throws IOException {
        return Files.createDirectories(mc.f_91069_.toPath().resolve("paucbh").resolve("bridge"));
    }

    public static void writeAtomic(Path target, String content) throws IOException {
        writeAtomic(target, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes "<name>.tmp" beside the target and moves it over the target in one step, so the
     * bridge never reads a half-written file. The temporary file is removed if anything fails.
     */
    public static void writeAtomic(Path target, byte[] payload) throws IOException {
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            Files.write(temp, payload);
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temp);
        }
    }
}
