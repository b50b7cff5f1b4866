// Stand-in for the Minecraft 1.20.1 / Forge 47 host, written for PauCBH; not Minecraft's or Forge's code.
package standin;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11C;

/**
 * The host's side of the game: the window and render thread, the mod loader, the world with its
 * in-process server, the game loop and input. One host lives per process.
 */
public final class Host {
    public static final int WIDTH = 854;
    public static final int HEIGHT = 480;
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, new ResourceLocation("the_nether"));
    private static final float[] SKY = {0.47F, 0.65F, 1.0F};
    private static final Registry<Structure> STRUCTURES = new Registry<>();
    private static final Map<String, Structure> STRUCTURE_TYPES = new HashMap<>();
    private static Host instance;

    private final Window window;
    private final Minecraft minecraft;
    private final Camera camera = new Camera();
    private MinecraftServer server;
    private ServerPlayer serverPlayer;
    private Terrain terrain;
    private GuiGraphics lastGui = new GuiGraphics();
    private long fpsWindowStart = System.currentTimeMillis();
    private int framesInWindow;

    private Host(Path gameDirectory) {
        try {
            Files.createDirectories(gameDirectory);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.window = new Window(WIDTH, HEIGHT, "PauCBH on the stand-in Minecraft 1.20.1 host");
        RenderSystem.initRenderThread();
        this.minecraft = new Minecraft(gameDirectory.toFile(), window);
        // Only presses reach the key mappings here, while releases and repeats are dropped; the
        // game also hands releases to its key mappings, so a mapping can be seen as let go.
        GLFW.glfwSetKeyCallback(window.getWindow(), (handle, key, scancode, action, modifiers) -> {
            if (action == GLFW.GLFW_PRESS) {
                pressKey(key);
            }
        });
    }

    /** Opens the window and sets up Minecraft once per process; later calls return the same host. */
    public static synchronized Host start(Path gameDirectory) {
        if (instance == null) {
            instance = new Host(gameDirectory);
        }
        return instance;
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    public Window window() {
        return window;
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    /** What the GUI drew in the last frame. */
    public GuiGraphics lastGui() {
        return lastGui;
    }

    // === Mod loading ===

    /**
     * Loads a mod as Forge does: constructs its @Mod class with its own mod bus, posts
     * RegisterKeyMappingsEvent and FMLClientSetupEvent on that bus, then runs the enqueued work.
     */
    public ModContainer loadMod(String className) throws ReflectiveOperationException {
        Class<?> modClass = Class.forName(className);
        Mod annotation = modClass.getAnnotation(Mod.class);
        if (annotation == null) {
            throw new IllegalArgumentException(className + " is not annotated with @Mod");
        }
        String version = Optional.ofNullable(modClass.getPackage().getImplementationVersion()).orElse("0.0.0");
        ModContainer container = new ModContainer(annotation.value(), version);
        ModList.get().addMod(container);
        loadLanguage(modClass, annotation.value());
        ModLoadingContext.get().setActiveContainer(container);
        try {
            modClass.getDeclaredConstructor().newInstance();
            container.getEventBus().post(new RegisterKeyMappingsEvent(minecraft.f_91066_));
            container.getEventBus().post(new FMLClientSetupEvent(container));
            container.runEnqueuedWork();
        } finally {
            ModLoadingContext.get().setActiveContainer(null);
        }
        return container;
    }

    private static void loadLanguage(Class<?> modClass, String modId) {
        // Only the en_us file is read, whatever language is selected, where the game loads the
        // selected language on top of en_us.
        try (InputStream in = modClass.getClassLoader().getResourceAsStream("assets/" + modId + "/lang/en_us.json")) {
            if (in != null) {
                Map<String, String> strings = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                        new TypeToken<Map<String, String>>() { }.getType());
                Language.addAll(strings);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The mod list's config button: opens the mod's config screen over the current one. */
    public void openConfigScreen(String modId) {
        ConfigScreenHandler.ConfigScreenFactory factory = ModList.get().getModContainerById(modId)
                .flatMap(container -> container.getCustomExtension(ConfigScreenHandler.ConfigScreenFactory.class))
                .orElseThrow(() -> new IllegalStateException(modId + " registered no config screen"));
        minecraft.m_91152_(factory.screenFunction().apply(minecraft.screen));
    }

    // === World ===

    /**
     * Starts a server with an overworld and a nether and joins it. Single-player gives the client
     * that server as its integrated server; multiplayer leaves it out, and the server reaches the
     * client only through the network channel.
     */
    public void openWorld(long seed, boolean multiplayer) {
        closeWorld();
        terrain = new Terrain(seed);
        server = multiplayer ? new MinecraftServer() : new IntegratedServer();
        RegistryAccess registries = new RegistryAccess().add(Registries.f_256944_, STRUCTURES);
        for (ResourceKey<Level> dimension : List.of(Level.f_46428_, NETHER)) {
            server.addLevel(new ServerLevel(server, dimension, seed, new ChunkGenerator(terrain.biomes()),
                    new RandomState(terrain.router(), terrain.sampler()), registries));
        }
        server.getAllLevels().forEach(level -> MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level)));

        ServerLevel overworld = server.m_129880_(Level.f_46428_);
        serverPlayer = new ServerPlayer(server, overworld);
        serverPlayer.connected = true;
        place(serverPlayer, 0.5, 0.5);
        overworld.addFreshEntity(serverPlayer);
        server.m_6846_().getPlayers().add(serverPlayer);
        loadChunksAroundPlayers();

        minecraft.setSingleplayerServer(multiplayer ? null : (IntegratedServer) server);
        joinClient(overworld);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(serverPlayer));
    }

    /** A monster, an animal and another player near the spawn, and two structure starts in nearby chunks. */
    public void populate() {
        ServerLevel overworld = server.m_129880_(Level.f_46428_);
        double x = serverPlayer.m_20185_();
        double z = serverPlayer.m_20189_();
        spawn(new Monster(EntityType.ZOMBIE, overworld), x + 6.0, z + 4.0);
        spawn(new Animal(EntityType.COW, overworld), x - 5.0, z + 3.0);
        spawn(new ServerPlayer(server, overworld), x + 3.0, z - 7.0);
        ChunkPos center = serverPlayer.m_146902_();
        addStructure("village_plains", center.f_45578_ + 2, center.f_45579_ + 1, 48, 40);
        addStructure("desert_pyramid", center.f_45578_ - 3, center.f_45579_ + 4, 21, 21);
    }

    /** Places the entity on the ground of the player's level at x, z. */
    public <T extends Entity> T spawn(T entity, double x, double z) {
        place(entity, x, z);
        serverPlayer.m_284548_().addFreshEntity(entity);
        return entity;
    }

    /** Puts a structure start of the given id, with a box sizeX by sizeZ from the chunk's corner, in that chunk. */
    public StructureStart addStructure(String id, int chunkX, int chunkZ, int sizeX, int sizeZ) {
        Structure structure = STRUCTURE_TYPES.computeIfAbsent(id,
                key -> STRUCTURES.register(new ResourceLocation(key), new Structure()));
        int minX = chunkX * 16;
        int minZ = chunkZ * 16;
        StructureStart start = new StructureStart(structure, new BoundingBox(minX, 50, minZ, minX + sizeX - 1, 90, minZ + sizeZ - 1));
        serverPlayer.m_284548_().addStructureStart(new ChunkPos(chunkX, chunkZ), start);
        return start;
    }

    /** Moves the player to the other dimension: the client level is unloaded and the new one loaded. */
    public void changeDimension(ResourceKey<Level> dimension) {
        ServerLevel target = server.m_129880_(dimension);
        serverPlayer.m_284548_().removeEntity(serverPlayer);
        target.addFreshEntity(serverPlayer);
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(minecraft.f_91073_));
        joinClient(target);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(serverPlayer));
    }

    private void joinClient(ServerLevel level) {
        ClientLevel clientLevel = new ClientLevel(level);
        LocalPlayer player = new LocalPlayer(clientLevel);
        player.setUUID(serverPlayer.m_20148_());
        player.setPos(serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_());
        player.setRot(serverPlayer.m_146908_(), serverPlayer.m_146909_());
        minecraft.f_91073_ = clientLevel;
        minecraft.f_91074_ = player;
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(clientLevel));
    }

    /** Logs the player out and unloads every level. */
    public void closeWorld() {
        if (server == null) {
            return;
        }
        minecraft.runTasks();
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(serverPlayer));
        minecraft.m_91152_(null);
        if (minecraft.f_91073_ != null) {
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(minecraft.f_91073_));
        }
        minecraft.f_91073_ = null;
        minecraft.f_91074_ = null;
        server.getAllLevels().forEach(level -> MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level)));
        minecraft.setSingleplayerServer(null);
        server = null;
        serverPlayer = null;
        RenderSystem.replayQueue();
    }

    private void place(Entity entity, double x, double z) {
        entity.setPos(x, Math.max(63.0, terrain.surface(x, z)), z);
    }

    private void loadChunksAroundPlayers() {
        int radius = server.m_6846_().getViewDistance();
        for (ServerPlayer player : server.m_6846_().getPlayers()) {
            ChunkPos center = player.m_146902_();
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    player.m_284548_().m_7726_().m_8431_(center.f_45578_ + dx, center.f_45579_ + dz, ChunkStatus.f_62326_, true);
                }
            }
        }
    }

    // === Game loop ===

    /** Turns the player to the yaw and moves it the given blocks forward, on the ground. */
    public void walk(float yaw, double blocks) {
        LocalPlayer player = minecraft.f_91074_;
        double radians = Math.toRadians(yaw);
        player.setRot(yaw, player.m_146909_());
        place(player, player.m_20185_() - Math.sin(radians) * blocks, player.m_20189_() + Math.cos(radians) * blocks);
    }

    /** One game tick: client tasks, server tick, client tick, then a frame. */
    public void tick() {
        // Server and client ticks run one after the other on the caller's thread, at whatever pace
        // the caller sets, where the game runs its integrated server on a thread of its own at 20
        // ticks a second.
        minecraft.runTasks();
        if (server != null) {
            serverTick();
        }
        clientTick();
        frame();
    }

    public void runTicks(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    private void serverTick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        List<ServerPlayer> players = server.m_6846_().getPlayers();
        players.forEach(player -> MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player)));
        server.getAllLevels().forEach(level -> level.entities().forEach(Entity::tick));
        loadChunksAroundPlayers();
        players.forEach(player -> MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player)));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
    }

    private void clientTick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        LocalPlayer player = minecraft.f_91074_;
        if (player != null) {
            player.tick();
            // The movement the client would send to the server.
            serverPlayer.setPos(player.m_20185_(), player.m_20186_(), player.m_20189_());
            serverPlayer.setRot(player.m_146908_(), player.m_146909_());
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    private void frame() {
        RenderSystem.replayQueue();
        LocalPlayer player = minecraft.f_91074_;
        float renderBlocks = minecraft.f_91066_.m_193772_() * 16.0F;
        float fogStart = renderBlocks - Math.max(4.0F, Math.min(64.0F, renderBlocks / 10.0F));
        float fogEnd = renderBlocks;
        if (player != null) {
            ViewportEvent.RenderFog fog = new ViewportEvent.RenderFog(fogStart, fogEnd);
            if (MinecraftForge.EVENT_BUS.post(fog)) {
                fogStart = fog.getNearPlaneDistance();
                fogEnd = fog.getFarPlaneDistance();
            }
        }
        // Fog and clear colour use one fixed sky colour, where the game's sky and fog colour
        // change with biome, time of day and weather.
        RenderSystem.setShaderFog(fogStart, fogEnd, SKY[0], SKY[1], SKY[2]);

        GL11C.glViewport(0, 0, WIDTH, HEIGHT);
        GL11C.glClearColor(SKY[0], SKY[1], SKY[2], 1.0F);
        GL11C.glDepthMask(true);
        GL11C.glClear(GL11C.GL_COLOR_BUFFER_BIT | GL11C.GL_DEPTH_BUFFER_BIT);
        if (player != null && minecraft.f_91073_ != null) {
            Vec3 eye = new Vec3(player.m_20185_(), player.m_20186_() + 1.62, player.m_20189_());
            camera.setPosition(eye);
            // The field of view is fixed at 70 degrees, where the game takes it from the player's
            // option and changes it with effects such as sprinting.
            Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0), (float) WIDTH / HEIGHT,
                    0.05F, renderBlocks * 4.0F);
            Matrix4f view = new Matrix4f()
                    .rotateX((float) Math.toRadians(player.m_146909_()))
                    .rotateY((float) Math.toRadians(player.m_146908_() + 180.0F))
                    .translate((float) -eye.f_82479_, (float) -eye.f_82480_, (float) -eye.f_82481_);
            // Only the AFTER_SOLID_BLOCKS stage is posted, once per frame, where Forge posts
            // RenderLevelStageEvent for each of several stages of the level render.
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS,
                    new PoseStack(view), projection, camera));
        }

        GuiGraphics gui = new GuiGraphics();
        if (minecraft.screen != null) {
            minecraft.screen.m_88315_(gui, 0, 0, 0.0F);
        } else if (player != null) {
            MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(window, gui));
        }
        lastGui = gui;
        GLFW.glfwSwapBuffers(window.getWindow());
        GLFW.glfwPollEvents();

        framesInWindow++;
        long now = System.currentTimeMillis();
        if (now - fpsWindowStart >= 1000L) {
            minecraft.setFps((int) (framesInWindow * 1000L / (now - fpsWindowStart)));
            framesInWindow = 0;
            fpsWindowStart = now;
        }
    }

    // === Input ===

    /** A key press: clicks every registered key mapping bound to the key. */
    public void pressKey(int key) {
        for (KeyMapping mapping : minecraft.f_91066_.keyMappings) {
            if (mapping.getKey() == key) {
                mapping.click();
            }
        }
    }

    public void openScreen(Screen screen) {
        minecraft.m_91152_(screen);
    }

    /** Clicks the open screen's button with exactly this label. */
    public void pressButton(String label) {
        Button button = (Button) widget(label, Button.class, true);
        button.onPress();
    }

    /** Drags the open screen's slider whose label starts with the prefix to the value (0..1). */
    public void moveSlider(String labelPrefix, double value) {
        AbstractSliderButton slider = (AbstractSliderButton) widget(labelPrefix, AbstractSliderButton.class, false);
        slider.setValue(value);
    }

    private AbstractWidget widget(String label, Class<? extends AbstractWidget> type, boolean exact) {
        Screen screen = minecraft.screen;
        if (screen == null) {
            throw new IllegalStateException("No screen is open");
        }
        for (AbstractWidget widget : screen.widgets()) {
            String text = widget.getMessage().getString();
            if (type.isInstance(widget) && (exact ? text.equals(label) : text.startsWith(label))) {
                return widget;
            }
        }
        throw new IllegalArgumentException("No " + type.getSimpleName() + " '" + label + "' on " + screen.getTitle().getString());
    }

    /** Closes the world and the window. */
    public void shutdown() {
        closeWorld();
        window.close();
        instance = null;
    }
}
