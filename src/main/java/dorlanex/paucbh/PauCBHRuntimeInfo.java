/*
 * Detects, once per class load, which companion mods are loaded and whether OptiFine classes are
 * reachable. It grades the result into a certification status with a list of issue codes, and
 * renders that one cached snapshot as a log line, a JSON tree and two HUD strings. Every public
 * method goes through snapshot(), and the first call runs detect(), which reads the mod list and
 * this class's own jar manifest. Later changes to the mod list are not seen, since the snapshot is
 * never rebuilt.
 */
package dorlanex.paucbh;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import net.minecraftforge.fml.ModList;

public final class PauCBHRuntimeInfo {
  /**
   * Null until the first snapshot() call; volatile so that a thread seeing it non-null also sees
   * the fully built Snapshot.
   */
  private static volatile Snapshot cachedSnapshot;

  /**
   * Written into toJson() output only; stackSignature() does not include it.
   */
  public static final String STACK_PROTOCOL_VERSION = "paucbh-stack-2026.03";

  private PauCBHRuntimeInfo() {
  }

  /**
   * Double-checked locking: the unsynchronized fast path returns the cached value, and the second
   * null check under the class lock stops two racing first callers from both running detect().
   */
  public static Snapshot snapshot() {
    Snapshot current = cachedSnapshot;
    if (current != null) {
      return current;
    }
    synchronized (PauCBHRuntimeInfo.class) {
      if (cachedSnapshot == null) {
        cachedSnapshot = detect();
      }
      return cachedSnapshot;
    }
  }

  public static void logClientStartupSummary() {
    Snapshot snapshot = snapshot();
    // The taints field prints issueSummary(), which also lists missing modules, not only taint
    // codes.
    PauCBHMod.LOGGER.info(
        "[PauCBH] Runtime v{} build {} | stack={} | embeddium={} oculus={} dh={} | taints={}",
        snapshot.modVersion(),
        snapshot.buildTimestamp(),
        snapshot.certificationStatus(),
        snapshot.embeddium().version(),
        snapshot.oculus().version(),
        snapshot.distantHorizons().version(),
        snapshot.issueSummary());
  }

  public static JsonObject toJson() {
    Snapshot snapshot = snapshot();
    JsonObject root = new JsonObject();
    root.addProperty("mod_version", snapshot.modVersion());
    root.addProperty("build_timestamp", snapshot.buildTimestamp());
    root.addProperty("stack_protocol_version", STACK_PROTOCOL_VERSION);
    // Lowercased enum name, for example "degraded".
    root.addProperty("certification_status", snapshot.certificationStatus().name().toLowerCase());
    root.addProperty("issue_summary", snapshot.issueSummary());
    root.addProperty("stack_signature", snapshot.stackSignature());
    JsonArray issues = new JsonArray();
    for (String issue : snapshot.issues()) {
      issues.add(issue);
    }
    root.add("issues", issues);

    JsonObject modules = new JsonObject();
    addModule(modules, "embeddium", snapshot.embeddium());
    addModule(modules, "oculus", snapshot.oculus());
    addModule(modules, "distanthorizons", snapshot.distantHorizons());
    addModule(modules, "fps_animation", snapshot.fpsAnimation());
    modules.addProperty("optifine_present", snapshot.optifinePresent());
    root.add("modules", modules);
    return root;
  }

  /**
   * Example with no paucbh container and no manifest timestamp: "Runtime: vdev | Build: dev |
   * Stack: CERTIFIED".
   */
  public static String hudSummary() {
    Snapshot snapshot = snapshot();
    return "Runtime: v" + snapshot.modVersion()
        + " | Build: " + snapshot.buildTimestamp()
        + " | Stack: " + snapshot.certificationStatus().displayName();
  }

  public static String hudModulesSummary() {
    Snapshot snapshot = snapshot();
    // Modules that were not found show their version as "missing"; the OptiFine tag is appended
    // only when its class was found.
    return "E:" + snapshot.embeddium().version()
        + " | O:" + snapshot.oculus().version()
        + " | DH:" + snapshot.distantHorizons().version()
        + " | FPSAnim:" + snapshot.fpsAnimation().version()
        + (snapshot.optifinePresent() ? " | OptiFine" : "");
  }

  private static void addModule(JsonObject root, String key, ModuleState module) {
    JsonObject node = new JsonObject();
    node.addProperty("loaded", module.loaded());
    node.addProperty("version", module.version());
    root.add(key, node);
  }

