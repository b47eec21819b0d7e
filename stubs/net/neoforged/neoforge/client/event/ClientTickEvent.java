// Stand-in for the host class net.neoforged.neoforge.client.event.ClientTickEvent: client tick events; Post ends each tick.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    protected ClientTickEvent() { }

    public static class Post extends ClientTickEvent {
        public Post() { }
    }
}
