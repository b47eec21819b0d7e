// Stand-in for the host class net.minecraft.client.multiplayer.ClientPacketListener: the client's one connection, compared by identity, naming the server it talks to.
package net.minecraft.client.multiplayer;

import net.minecraft.server.MinecraftServer;

public class ClientPacketListener {
    private static volatile ClientPacketListener current;

    private final MinecraftServer server;

    private ClientPacketListener(MinecraftServer server) { this.server = server; }

    /** Stand-in only: opens a new connection to the server; it becomes Minecraft.getConnection(). */
    public static ClientPacketListener connect(MinecraftServer server) {
        current = new ClientPacketListener(server);
        return current;
    }

    /** Stand-in only: closes this connection, after which Minecraft.getConnection() is null. */
    public void disconnect() {
        if (current == this) current = null;
    }

    /** Stand-in only: the open connection, or null. */
    public static ClientPacketListener current() { return current; }

    /** Stand-in only: the in-process server this connection reaches. */
    public MinecraftServer server() { return server; }
}
