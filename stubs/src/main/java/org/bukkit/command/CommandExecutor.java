package org.bukkit.command;

/** Stand-in: runs a command; false makes the server show the usage line. */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
