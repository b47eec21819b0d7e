// Stand-in for the host class net.neoforged.neoforge.network.PacketDistributor: delivers payloads between the in-process client and server through their codecs.
package net.neoforged.neoforge.network;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private record Context(Player player, PacketFlow flow, Executor queue) implements IPayloadContext {
        @Override public CompletableFuture<Void> enqueueWork(Runnable task) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            queue.execute(() -> { task.run(); done.complete(null); });
            return done;
        }
    }

    /** Dropped while disconnected or when the server has no player with the client player's UUID. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener connection = mc.getConnection();
        if (connection == null || mc.player == null) return;
        ServerPlayer player = connection.server().getPlayerList().getPlayer(mc.player.getUUID());
        if (player == null) return;
        Context context = new Context(player, PacketFlow.SERVERBOUND, connection.server());
        deliver(payload, context);
        for (CustomPacketPayload p : payloads) deliver(p, context);
    }

    /** Reaches the in-process client only while it is connected to that player's server as that player. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener connection = mc.getConnection();
        if (connection == null || connection.server() != player.server || mc.player == null || !mc.player.getUUID().equals(player.getUUID())) return;
        Context context = new Context(mc.player, PacketFlow.CLIENTBOUND, mc);
        deliver(payload, context);
        for (CustomPacketPayload p : payloads) deliver(p, context);
    }

    // Encodes and decodes through the registered codec, so the handler gets a copy as if it had crossed the wire.
    private static <T extends CustomPacketPayload> void deliver(CustomPacketPayload payload, Context context) {
        @SuppressWarnings("unchecked") CustomPacketPayload.Type<T> type = (CustomPacketPayload.Type<T>) payload.type();
        PayloadRegistrar.Registration<T> registration = PayloadRegistrar.registration(type);
        if (registration == null) throw new IllegalStateException("unregistered payload " + type.id());
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        @SuppressWarnings("unchecked") T typed = (T) payload;
        registration.codec().encode(buffer, typed);
        T copy = registration.codec().decode(buffer);
        if (buffer.readableBytes() != 0) throw new IllegalStateException("payload " + type.id() + " left " + buffer.readableBytes() + " bytes unread");
        registration.handler().handle(copy, context);
    }

    private PacketDistributor() { }
}
