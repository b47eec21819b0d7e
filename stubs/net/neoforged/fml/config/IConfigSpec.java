// Stand-in for the host class net.neoforged.fml.config.IConfigSpec: a config layout that takes the values read from its file.
package net.neoforged.fml.config;

import java.util.Map;

public interface IConfigSpec {
    /** Values by dotted path (String, Boolean or Long); a missing or unfit value leaves the default. */
    void acceptConfig(Map<String, Object> values);
}
