/*
 * Connects the client side of the mod to Forge. register adds two listeners to the mod bus, and
 * the client-setup listener defers its work through enqueueWork. That work loads settings, logs a
 * startup summary and registers the config screen factory. It then registers one new handler
 * instance per class on the global Forge bus. Last, it builds the LOD engine, in which a single
 * LodStorage is shared by the renderer and the controller's generation scheduler.
 */
package dorlanex.paucbh.client;

import dorlanex.paucbh.EntityTracker;
import dorlanex.paucbh.FogDisabler;
import dorlanex.paucbh.PauCBHAdaptiveQualityController;
import dorlanex.paucbh.PauCBHBridgeStatePoller;
import dorlanex.paucbh.PauCBHClientSettings;
import dorlanex.paucbh.PauCBHDebugHud;
import dorlanex.paucbh.PauCBHFogToggleHandler;
import dorlanex.paucbh.PauCBHKeybinds;
import dorlanex.paucbh.PauCBHMod;
import dorlanex.paucbh.PauCBHOverlayRenderer;
import dorlanex.paucbh.PauCBHPerfEvents;
import dorlanex.paucbh.PauCBHRuntimeInfo;
import dorlanex.paucbh.PauCBHSettingsExporter;
import dorlanex.paucbh.PauCBHVideoSettingsHook;
import dorlanex.paucbh.PauCBHVideoSettingsScreen;
import dorlanex.paucbh.PlayerPositionExporter;
import dorlanex.paucbh.StructureTracker;
import dorlanex.paucbh.WorldSeedExporter;
import dorlanex.paucbh.engine.LodEngineController;
import dorlanex.paucbh.engine.gen.ChunkPreloader;
import dorlanex.paucbh.engine.lod.LodStorage;
import dorlanex.paucbh.engine.render.LodRenderer;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public final class PauCBHClientLifecycle {

    private PauCBHClientLifecycle() {
        // Utility holder — non-instantiable
    }

    /**
     * Both listeners go on the mod-specific bus passed in; game-event handlers are only added
     * later, inside the deferred setup work.
     */
    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(PauCBHClientLifecycle::onClientSetup);
        modEventBus.addListener(PauCBHKeybinds::onRegisterKeyMappings);
    }

    private static void onClientSetup(FMLClientSetupEvent event) {
        // The lambda runs as enqueued work after the setup event is dispatched, not inline in the
        // listener, so the registrations below happen there.
        event.enqueueWork(() -> {
            // Settings are loaded before any handler is registered, so handlers such as
            // LodEngineController that call PauCBHClientSettings.get() see loaded values.
            PauCBHClientSettings.load(Minecraft.m_91087_());
            PauCBHRuntimeInfo.logClientStartupSummary();
            // Lets the mod list's config button open PauCBHVideoSettingsScreen, whose constructor
            // receives the Minecraft instance and the parent screen.
            ModLoadingContext.get().registerExtensionPoint(
                    ConfigScreenHandler.ConfigScreenFactory.class,
                    () -> new ConfigScreenHandler.ConfigScreenFactory(PauCBHVideoSettingsScreen::new)
            );
            // Each handler is a fresh instance registered on the global bus so its @SubscribeEvent
            // instance methods receive game events.
            MinecraftForge.EVENT_BUS.register(new WorldSeedExporter());
            MinecraftForge.EVENT_BUS.register(new PlayerPositionExporter());
            MinecraftForge.EVENT_BUS.register(new EntityTracker());
            MinecraftForge.EVENT_BUS.register(new StructureTracker());
            MinecraftForge.EVENT_BUS.register(new FogDisabler());
            MinecraftForge.EVENT_BUS.register(new PauCBHOverlayRenderer());
            MinecraftForge.EVENT_BUS.register(new PauCBHPerfEvents());
            MinecraftForge.EVENT_BUS.register(new PauCBHDebugHud());
            MinecraftForge.EVENT_BUS.register(new PauCBHAdaptiveQualityController());
            MinecraftForge.EVENT_BUS.register(new PauCBHSettingsExporter());
            MinecraftForge.EVENT_BUS.register(new PauCBHBridgeStatePoller());
            MinecraftForge.EVENT_BUS.register(new PauCBHVideoSettingsHook());
            MinecraftForge.EVENT_BUS.register(new PauCBHFogToggleHandler());

            // === PauCBH LOD Terrain Engine ===
            // Shared storage and renderer, driven by LodEngineController, plus the chunk preloader
            LodStorage lodStorage = new LodStorage(8192);
            // The same storage object is later given to each LodGenScheduler the controller
            // creates, so generated sections land where this renderer reads them.
            LodRenderer lodRenderer = new LodRenderer(lodStorage);
            ChunkPreloader chunkPreloader = new ChunkPreloader();
            // The controller only holds references to the renderer and preloader, so each of the
            // three objects still needs its own bus registration below.
            LodEngineController lodController = new LodEngineController(lodStorage, lodRenderer, chunkPreloader);
            MinecraftForge.EVENT_BUS.register(lodRenderer);
            MinecraftForge.EVENT_BUS.register(lodController);
            MinecraftForge.EVENT_BUS.register(chunkPreloader);

            PauCBHMod.LOGGER.info("[PauCBH] Client initialized (bridge + local LOD terrain engine + chunk preloader)");
        });
    }
}
