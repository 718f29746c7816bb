package com.zenleto.kastcustomtitle.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

public final class SlotRangeUtil {

    private SlotRangeUtil() {}

    /**
     * Reads slots and ranges such as "10-43" from a list or one comma-separated string, or from
     * defaultSpec when the path is missing. Slots outside 0..size-1 are dropped; order is kept
     * without duplicates.
     */
    public static List<Integer> parseSlots(ConfigurationSection cfg, String path, int size, String defaultSpec) {
        List<String> specs;
        if (cfg.isList(path)) {
            specs = cfg.getStringList(path);
        } else {
            // A single string, or defaultSpec when the path is missing, is split on commas, such
            // as "0-8, 45".
            specs = Arrays.asList(cfg.getString(path, defaultSpec).split(","));
        }
        Set<Integer> slots = new LinkedHashSet<>();
        for (String spec : specs) {
            // The limit of 2 splits "10-43" only once. An entry like "-5" leaves an empty first
            // bound, which fails to parse and is skipped.
            String[] bounds = spec.trim().split("\\s*-\\s*", 2);
            try {
                int from = Integer.parseInt(bounds[0].trim());
                int to = bounds.length == 2 ? Integer.parseInt(bounds[1].trim()) : from;
                // A reversed range such as "43-10" adds nothing; with size 54, "50-60" gives 50 to
                // 53.
                for (int slot = from; slot <= to; slot++) {
                    if (slot >= 0 && slot < size) slots.add(slot);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return new ArrayList<>(slots);
    }
}
