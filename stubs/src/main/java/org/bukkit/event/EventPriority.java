package org.bukkit.event;

/** Stand-in: the order in which handlers of one event run. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
