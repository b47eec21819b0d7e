// Stand-in for the host class net.minecraft.client.Minecraft: the in-process client with its player, connection, screen and task queue run by tick.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft implements Executor {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public Screen screen;
    public final Font font = new Font();
    /** The scaled window size screens are laid out in. */
    private final int guiWidth = 640;
    private final int guiHeight = 360;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    private Minecraft() { }

    public static Minecraft getInstance() { return INSTANCE; }

    /** Null while disconnected. */
    public ClientPacketListener getConnection() { return ClientPacketListener.current(); }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, guiWidth, guiHeight);
    }

    /** Queues the task for the client thread; any thread may call it. */
    @Override public void execute(Runnable task) { tasks.add(task); }

    /** One tick on the calling thread: the queued tasks, the screen's tick, then ClientTickEvent.Post. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (screen != null) screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
