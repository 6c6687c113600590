/*
 * Forwards /sellhand to ShopCommand by putting "sell" and "hand" in front of the arguments. Both
 * running the command and tab completion go through the same shop code.
 */
package com.fennevia.command;

import com.fennevia.FenneVia;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Handles /sellhand [amount|all] — the same as /shop sell hand [amount|all].
 */
public class SellHandCommand implements CommandExecutor, TabCompleter {

    private final ShopCommand shopCommand;

    /**
     * The ShopCommand is created here, separate from any instance registered for /shop itself.
     */
    public SellHandCommand(FenneVia plugin) {
        this.shopCommand = new ShopCommand(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        return shopCommand.onCommand(sender, cmd, label, sellHandArgs(args));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        return shopCommand.onTabComplete(sender, cmd, label, sellHandArgs(args));
    }

    private static String[] sellHandArgs(String[] args) {
        // The array is two slots longer than the input: ["all"] becomes ["sell", "hand", "all"],
        // and an empty array becomes ["sell", "hand"].
        String[] full = new String[args.length + 2];
        full[0] = "sell";
        full[1] = "hand";
        System.arraycopy(args, 0, full, 2, args.length);
        return full;
    }
}
