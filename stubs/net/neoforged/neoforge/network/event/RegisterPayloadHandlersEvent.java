// Stand-in for the host class net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent: posted once so mods register their payloads.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {
    public RegisterPayloadHandlersEvent() { }

    public PayloadRegistrar registrar(String version) { return new PayloadRegistrar(version); }
}
