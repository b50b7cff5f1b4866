// Stand-in for the Minecraft 1.20.1 / Forge 47 launcher, written for PauCBH; not Minecraft's or Forge's code.
package standin;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Plays the host's part: opens the window, loads the mod, opens a world (single-player, or joined
 * as multiplayer with --multiplayer), runs the game loop at 20 ticks a second while the player
 * walks forward, then leaves the world and exits.
 * Options: --gameDir run, --mod dorlanex.paucbh.PauCBHMod, --seed 20260801, --ticks 200, --multiplayer
 */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--multiplayer")) {
                options.put("multiplayer", "true");
            } else if (args[i].startsWith("--") && i + 1 < args.length) {
                options.put(args[i].substring(2), args[++i]);
            } else {
                throw new IllegalArgumentException("Unknown argument " + args[i]);
            }
        }
        int ticks = Integer.parseInt(options.getOrDefault("ticks", "200"));

        Host host = Host.start(Path.of(options.getOrDefault("gameDir", "run")));
        host.loadMod(options.getOrDefault("mod", "dorlanex.paucbh.PauCBHMod"));
        host.openWorld(Long.parseLong(options.getOrDefault("seed", "20260801")), options.containsKey("multiplayer"));
        host.populate();

        long next = System.nanoTime();
        for (int tick = 1; tick <= ticks; tick++) {
            host.walk(host.minecraft().f_91074_.m_146908_(), 0.3);
            host.tick();
            if (tick % 20 == 0) {
                System.out.println("[HUD] tick " + tick + ", fps " + host.minecraft().m_260875_());
                for (GuiGraphics.Text text : host.lastGui().texts) {
                    System.out.println("[HUD]   " + text.text());
                }
            }
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            }
        }
        host.shutdown();
        System.exit(0);
    }
}
