// Example host: plays Minecraft and NeoForge with the stand-ins in stubs/, starts the mod for one player
// and one Mind, and runs the user's actions given as arguments.
package host;

import com.sx.sporeaimod.HivemindAIController;
import com.sx.sporeaimod.MindCompactionScreen;
import com.sx.sporeaimod.MindDialogueClient;
import com.sx.sporeaimod.MindResponsiveFormScreen;
import com.sx.sporeaimod.Sporeai;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Drives the mod from the command line. main starts one server and client pair, then runs each
 * action argument in order against one Mind, ticking both sides until the result can be printed.
 */
public final class ExampleHost {
    /**
     * The running server, or null after stop; start replaces it and tickUntil ticks it.
     */
    private static MinecraftServer server;
    /**
     * Set by the first start, so the mod, its payload handlers and its event subscribers are
     * registered once per process even when start runs again.
     */
    private static boolean wired;
    /**
     * Counts saved pictures, so successive settleScreen calls write screen-1.png, screen-2.png and
     * so on without overwriting one another.
     */
    private static int shots;

    public static void main(String[] args) throws Exception {
        // Exits with status 2 unless the game folder, player, Mind and role are all given.
        if (args.length < 4) {
            System.err.println("usage: GAME_DIR PLAYER_UUID MIND_UUID op|player [info|export|cancel|screen|press <toggle|run|refresh|back>|scroll <steps>]...");
            System.exit(2);
        }
        Path game = Path.of(args[0]).toAbsolutePath();
        UUID player = UUID.fromString(args[1]), mind = UUID.fromString(args[2]);
        // Any fourth argument other than exactly "op" starts an ordinary player.
        ServerPlayer serverPlayer = start(game, player, args[3].equals("op"));
        Minecraft mc = Minecraft.getInstance();
        // Actions begin at index 4. "press" and "scroll" consume the next argument by advancing i,
        // so "press run scroll 3" is two actions.
        for (int i = 4; i < args.length; i++) {
            String action = args[i];
            System.out.println("> " + action);
            switch (action) {
                case "info", "export" -> {
                    // The last argument asks for a full export only for "export"; "info" stops
                    // after the information phase.
                    MindDialogueClient.begin(mind, game.resolve("exports"), action.equals("export"));
                    // Before a cancel the export is only run until its files start arriving.
                    boolean cancelNext = i + 1 < args.length && args[i + 1].equals("cancel");
                    // Waits, up to the default minute, until the client leaves its busy phases.
                    // When the next action is "cancel" it stops as soon as files start arriving,
                    // so the cancel lands in the middle of the transfer.
                    tickUntil(() -> !List.of("loading", "generating", "receiving").contains(MindDialogueClient.view().phase())
                            || cancelNext && MindDialogueClient.view().phase().equals("receiving"));
                    printView();
                }
                case "cancel" -> {
                    MindDialogueClient.cancel();
                    // The condition is never true, so this just ticks for 500 ms to let the cancel
                    // reach the server and the client settle.
                    tickUntil(() -> false, 500);
                    printView();
                    // The folder is created if it is missing, so the listing never fails; the
                    // printed names show what the cancel left on disk.
                    try (Stream<Path> files = Files.list(Files.createDirectories(game.resolve("exports")))) {
                        System.out.println("export folder: " + files.map(p -> p.getFileName().toString()).toList());
                    }
                }
                case "screen" -> {
                    // Opens the screen with no parent screen and the source name from the saved
                    // memory; memorySnapshot throws if the memory file cannot be read.
                    mc.setScreen(new MindCompactionScreen(null, mind, HivemindAIController.memorySnapshot(serverPlayer, mind).sourceName()));
                    settleScreen(game);
                }
                case "press" -> {
                    // Finds the button by its translated caption, so "press run" looks for the
                    // text of spore_ai.compaction.run; orElseThrow fails when no widget shows that
                    // text.
                    String label = Component.translatable("spore_ai.compaction." + args[++i]).getString();
                    MindResponsiveFormScreen screen = (MindResponsiveFormScreen) mc.screen;
                    AbstractWidget button = screen.children().stream().filter(w -> w instanceof AbstractWidget b && b.getMessage().getString().equals(label))
                            .map(AbstractWidget.class::cast).findFirst().orElseThrow();
                    // Clicks the centre of the button, converted by the screen to window
                    // coordinates; a button at x 100 and 40 wide is clicked at 120 before
                    // conversion.
                    double[] at = screen.windowPoint(button.getX() + button.getWidth() / 2.0, button.getY() + button.getHeight() / 2.0);
                    // An inactive button is still clicked; the note only marks that it should do
                    // nothing.
                    System.out.println(label + (button.active ? "" : " (inactive)"));
                    screen.mouseClicked(at[0], at[1], 0);
                    // A button that closes the form changes mc.screen, and settling is skipped
                    // because draw needs the form still open.
                    if (mc.screen == screen) settleScreen(game);
                    else System.out.println("screen closed");
                }
                case "scroll" -> {
                    MindResponsiveFormScreen screen = (MindResponsiveFormScreen) mc.screen;
                    // Scrolls at a fixed point of the form's layout by the amount in the next
                    // argument.
                    double[] at = screen.windowPoint(259, 228);
                    screen.mouseScrolled(at[0], at[1], 0, Double.parseDouble(args[++i]));
                    settleScreen(game);
                }
                default -> System.out.println("unknown action " + action);
            }
        }
        // Stops before exiting so the logout and stopping events still reach the mod's
        // subscribers.
        stop();
        System.exit(0);
    }

