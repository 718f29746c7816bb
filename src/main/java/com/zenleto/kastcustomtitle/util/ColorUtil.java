package com.zenleto.kastcustomtitle.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;

/**
 * Colour codes for chat and item names: &amp; codes, &amp;#rrggbb hex colours and
 * {@code <gradient:#rrggbb:#rrggbb>text</gradient>}.
 */
public final class ColorUtil {
    private static final Pattern GRADIENT = Pattern.compile("(?i)<gradient:#([0-9a-f]{6}):#([0-9a-f]{6})>(.*?)</gradient>");
    private static final Pattern HEX = Pattern.compile("(?i)&#([0-9a-f]{6})");
    /**
     * The split form, x and then six code-and-digit pairs, with § and & mixed freely, such as
     * §x§f§f§0§0§0§0.
     */
    private static final Pattern SPLIT_HEX = Pattern.compile("(?i)[§&]x((?:[§&][0-9a-f]){6})");

    private ColorUtil() {}

    public static String colorize(String text) {
        if (text == null) return "";
        // Gradients run first, then &#hex, then & codes. quoteReplacement keeps a $ or \ in the
        // text from being read as a group reference.
        String out = GRADIENT.matcher(text).replaceAll(m -> Matcher.quoteReplacement(
                gradient(Integer.parseInt(m.group(1), 16), Integer.parseInt(m.group(2), 16), m.group(3))));
        out = HEX.matcher(out).replaceAll(m -> Matcher.quoteReplacement(ChatColor.of("#" + m.group(1)).toString()));
        return ChatColor.translateAlternateColorCodes('&', out);
    }

    /** Colours each visible character on a straight line between the two colours; &amp; format codes carry on. */
    private static String gradient(int from, int to, String text) {
        // Only visible characters count toward the gradient's length: "&lHi" has 2.
        String visible = text.replaceAll("(?i)[&§][0-9a-fk-or]", "");
        StringBuilder out = new StringBuilder();
        StringBuilder format = new StringBuilder();
        int index = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A colour code clears bold and the like, so format codes are collected here and
            // repeated after every per-character colour.
            if ((c == '&' || c == '§') && i + 1 < text.length() && "0123456789abcdefklmnorABCDEFKLMNOR".indexOf(text.charAt(i + 1)) >= 0) {
                format.append('§').append(Character.toLowerCase(text.charAt(++i)));
                continue;
            }
            // t runs from 0 to 1 across the visible characters; with 3 characters it is 0, 0.5 and
            // 1. A single character gets the start colour.
            double t = visible.length() <= 1 ? 0 : index++ / (double) (visible.length() - 1);
            int rgb = 0;
            // Shifts 0, 8 and 16 handle blue, green and red separately. From ff0000 to 0000ff at t
            // = 0.5, red and blue each round from 127.5 to 128, giving #800080.
            for (int shift = 0; shift <= 16; shift += 8) {
                int a = (from >> shift) & 0xFF;
                int b = (to >> shift) & 0xFF;
                rgb |= ((int) Math.round(a + (b - a) * t)) << shift;
            }
            out.append(ChatColor.of(String.format("#%06x", rgb))).append(format).append(c);
        }
        return out.toString();
    }

    /**
     * Rewrites every hex colour spelling (&amp;#RRGGBB, §x§r§r§g§g§b§b, &amp;x&amp;r&amp;r...) as lower-case
     * &amp;#rrggbb, so one title compares equal however it was written.
     */
    public static String toCanonicalHexTags(String text) {
        if (text == null) return null;
        // The split form is collapsed first, then every &# tag is lower-cased; &x&F&F&0&0&0&0
        // becomes &#ff0000.
        String out = SPLIT_HEX.matcher(text).replaceAll(m -> "&#" + m.group(1).replaceAll("[§&]", "").toLowerCase());
        return HEX.matcher(out).replaceAll(m -> "&#" + m.group(1).toLowerCase());
    }
}
