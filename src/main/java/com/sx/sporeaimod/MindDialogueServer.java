/*
 * Holds one open dialogue journal for the running server in a static field. The started event
 * opens a MindDialogueRepository under the world folder, the stopping event closes it, and
 * repository hands it out only to players of that same server.
 */
package com.sx.sporeaimod;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Owns the dialogue journal of the running server: opened when the server has started, closed
 * when it stops.
 */
@EventBusSubscriber(modid = "spore_ai")
public final class MindDialogueServer {
    private record Open(MinecraftServer server, MindDialogueRepository repository) {}
    private static volatile Open open;

    public static boolean enabled() { return HiveConfig.DIALOGUE_ARCHIVE_ENABLED.get(); }

    /**
     * The journal of the player's own server; a player of another or a stopped server gets none.
     */
    public static MindDialogueRepository repository(ServerPlayer player) {
        Open o = open;
        // Compares server identity, so a player of a server other than the one that opened the
        // journal, or any call after stop, gets an UncheckedIOException.
        if (o == null || o.server() != player.server) throw new UncheckedIOException(new IOException("dialogue archive closed"));
        return o.repository();
    }

    @SubscribeEvent public static void onStart(ServerStartedEvent e) {
        // A journal still open from an earlier start is closed first, and the field is cleared
        // before reopening, so a failed open leaves no journal rather than the closed one.
        close(open);
        open = null;
        try {
            open = new Open(e.getServer(), new MindDialogueRepository(e.getServer().getWorldPath(LevelResource.ROOT).resolve("spore_ai-dialogue")));
        } catch (IOException | RuntimeException ex) {
            Sporeai.LOGGER.warn("Dialogue archive could not be opened", ex);
        }
    }

    @SubscribeEvent public static void onStop(ServerStoppingEvent e) {
        Open o = open;
        if (o != null && o.server() == e.getServer()) { open = null; close(o); }
    }

    private static void close(Open o) {
        if (o == null) return;
        try { o.repository().close(); } catch (IOException ex) { Sporeai.LOGGER.warn("Dialogue archive could not be closed", ex); }
    }

    private MindDialogueServer() {}
}
