// Stand-in for the Bukkit API type of this name (not the real one); a real server supplies it.
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_CHIME, BLOCK_NOTE_BLOCK_PLING
}
