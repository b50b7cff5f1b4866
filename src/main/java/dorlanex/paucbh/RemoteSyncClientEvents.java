/*
 * Clears the client's remote-sync timestamp on logout, so a new session starts with remote sync
 * inactive.
 */
package dorlanex.paucbh;

import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class RemoteSyncClientEvents {

    @SubscribeEvent
    public void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        RemoteSyncClientState.clearRemoteMode();
    }
}
