package com.sx.sporeaimod;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("spore_ai")
public final class Sporeai {
    public static final Logger LOGGER = LoggerFactory.getLogger("spore_ai");

    public Sporeai(IEventBus modBus, ModContainer container) {
        // Common, because the client reads the export limit and the server everything else.
        container.registerConfig(ModConfig.Type.COMMON, HiveConfig.SPEC);
        modBus.addListener(RegisterPayloadHandlersEvent.class, event -> {
            PayloadRegistrar registrar = event.registrar("1");
            MindCompactionPayloads.register(registrar);
            MindDialoguePayloads.register(registrar);
        });
        // The dialogue client times out stalled requests on the client tick.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> MindDialogueClient.tick());
    }
}
