// Stand-in for the host class net.neoforged.fml.config.ModConfig: only its Type, which names the config file.
package net.neoforged.fml.config;

import java.util.Locale;

public final class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP;

        public String extension() { return name().toLowerCase(Locale.ROOT); }
    }

    private ModConfig() { }
}
