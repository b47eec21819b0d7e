// Stand-in for the host class net.neoforged.fml.ModContainer: a mod's id and game folder; registering a config loads its TOML file.
package net.neoforged.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

/**
 * Only [section] headers and quoted-string, true/false or integer values are read here, unlike
 * NeoForge, which parses full TOML and keeps SERVER configs in the world's serverconfig folder.
 */
public class ModContainer {
    private final String modId;
    private final Path gameDir;

    public ModContainer(String modId, Path gameDir) {
        this.modId = modId;
        this.gameDir = gameDir;
    }

    /** Reads config/<modid>-<type>.toml when present: key = value lines under [section] headers. */
    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        Path file = gameDir.resolve("config").resolve(modId + "-" + type.extension() + ".toml");
        Map<String, Object> values = new HashMap<>();
        if (Files.isRegularFile(file)) {
            try {
                String section = "";
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    line = line.strip();
                    int eq = line.indexOf('=');
                    if (line.startsWith("[") && line.endsWith("]")) section = line.substring(1, line.length() - 1).strip() + ".";
                    else if (!line.startsWith("#") && eq > 0) values.put(section + line.substring(0, eq).strip(), value(line.substring(eq + 1).strip()));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        spec.acceptConfig(values);
    }

    // A quoted string, true/false, or an integer; anything else is null.
    private static Object value(String raw) {
        if (raw.startsWith("\"")) {
            int end = raw.indexOf('"', 1);
            return end < 0 ? null : raw.substring(1, end);
        }
        raw = raw.split("#", 2)[0].strip();
        if (raw.equals("true") || raw.equals("false")) return Boolean.valueOf(raw);
        try {
            return Long.parseLong(raw);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
