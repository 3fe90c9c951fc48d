/*
 * Walks one buy order through its life: creation with escrow and a fee, delivery by another
 * player, collection of the delivered items, and cancellation that refunds the unfilled part. It
 * also checks that an owner cannot supply their own order, and that a board opened before a new
 * order was posted still delivers to the order the player clicked.
 */
package dev.lanvevel;

import static dev.lanvevel.TestServer.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 17: buy orders with escrow, delivery, claim and cancel. */
class BuyOrdersTest {

    @TempDir
    Path dir;

    @Test
    void escrowDeliveryClaimAndCancelRefund() throws Exception {
        try (TestServer s = TestServer.start(dir, "general:\n  use-small-caps: false")) {
            s.run("join Alice", "join Bob", "join Carol", "give Bob DIAMOND 4");
            // 100 × $50 = 5000 plus the 2% fee = 5100, which is more than Alice's 1000, so nothing
            // is charged.
            has(s.run("Alice: /orders create DIAMOND 100 50"), "Insufficient funds! Escrow + 2.0% fee requires $5.1K.");
            assertEquals(1000.0, s.money("Alice"), 1e-6);
            has(s.run("Alice: /orders create DIAMOND 10 50"),
                    "[Bob] ʟᴀɴᴠᴇᴠᴇʟ » 📋 NEW BUY-ORDER! Alice is buying 10x Diamond at $50/ea (Fill via /orders)!");
            // 10 × 50 = 500 plus a 10 fee = 510 taken, which leaves 490.
            assertEquals(490.0, s.money("Alice"), 1e-6);

            has(s.run("Alice: /orders", "click Alice 10"), "You cannot supply your own Buy-Order!");
            // Carol's better order, posted while Bob has the board open, does not take the delivery meant for Alice's.
            String out = s.run("Bob: /orders", "inv Bob", "Carol: /orders create DIAMOND 1 80", "click Bob 10");
            has(out, "[Bob] opened 📋 BUY-ORDER CONTRACTS (1/1) (54 slots)", "Buyer: Alice | Paying: $50 / item",
                    "Remaining Needed: 10 / 10", "[Bob] ʟᴀɴᴠᴇᴠᴇʟ » ORDER SUPPLIED! Delivered 4x Diamond to Alice for $200!",
                    "[Alice] ʟᴀɴᴠᴇᴠᴇʟ » 📥 Bob delivered 4x Diamond to your Buy-Order! Claim via /orders collect.");
            // Bob: 1000 + 4 × 50 = 1200.
            assertEquals(1200.0, s.money("Bob"), 1e-6);
            assertFalse(s.run("inv Bob own").contains("DIAMOND"));
            // All of Bob's diamonds were delivered, so a second click finds none to supply.
            has(s.run("click Bob 10"), "You do not have any clean Diamond in your inventory!");

            has(s.run("Alice: /orders collect", "click Alice 10", "inv Alice"), "Claimed 4x Diamond into your inventory!",
                    "Filled: 4 / 10 | Ready to Claim: 0 items |  | ▸ Shift + Right-Click: Cancel & Refund ($300)");
            // The unfilled 6 × 50 = 300 is refunded; the 10 fee is not, so 490 + 300 = 790.
            has(s.run("click Alice 10 shift right"), "Cancelled remaining 6x Diamond and refunded $300 from escrow!");
            assertEquals(790.0, s.money("Alice"), 1e-6);
            has(s.run("inv Alice own"), "[inv] 0 DIAMOND x4");
            // With Alice's order gone, only one listing remains, so slot 11 stays empty.
            assertFalse(s.run("Bob: /orders", "inv Bob").contains("[inv] 11 "));
        }
    }
}
