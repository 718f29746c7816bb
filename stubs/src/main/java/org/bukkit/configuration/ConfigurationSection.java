/* Stand-in for the Bukkit/Paper API (stubs/): only what KastCustomTitle calls. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A tree of values addressed by dotted paths such as "menu.title". */
public class ConfigurationSection {
    protected final Map<String, Object> values = new LinkedHashMap<>();

    public Object get(String path) {
        return get(path, null);
    }

    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object value = values.get(path);
            return value == null ? def : value;
        }
        Object child = values.get(path.substring(0, dot));
        return child instanceof ConfigurationSection ? ((ConfigurationSection) child).get(path.substring(dot + 1), def) : def;
    }

    /** A null value removes the path. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) values.remove(path);
            else values.put(path, value);
            return;
        }
        String head = path.substring(0, dot);
        if (!(values.get(head) instanceof ConfigurationSection)) {
            if (value == null) return;
            values.put(head, new ConfigurationSection());
        }
        ((ConfigurationSection) values.get(head)).set(path.substring(dot + 1), value);
    }

    public ConfigurationSection createSection(String path) {
        ConfigurationSection section = new ConfigurationSection();
        set(path, section);
        return section;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }

    /** The keys directly below this section. */
    public Set<String> getKeys(boolean deep) {
        // deep is ignored here, so nested paths are never listed, unlike Bukkit, where true also
        // returns keys such as menu.title.
        return new LinkedHashSet<>(values.keySet());
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number ? ((Number) get(path)).intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number ? ((Number) get(path)).longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number ? ((Number) get(path)).doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean ? (Boolean) get(path) : def;
    }

    /** Strings, numbers and booleans of the list, as text; a missing list is empty. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean) out.add(String.valueOf(item));
            }
        }
        return out;
    }

    /** Numbers and numeric strings of the list; a missing list is empty. */
    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Number) {
                    out.add(((Number) item).intValue());
                } else if (item instanceof String) {
                    try {
                        out.add(Integer.valueOf(((String) item).trim()));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        return out;
    }
}
