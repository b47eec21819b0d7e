// Stand-in for the host class net.minecraft.server.players.PlayerList: the players logged in to a server, by UUID.
package net.minecraft.server.players;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final Map<UUID, ServerPlayer> players = new ConcurrentHashMap<>();

    public ServerPlayer getPlayer(UUID uuid) { return players.get(uuid); }

    /** Stand-in for logging a player in. */
    public void add(ServerPlayer player) { players.put(player.getUUID(), player); }

    /** Stand-in for logging a player out; the host posts PlayerLoggedOutEvent. */
    public void remove(ServerPlayer player) { players.remove(player.getUUID(), player); }

    /** Stand-in only: the UUIDs of the players logged in now. */
    public List<UUID> getPlayerIds() { return List.copyOf(players.keySet()); }
}
