package com.fennevia.util;

import com.fennevia.FenneVia;

import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;

/**
 * Message helpers: '&' colour codes, the configured prefix, the messages section of config.yml
 * with {placeholder} values, and money, time and trend formatting.
 */
public final class MsgUtil {

    private MsgUtil() {}

    public static String color(String text) {
        return text.replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1");
    }

    public static void send(CommandSender sender, String message) {
        sender.sendMessage(color(message));
    }

    public static void sendPrefixed(CommandSender sender, String message) {
        send(sender, FenneVia.getInstance().getConfig().getString("messages.prefix", "") + message);
    }

    public static void sendMessage(CommandSender sender, String key) {
        sendMessage(sender, key, Map.of());
    }

    /**
     * Sends messages.&lt;key&gt; with each {name} replaced by its value.
     */
    public static void sendMessage(CommandSender sender, String key, Map<String, String> placeholders) {
        String message = FenneVia.getInstance().getConfig().getString("messages." + key, "&cMissing message: " + key);
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            message = message.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        sendPrefixed(sender, message);
    }

    public static String formatMoney(double amount) {
        return String.format(Locale.US, "$%,.2f", amount);
    }

    /**
     * The two largest units, e.g. "2d 3h", "1h 5m", "4m 30s", "12s".
     */
    public static String formatTime(long seconds) {
        long days = seconds / 86400;
        long hours = seconds % 86400 / 3600;
        long minutes = seconds % 3600 / 60;
        if (days > 0) return days + "d " + hours + "h";
        if (hours > 0) return hours + "h " + minutes + "m";
        if (minutes > 0) return minutes + "m " + seconds % 60 + "s";
        return Math.max(0, seconds) + "s";
    }

    /**
     * An arrow for a price change given as a fraction (0.1 is 10 % up), with the change in percent.
     */
    public static String trendArrow(double change) {
        String percent = String.format(Locale.US, "%+.1f%%", change * 100);
        if (change > 0) return "&a▲ " + percent;
        if (change < 0) return "&c▼ " + percent;
        return "&7■ " + percent;
    }
}
