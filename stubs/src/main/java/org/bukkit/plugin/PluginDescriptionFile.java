/* Stand-in for the Bukkit/Paper API (stubs/): only what KastCustomTitle calls. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** What plugin.yml says: name, main class, version and commands with their aliases. */
public final class PluginDescriptionFile {
    private final Map<String, Object> values;

    public PluginDescriptionFile(InputStream in) {
        Map<String, Object> loaded = new Yaml().load(in);
        // Missing name, main or version pass here, and their getters then give the text "null";
        // Bukkit's constructor rejects such a file with an InvalidDescriptionException.
        this.values = loaded == null ? Map.of() : loaded;
    }

    public String getName() {
        return String.valueOf(values.get("name"));
    }

    public String getMain() {
        return String.valueOf(values.get("main"));
    }

    public String getVersion() {
        return String.valueOf(values.get("version"));
    }

    /** Command name to its aliases. */
    @SuppressWarnings("unchecked")
    public Map<String, List<String>> getCommands() {
        Map<String, List<String>> out = new LinkedHashMap<>();
        Object commands = values.get("commands");
        if (commands instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object aliases = entry.getValue() instanceof Map<?, ?> command ? command.get("aliases") : null;
                out.put(String.valueOf(entry.getKey()), aliases instanceof List<?> ? (List<String>) aliases
                        : aliases == null ? List.of() : List.of(String.valueOf(aliases)));
            }
        }
        return out;
    }
}
