/*
 * Tags a plugin inventory with the GUI screen it shows, a page number and a context string, so
 * code that receives the inventory can read these back through its holder.
 */
package dev.lanvevel.core;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

public class PulseGuiHolder implements InventoryHolder {

    public enum GuiType {
        ADMIN_PANEL,
        AMETHYST_SHOP,
        MARKET_TICKER,
        QUICK_SELL_BOX,
        STASH_APPRAISAL,
        RADAR_GUIDE,
        JAMMER_FUEL,
        BOUNTY_BOARD,
        BUY_ORDER_BOARD,
        MY_BUY_ORDERS,
        LEADERBOARD
    }

    private final GuiType guiType;
    private final int page;
    private final String contextKey;
    private Inventory inventory;

    public PulseGuiHolder(GuiType guiType) {
        this(guiType, 0, "");
    }

    public PulseGuiHolder(GuiType guiType, int page) {
        this(guiType, page, "");
    }

    public PulseGuiHolder(GuiType guiType, int page, String contextKey) {
        this.guiType = guiType;
        this.page = page;
        // A null context key is normalised, so getContextKey never returns null.
        this.contextKey = contextKey == null ? "" : contextKey;
    }

    public GuiType getGuiType() { return guiType; }
    public int getPage() { return page; }
    public String getContextKey() { return contextKey; }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public @NotNull Inventory getInventory() {
        // Returns whatever setInventory last stored, so the inventory must be set before callers
        // ask for it.
        return inventory;
    }
}
