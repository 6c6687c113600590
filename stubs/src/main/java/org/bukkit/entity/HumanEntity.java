package org.bukkit.entity;

/** Stand-in for a human entity that can have an inventory view open. */
public interface HumanEntity {
    String getName();
}
