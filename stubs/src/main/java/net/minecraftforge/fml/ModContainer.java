// Stand-in for Forge 47, written for PauCBH from the mod's calls; not Forge's code.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.forgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/** One loaded mod: its info, its own mod bus, its extension points and the work it enqueued. */
public class ModContainer {
    private record Info(String getModId, ArtifactVersion getVersion) implements IModInfo {
    }

    private final IModInfo info;
    private final IEventBus eventBus = new EventBus();
    private final Map<Class<?>, Supplier<?>> extensionPoints = new HashMap<>();
    private final List<Runnable> enqueuedWork = new ArrayList<>();

    public ModContainer(String modId, String version) {
        this.info = new Info(modId, new DefaultArtifactVersion(version));
    }

    public IModInfo getModInfo() {
        return info;
    }

    public String getModId() {
        return info.getModId();
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        extensionPoints.put(point, extension);
    }

    public <T> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(extensionPoints.get(point)).map(supplier -> point.cast(supplier.get()));
    }

    public void enqueueWork(Runnable work) {
        enqueuedWork.add(work);
    }

    /** Runs and forgets the work enqueued during setup. */
    public void runEnqueuedWork() {
        List<Runnable> work = new ArrayList<>(enqueuedWork);
        enqueuedWork.clear();
        work.forEach(Runnable::run);
    }
}
