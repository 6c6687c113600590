package org.bukkit.event;

/** Stand-in for a server event; the cancellable ones use the cancelled flag. */
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
