// Stand-in for the host class net.minecraft.world.entity.player.Player: a player known by its UUID.
package net.minecraft.world.entity.player;

import java.util.UUID;

public abstract class Player {
    private final UUID uuid;

    protected Player(UUID uuid) { this.uuid = uuid; }

    public UUID getUUID() { return uuid; }
}