  private static Snapshot detect() {
    ModuleState embeddium = module("embeddium");
    ModuleState oculus = module("oculus");
    ModuleState distantHorizons = module("distanthorizons");
    ModuleState fpsAnimation = module("fps_animation");
    boolean optifinePresent = isClassPresent("net.optifine.Config");

    List<String> issues = new ArrayList<>();
    // Starts CERTIFIED; the three missing-module checks lower it to DEGRADED, and the two taint
    // checks run last so TAINTED wins. Example: Embeddium absent and OptiFine present gives
    // TAINTED with issues [embeddium_missing, optifine_present].
    CertificationStatus status = CertificationStatus.CERTIFIED;

    if (!embeddium.loaded()) {
      status = CertificationStatus.DEGRADED;
      issues.add("embeddium_missing");
    }
    if (!oculus.loaded()) {
      status = CertificationStatus.DEGRADED;
      issues.add("oculus_missing");
    }
    if (!distantHorizons.loaded()) {
      status = CertificationStatus.DEGRADED;
      issues.add("distanthorizons_missing");
    }
    if (fpsAnimation.loaded()) {
      status = CertificationStatus.TAINTED;
      issues.add("fps_animation_loaded");
    }
    if (optifinePresent) {
      status = CertificationStatus.TAINTED;
      issues.add("optifine_present");
    }

    // The issues list is copied into an unmodifiable list so the cached Snapshot cannot be changed
    // through it.
    return new Snapshot(
        modVersion(),
        buildTimestamp(),
        status,
        List.copyOf(issues),
        embeddium,
        oculus,
        distantHorizons,
        fpsAnimation,
        optifinePresent);
  }

  /**
   * Version falls back to "missing" when no container exists for the id.
   */
  private static ModuleState module(String modId) {
    return new ModuleState(
        modId,
        ModList.get().isLoaded(modId),
        ModList.get().getModContainerById(modId)
            .map(container -> container.getModInfo().getVersion().toString())
            .orElse("missing"));
  }

  /**
   * Falls back to "dev" when no container is registered under "paucbh".
   */
  private static String modVersion() {
    return ModList.get().getModContainerById("paucbh")
        .map(container -> container.getModInfo().getVersion().toString())
        .orElse("dev");
  }

  private static String buildTimestamp() {
    Manifest manifest = ownManifest();
    if (manifest == null) {
      return "dev";
    }
    String timestamp = manifest.getMainAttributes().getValue("Implementation-Timestamp");
    // An absent or blank attribute also falls back to "dev".
    return timestamp == null || timestamp.isBlank() ? "dev" : timestamp;
  }

  /**
   * Returns null whenever the manifest cannot be read: no code source or location, a location that
   * is not a regular file such as a classes directory, or an I/O or URI error.
   * JarFile.getManifest() itself returns null for a jar without a manifest.
   */
  private static Manifest ownManifest() {
    try {
      CodeSource source = PauCBHRuntimeInfo.class.getProtectionDomain().getCodeSource();
      if (source == null || source.getLocation() == null) {
        return null;
      }
      Path location = Path.of(source.getLocation().toURI());
      if (!Files.isRegularFile(location)) {
        return null;
      }
      try (JarFile jar = new JarFile(location.toFile())) {
        return jar.getManifest();
      }
    } catch (IOException | URISyntaxException ignored) {
      return null;
    }
  }

  private static boolean isClassPresent(String className) {
    try {
      // initialize is false, so no static initializer of the probed class runs; catching Throwable
      // makes linkage errors count as absent too.
      Class.forName(className, false, PauCBHRuntimeInfo.class.getClassLoader());
      return true;
    } catch (Throwable ignored) {
      return false;
    }
  }

  public enum CertificationStatus {
    CERTIFIED,
    DEGRADED,
    TAINTED;

    /**
     * Returns the same text as name().
     */
    public String displayName() {
      return switch (this) {
        case CERTIFIED -> "CERTIFIED";
        case DEGRADED -> "DEGRADED";
        case TAINTED -> "TAINTED";
      };
    }
  }

  public record Snapshot(
      String modVersion,
      String buildTimestamp,
      CertificationStatus certificationStatus,
      List<String> issues,
      ModuleState embeddium,
      ModuleState oculus,
      ModuleState distantHorizons,
      ModuleState fpsAnimation,
      boolean optifinePresent) {
    /**
     * "none" when empty, else the codes joined by commas, e.g. "oculus_missing,optifine_present".
     */
    public String issueSummary() {
      return issues.isEmpty() ? "none" : String.join(",", issues);
    }

    /**
     * Example with nothing found:
     * "paucbh=dev|embeddium=missing|oculus=missing|distanthorizons=missing|fps_animation=missing|optifine=false".
     */
    public String stackSignature() {
      return "paucbh=" + modVersion
          + "|embeddium=" + embeddium.version()
          + "|oculus=" + oculus.version()
          + "|distanthorizons=" + distantHorizons.version()
          + "|fps_animation=" + fpsAnimation.version()
          + "|optifine=" + optifinePresent;
    }
  }

  public record ModuleState(String modId, boolean loaded, String version) {
  }
}
