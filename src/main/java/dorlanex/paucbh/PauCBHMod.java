package dorlanex.paucbh;

import dorlanex.paucbh.client.PauCBHClientLifecycle;
import dorlanex.paucbh.network.PauCBHNetwork;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class Forge constructs. The network channel and the server sync run on every side; the
 * client lifecycle and the remote sync events only on the client.
 */
@Mod("paucbh")
public class PauCBHMod {
    public static final Logger LOGGER = LoggerFactory.getLogger("PauCBH");

    public PauCBHMod() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        PauCBHNetwork.register();
        // The integrated and the dedicated server both send the sync packets.
        MinecraftForge.EVENT_BUS.register(new ServerSyncManager());
        if (FMLEnvironment.dist.isClient()) {
            PauCBHClientLifecycle.register(modEventBus);
            MinecraftForge.EVENT_BUS.register(new RemoteSyncClientEvents());
        }
    }
}
