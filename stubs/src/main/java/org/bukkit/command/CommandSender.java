// Stand-in for the Bukkit API type of this name (not the real one); a real server supplies it.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String name);

    String getName();
}
