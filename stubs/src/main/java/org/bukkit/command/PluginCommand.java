package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/** Stand-in for a command declared in a plug-in's plugin.yml. */
public class PluginCommand extends Command {
    private final Plugin plugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage, Plugin plugin) {
        super(name, usage);
        this.plugin = plugin;
    }

    public Plugin getPlugin() { return plugin; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    /** Stand-in: false when the plug-in is disabled or has no executor for it. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Unlike Bukkit, a disabled plug-in gives false here instead of throwing, and no
        // permission is tested before the executor runs.
        if (!plugin.isEnabled() || executor == null) return false;
        if (!executor.onCommand(sender, this, label, args) && getUsage() != null) {
            sender.sendMessage(getUsage().replace("<command>", label));
        }
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        if (!plugin.isEnabled() || completer == null) return List.of();
        return completer.onTabComplete(sender, this, label, args);
    }
}