    /**
     * Does the host's part of a start: the mod, its payloads and subscribers (once per process), then a
     * fresh server on the game folder's world with one logged-in player. A server still running is stopped first.
     */
    public static ServerPlayer start(Path game, UUID player, boolean operator) throws Exception {
        if (!wired) {
            wired = true;
            // A private mod bus takes the mod's own registrations; posting
            // RegisterPayloadHandlersEvent on it lets the mod register its payloads.
            IEventBus modBus = BusBuilder.builder().build();
            new Sporeai(modBus, new ModContainer("spore_ai", game));
            modBus.post(new RegisterPayloadHandlersEvent());
            // Walks the location the mod's classes load from and registers every top-level class
            // annotated with EventBusSubscriber on the game bus; names containing $ are nested
            // classes and are skipped.
            Path classes = Path.of(Sporeai.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            try (Stream<Path> files = Files.walk(classes)) {
                for (Path file : files.filter(f -> f.toString().endsWith(".class") && !f.toString().contains("$")).toList()) {
                    // Turns a relative path such as com/sx/sporeaimod/MindCompactionServer.class
                    // into the class name com.sx.sporeaimod.MindCompactionServer.
                    String name = classes.relativize(file).toString().replace(".class", "").replace(file.getFileSystem().getSeparator(), ".");
                    // Loaded without initialization, since only the annotation is read here.
                    Class<?> type = Class.forName(name, false, ExampleHost.class.getClassLoader());
                    if (type.isAnnotationPresent(EventBusSubscriber.class)) NeoForge.EVENT_BUS.register(type);
                }
            }
        }
        // Stopping first means the old server's subscribers see it stop before a new
        // ServerStartedEvent replaces their state.
        stop();
        server = new MinecraftServer(game.resolve("world"));
        // Posting ServerStartedEvent lets subscribers such as MindCompactionServer open their
        // per-server state.
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        // Level 4 for an operator meets every hasPermissions(2) check in the mod; level 0 meets
        // none.
        ServerPlayer serverPlayer = new ServerPlayer(server, player, operator ? 4 : 0);
        server.getPlayerList().add(serverPlayer);
        Minecraft mc = Minecraft.getInstance();
        mc.player = new LocalPlayer(player);
        // Links the client to this in-process server, so the client's payloads reach its handlers.
        ClientPacketListener.connect(server);
        return serverPlayer;
    }

    /** Logs the players out, disconnects the client and stops the server. */
    public static void stop() {
        // Returns at once when no server runs, so stop may be called any number of times.
        if (server == null) return;
        for (UUID id : server.getPlayerList().getPlayerIds()) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            // Each player gets a logout event before leaving the list, so subscribers can clean up
            // per-player state.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
            server.getPlayerList().remove(p);
        }
        Minecraft.getInstance().getConnection().disconnect();
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        // Cleared so a second stop returns at once.
        server = null;
    }

    /**
     * Waits up to one minute.
     */
    public static boolean tickUntil(BooleanSupplier done) throws InterruptedException { return tickUntil(done, 60_000); }

    /** Ticks server and client, 2 ms apart, until done or the time runs out; returns done. */
    public static boolean tickUntil(BooleanSupplier done, long millis) throws InterruptedException {
        // The condition is checked before each round, so one already true returns true without
        // ticking. Each round ticks server then client and sleeps 2 ms; false means the deadline
        // passed first.
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean(); Thread.sleep(2)) {
            if (System.currentTimeMillis() > end) return false;
            server.tickServer();
            Minecraft.getInstance().tick();
        }
        return true;
    }

    private static void printView() {
        MindDialogueClient.View v = MindDialogueClient.view();
        // Prints the client's view on one line; error and output appear only when set, and info
        // gets a line of its own when present.
        System.out.println("phase=" + v.phase() + (v.error().isEmpty() ? "" : " error=" + v.error()) + " files=" + v.file() + "/" + v.files()
                + " received=" + v.received() + (v.output() == null ? "" : " output=" + v.output()));
        if (v.info() != null) System.out.println("info " + v.info());
    }

    /** Ticks until the screen's drawing stops changing for 150 ticks (past its 100-tick refresh), then prints it and saves a PNG. */
    private static void settleScreen(Path game) throws Exception {
        Minecraft mc = Minecraft.getInstance();
        // One-element arrays let the lambda keep its count and last drawing between calls.
        List<String>[] last = new List[]{List.of()};
        int[] same = {0};
        tickUntil(() -> {
            List<String> now = draw(mc).drawnStrings();
            // Any change resets the count to 0, so the loop needs 150 identical drawings in a row,
            // and it gives up after a minute.
            same[0] = now.equals(last[0]) ? same[0] + 1 : 0;
            last[0] = now;
            return same[0] >= 150;
        });
        // Draws once more after settling to print the text and save the picture.
        GuiGraphics g = draw(mc);
        g.drawnStrings().forEach(s -> System.out.println("  " + s));
        Path png = game.resolve("screen-" + ++shots + ".png");
        ImageIO.write(g.image(), "png", png.toFile());
        System.out.println("saved " + png);
    }

    private static GuiGraphics draw(Minecraft mc) {
        // Renders the open screen at its own size with the mouse at (-1, -1), outside every
        // widget, so hover effects never change the drawing.
        GuiGraphics g = new GuiGraphics(mc.screen.width, mc.screen.height);
        mc.screen.render(g, -1, -1, 0);
        return g;
    }
}
