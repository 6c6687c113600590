package org.bukkit.command;

import java.util.List;

/** Stand-in: completes the last, partly typed argument of a command. */
public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
