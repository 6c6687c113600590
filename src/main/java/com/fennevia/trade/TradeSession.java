/*
 * Holds a single two-player trade: each side's item list, money amount and state. Every player
 * argument is resolved by comparing it with player1, and any other UUID is treated as player2.
 * States go from ADDING_ITEMS to LOCKED to CONFIRMED, and complete or cancel sets COMPLETE or
 * CANCELLED. Any change to items or money sends both sides back to ADDING_ITEMS, so a lock or
 * confirmation only ever covers the offer as it stood when it was given.
 */
package com.fennevia.trade;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * Represents an active trade session between two players.
 * Manages the items, money, and state of the trade.
 */
public class TradeSession {

    public enum State {
        ADDING_ITEMS,    // Player is putting items in
        LOCKED,          // Items are locked, waiting for confirmation
        CONFIRMED,       // Player confirmed the trade
        COMPLETE,        // Trade finished
        CANCELLED        // Trade was cancelled
    }

    private final UUID sessionId;
    private final UUID player1;
    private final UUID player2;
    private final long startedAt;

    // Items offered by each player
    private final List<ItemStack> player1Items = new ArrayList<>();
    private final List<ItemStack> player2Items = new ArrayList<>();

    // Money offered
    private double player1Money = 0;
    private double player2Money = 0;

    // States
    private State player1State = State.ADDING_ITEMS;
    private State player2State = State.ADDING_ITEMS;

    public TradeSession(UUID player1, UUID player2) {
        this.sessionId = UUID.randomUUID();
        this.player1 = player1;
        this.player2 = player2;
        this.startedAt = System.currentTimeMillis();
    }

    public UUID getSessionId() { return sessionId; }
    public UUID getPlayer1() { return player1; }
    public UUID getPlayer2() { return player2; }
    public long getStartedAt() { return startedAt; }

    /**
     * A UUID that is not a participant is not player1, so player1 is returned for it.
     */
    public UUID getOtherPlayer(UUID player) {
        return player.equals(player1) ? player2 : player1;
    }

    public boolean isParticipant(UUID player) {
        return player.equals(player1) || player.equals(player2);
    }

    // ==================== Items ====================

    public List<ItemStack> getItems(UUID player) {
        // A UUID that is not a participant gets player2's list. The live list is returned, and
        // TradeManager iterates it directly.
        return player.equals(player1) ? player1Items : player2Items;
    }

    public List<ItemStack> getOtherItems(UUID player) {
        return player.equals(player1) ? player2Items : player1Items;
    }

    /**
     * maxItems limits the number of stacks, not the total item count. The item is cloned so that
     * later changes to the caller's stack do not alter the offer, and states are reset only when
     * the add succeeds.
     */
    public boolean addItem(UUID player, ItemStack item, int maxItems) {
        List<ItemStack> items = getItems(player);
        if (items.size() >= maxItems) return false;

        // Reset both to adding state when items change
        resetStates();
        items.add(item.clone());
        return true;
    }

    /**
     * An index out of range returns false and leaves the states unchanged.
     */
    public boolean removeItem(UUID player, int index) {
        List<ItemStack> items = getItems(player);
        if (index < 0 || index >= items.size()) return false;

        resetStates();
        items.remove(index);
        return true;
    }

    // ==================== Money ====================

    public double getMoney(UUID player) {
        return player.equals(player1) ? player1Money : player2Money;
    }

    public double getOtherMoney(UUID player) {
        return player.equals(player1) ? player2Money : player1Money;
    }

    /**
     * The amount is stored as given. completeTrade moves money only when it is positive, and the
     * states are reset even when the value does not change.
     */
    public void setMoney(UUID player, double amount) {
        resetStates();
        if (player.equals(player1)) {
            player1Money = amount;
        } else {
            player2Money = amount;
        }
    }

    // ==================== States ====================

    public State getState(UUID player) {
        return player.equals(player1) ? player1State : player2State;
    }

    public void setState(UUID player, State state) {
        if (player.equals(player1)) {
            player1State = state;
        } else {
            player2State = state;
        }
    }

    /**
     * This toggles only between ADDING_ITEMS and LOCKED; from CONFIRMED, COMPLETE or CANCELLED it
     * does nothing.
     */
    public void toggleLock(UUID player) {
        State current = getState(player);
        if (current == State.ADDING_ITEMS) {
            setState(player, State.LOCKED);
        } else if (current == State.LOCKED) {
            setState(player, State.ADDING_ITEMS);
        }
    }

    /**
     * Confirmation is allowed only from LOCKED, so a player must lock before confirming.
     */
    public boolean confirm(UUID player) {
        State current = getState(player);
        if (current == State.LOCKED) {
            setState(player, State.CONFIRMED);
            return true;
        }
        return false;
    }

    public boolean bothConfirmed() {
        return player1State == State.CONFIRMED && player2State == State.CONFIRMED;
    }

    /**
     * CONFIRMED counts as locked here, so one player confirming does not make this return false.
     */
    public boolean bothLocked() {
        return (player1State == State.LOCKED || player1State == State.CONFIRMED) &&
               (player2State == State.LOCKED || player2State == State.CONFIRMED);
    }

    /**
     * Resets both players to ADDING_ITEMS state (when something changes).
     */
    private void resetStates() {
        // Terminal states are kept, so editing a finished or cancelled session cannot reopen it.
        if (player1State != State.COMPLETE && player1State != State.CANCELLED) {
            player1State = State.ADDING_ITEMS;
        }
        if (player2State != State.COMPLETE && player2State != State.CANCELLED) {
            player2State = State.ADDING_ITEMS;
        }
    }

    /**
     * Cancels the trade.
     */
    public void cancel() {
        // Cancelling overrides any state, including COMPLETE.
        player1State = State.CANCELLED;
        player2State = State.CANCELLED;
    }

    /**
     * Completes the trade.
     */
    public void complete() {
        player1State = State.COMPLETE;
        player2State = State.COMPLETE;
    }
}
