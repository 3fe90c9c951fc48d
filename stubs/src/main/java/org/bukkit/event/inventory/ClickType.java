// Stand-in for Paper's org.bukkit.event.inventory.ClickType (stubs/).
package org.bukkit.event.inventory;

public enum ClickType {
    /**
     * Paper also has middle, number-key, drop and other clicks.
     */
    LEFT, SHIFT_LEFT, RIGHT, SHIFT_RIGHT;

    public boolean isShiftClick() { return this == SHIFT_LEFT || this == SHIFT_RIGHT; }
    public boolean isRightClick() { return this == RIGHT || this == SHIFT_RIGHT; }
}
