// Stand-in for the Bukkit API type of this name (not the real one); a real server supplies it.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
