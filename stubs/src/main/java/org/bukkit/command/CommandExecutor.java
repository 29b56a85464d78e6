// Stand-in for the Bukkit API type of this name (not the real one); a real server supplies it.
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
