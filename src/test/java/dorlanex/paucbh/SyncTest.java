/*
 * Checks the server's sync packets and the bridge files the client writes from them. In single
 * player the server side sends entity and structure data; the populated world gives 3 entities and
 * 2 structures, and one spawned zombie makes 4. A dimension change rewrites seed.json. In
 * multiplayer the client writes the same files from packets and records counts in
 * PauCBHPerformanceMonitor. A corrupt entities packet is dropped and later packets still go
 * through, and closing the world ends remote sync.
 */
package dorlanex.paucbh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import dorlanex.paucbh.network.PauCBHNetwork;

import io.netty.buffer.Unpooled;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;

import org.junit.jupiter.api.Test;

import standin.Host;

/** The server's sync packets and what the client makes of them. */
class SyncTest {

    @Test
    void serverSendsSeedEntitiesAndStructuresAndResendsOnChange() {
        Host game = TestGame.world(PauCBHClientSettings.RenderMode.ENGINE, false);
        // The wait of 22 ticks is long enough for the first entity and structure sync to reach the
        // bridge files.
        game.runTicks(22);
        JsonObject entities = TestGame.json(TestGame.bridge().resolve("entities.json"));
        assertEquals("server_sync", entities.get("source").getAsString());
        assertEquals(3, entities.get("count").getAsInt());
        JsonObject structures = TestGame.json(TestGame.bridge().resolve("structures.json"));
        assertEquals("server_sync", structures.get("source").getAsString());
        assertEquals(2, structures.get("count").getAsInt());

        game.spawn(new Monster(EntityType.ZOMBIE, game.serverPlayer().m_284548_()), 10.0, -10.0);
        game.runTicks(5);
        assertEquals(4, TestGame.json(TestGame.bridge().resolve("entities.json")).get("count").getAsInt());

        // After the move to the Nether, seed.json names the new dimension but keeps the world
        // seed.
        game.changeDimension(standin.Host.NETHER);
        game.runTicks(2);
        JsonObject seed = TestGame.json(TestGame.bridge().resolve("seed.json"));
        assertEquals("minecraft:the_nether", seed.get("dimension").getAsString());
        assertEquals(TestGame.SEED, seed.get("seed").getAsLong());
    }

    @Test
    void multiplayerClientWritesTheBridgeFilesFromPacketsUntilLogout() throws Exception {
        Host game = TestGame.world(PauCBHClientSettings.RenderMode.ENGINE, true);
        game.runTicks(22);

        JsonObject seed = TestGame.json(TestGame.bridge().resolve("seed.json"));
        assertEquals(TestGame.SEED, seed.get("seed").getAsLong());
        assertEquals("server_sync", seed.get("source").getAsString());
        JsonObject position = TestGame.json(TestGame.bridge().resolve("player_pos.json"));
        // The written z must match the server player's z to within one block.
        assertEquals(game.serverPlayer().m_20189_(), position.get("z").getAsDouble(), 1.0);
        assertEquals(3, PauCBHPerformanceMonitor.getLastEntityCount());
        assertEquals(2, PauCBHPerformanceMonitor.getLastStructureCount());
        assertTrue(RemoteSyncClientState.isRemoteSyncActive());

        // An entities packet (id 1) whose payload is no DEFLATE stream is logged and dropped.
        Path entities = TestGame.bridge().resolve("entities.json");
        String before = Files.readString(entities);
        byte[] corrupt = {1, 2, 3, 4};
        PauCBHNetwork.CHANNEL.receive(new FriendlyByteBuf(Unpooled.buffer()).m_130130_(1).m_130130_(corrupt.length).m_130087_(corrupt));
        // Runs the client's queued tasks so the packet is handled before the file is compared.
        Minecraft.m_91087_().runTasks();
        assertEquals(before, Files.readString(entities));
        // A later valid entity sync still updates the file, so the bad packet did not stop the
        // channel.
        game.spawn(new Monster(EntityType.ZOMBIE, game.serverPlayer().m_284548_()), 10.0, -10.0);
        game.runTicks(5);
        assertEquals(4, TestGame.json(entities).get("count").getAsInt());

        // Closing the world turns remote sync off.
        game.closeWorld();
        assertFalse(RemoteSyncClientState.isRemoteSyncActive());
    }
}
