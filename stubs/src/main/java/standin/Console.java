// Stand-in server (stubs/): runs one console line (see STANDIN.md's table) on the calling thread.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.kyori.adventure.text.Component;
import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.ShulkerBox;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryPickupItemEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareGrindstoneEvent;
import org.bukkit.event.inventory.PrepareInventoryResultEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Reads console lines and plays them out against the server. A line starting with a slash is
 * dispatched as a command. Any other line fires the matching Bukkit event through the plugin
 * manager, then applies the outcome only when nothing cancelled it. Because callEvent returns only
 * after every handler has run, listeners always see the state from before the effect and can
 * change or cancel it.
 */
public class Console {
    private final StandinServer server;

    public Console(StandinServer server) {
        this.server = server;
    }

    /** Runs one line; a mistake in the line is printed, not thrown. */
    public void run(String line) {
        // Blank lines and lines starting with # are skipped before anything is parsed, so script
        // files can hold comments.
        String text = line.strip();
        if (text.isEmpty() || text.startsWith("#")) return;
        try {
            // The words are split on runs of whitespace; the slash branch ignores them and passes
            // the raw text on.
            String[] w = text.split("\\s+");
            // "/help" dispatches "help" as the console sender.
            if (text.startsWith("/")) {
                server.dispatchCommand(server.getConsoleSender(), text.substring(1));
            } else if (w[0].endsWith(":") && w.length > 1 && w[1].startsWith("/")) {
                // "alice: /spawn now" dispatches "spawn now" as the online player alice. The colon
                // is cut from the first word, and the command starts after the first slash in the
                // text.
                server.dispatchCommand(online(w[0].substring(0, w[0].length() - 1)), text.substring(text.indexOf('/') + 1));
            } else {
                command(w, line);
            }
        } catch (RuntimeException ex) {
            server.print("[console] Bad console line: " + text + " (" + ex + ")");
        }
    }

    private void command(String[] w, String line) {
        // The first word is matched case-insensitively; the arguments are read by position from w.
        switch (w[0].toLowerCase(Locale.ROOT)) {
            // The command text is whatever follows the first slash of the unstripped line, so "tab
            // alice /give a" completes "give a". Without a slash, indexOf gives -1 and the whole
            // line is passed.
            case "tab" -> tab(w[1], line.substring(line.indexOf('/') + 1));
            case "join" -> server.join(w[1], w.length > 2 ? w[2] : "127.0.0.1");
            case "quit" -> server.quit(online(w[1]));
            // Unlike the other player lines, op looks the name up through knownPlayer instead of
            // online().
            case "op" -> server.knownPlayer(w[1]).setOp(true);
            case "tp" -> tp(online(w[1]), Arrays.copyOfRange(w, 2, w.length));
            case "give" -> give(online(w[1]), w);
            case "hold" -> hold(online(w[1]), Integer.parseInt(w[2]));
            // Any word other than "on", in any case, turns sneaking off.
            case "sneak" -> online(w[1]).setSneaking(w[2].equalsIgnoreCase("on"));
            // Without "own" as the third word, the open screen's top inventory is listed when
            // there is one.
            case "inv" -> inv(online(w[1]), w.length > 2 && w[2].equalsIgnoreCase("own"));
            case "click" -> click(online(w[1]), w);
            case "close" -> online(w[1]).closeInventory();
            // This blocks the calling thread while the server ticks.
            case "wait" -> waitSeconds(Double.parseDouble(w[1]));
            case "stop" -> server.stop();
            case "setblock" -> setblock(w);
            case "use" -> use(online(w[1]), w);
            case "place" -> place(online(w[1]), block(online(w[1]).getWorld(), w, 2));
            case "break" -> {
                // breakBlock returns false when the break was cancelled; only that case is
                // printed.
                if (!online(w[1]).breakBlock(block(online(w[1]).getWorld(), w, 2))) server.print("[console] break cancelled");
            }
            case "drop" -> drop(online(w[1]));
            // "arrow:alice" builds a new arrow shot from alice as the damager. Any other word is a
            // player name or crystal:<id>, as resolved by entity().
            case "hit" -> hit(w[1].startsWith("arrow:") ? arrow(online(w[1].substring(6))) : entity(w[1]), entity(w[2]));
            case "crystal" -> crystal(w);
            case "kill" -> kill(online(w[1]), w.length > 2 ? online(w[2]) : null);
            case "items" -> items();
            // find only returns an instance of the requested class, so this cast cannot fail.
            case "pickup" -> pickup(w[1], (StandinItemEntity) find(w[2], StandinItemEntity.class));
            case "prepare" -> prepare(online(w[1]), w[2].toLowerCase(Locale.ROOT));
            // The coordinates start at w[3] because w[2] holds fill or empty.
            case "bucket" -> bucket(online(w[1]), w[2].toLowerCase(Locale.ROOT), block(online(w[1]).getWorld(), w, 3));
            case "wear" -> wear(online(w[1]));
            // A split limit of 3 keeps everything after the player name as one string with its
            // inner spacing. "papi alice a  b" passes "a  b".
            case "papi" -> server.print("[papi] " + PlaceholderAPI.setPlaceholders(online(w[1]), line.strip().split("\\s+", 3)[2]));
            default -> server.print("[console] Unknown console line: " + line.strip());
        }
    }

    /**
     * This throws rather than returning null, so every caller can use the player directly and a
     * wrong name ends the line with a printed error.
     */
    private StandinPlayer online(String name) {
        StandinPlayer p = server.onlinePlayer(name);
        if (p == null) throw new IllegalArgumentException("no online player " + name);
        return p;
    }

    private void tab(String who, String commandLine) {
        // The word "console", in any case, completes as the console sender instead of a player.
        CommandSender sender = who.equalsIgnoreCase("console") ? server.getConsoleSender() : online(who);
        List<String> words = server.tabComplete(sender, commandLine);
        server.print("[tab] " + String.join(", ", words));
    }

    /** tp <player> <x> <y> <z> [yaw pitch] [world] */
    private void tp(StandinPlayer p, String[] a) {
        // The form is chosen by the number of arguments. With 3 it reads x y z, with 4 it adds a
        // world, with 5 it adds yaw and pitch, and with 6 it has both. "1 64 2 90 0 nether" has 6,
        // so yaw is 90, pitch 0 and the world is nether.
        boolean look = a.length >= 5;
        World world = a.length == 4 || a.length == 6 ? server.getWorld(a[a.length - 1]) : p.getWorld();
        if (world == null) throw new IllegalArgumentException("no world " + a[a.length - 1]);
        // Yaw and pitch are kept from the current location when they are not given, so a plain tp
        // does not reset where the player looks.
        float yaw = look ? Float.parseFloat(a[3]) : p.getLocation().getYaw();
        float pitch = look ? Float.parseFloat(a[4]) : p.getLocation().getPitch();
        p.setLocation(new Location(world, Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]), yaw, pitch));
    }

    /** give <player> <MATERIAL> [amount] [MAT:n,MAT:n…] — the list fills a shulker box item. */
    private void give(StandinPlayer p, String[] w) {
        // The fourth word is the amount only when it has no colon. "give alice STONE 5" gives 5,
        // while "give alice SHULKER_BOX STONE:3" gives 1 box holding 3 stone.
        int amount = w.length > 3 && !w[3].contains(":") ? Integer.parseInt(w[3]) : 1;
        String list = w[w.length - 1].contains(":") ? w[w.length - 1] : null;
        ItemStack item = new ItemStack(material(w[2]), amount);
        if (list != null) {
            // The casts expect a material whose meta is a BlockStateMeta holding a ShulkerBox.
            // Anything else throws ClassCastException, which run prints.
            BlockStateMeta meta = (BlockStateMeta) item.getItemMeta();
            // getItemMeta and getBlockState both return copies. The filled box must therefore be
            // written back with setBlockState and then setItemMeta, or the contents are lost.
            ShulkerBox box = (ShulkerBox) meta.getBlockState();
            fill(box.getInventory(), list);
            meta.setBlockState(box);
            item.setItemMeta(meta);
        }
        // With a single argument to addItem, any leftover is keyed 0.
        Map<Integer, ItemStack> left = p.getInventory().addItem(item);
        if (!left.isEmpty()) server.print("[console] " + p.getName() + "'s inventory is full; " + left.get(0).getAmount() + " did not fit");
    }

    /** Adds the stacks of a MAT:n,MAT:n… list. */
    private static void fill(Inventory inv, String list) {
        for (String entry : list.split(",")) {
            // Each entry must be MAT:n. "STONE:64,DIRT:3" adds 64 stone, then 3 dirt, and an entry
            // without ":n" throws.
            String[] mn = entry.split(":");
            inv.addItem(new ItemStack(material(mn[0]), Integer.parseInt(mn[1])));
        }
    }

    static Material material(String name) {
        // Names are upper-cased first, so "stone" works. An unknown name makes valueOf throw
        // IllegalArgumentException.
        return Material.valueOf(name.toUpperCase(Locale.ROOT));
    }

    private void hold(StandinPlayer p, int slot) {
        // Only hotbar slots can be held.
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("slot must be 0-8");
        StandinPlayerInventory inv = (StandinPlayerInventory) p.getInventory();
        // The event carries the old and new slot. The held slot changes only after the listeners
        // have run, and only when none cancelled it.
        PlayerItemHeldEvent event = new PlayerItemHeldEvent(p, inv.getHeldItemSlot(), slot);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) inv.setHeldItemSlot(slot);
    }

    private static Block block(World world, String[] w, int from) {
        // Reads three integer coordinates starting at index from; with from = 2 it reads w[2],
        // w[3] and w[4].
        return world.getBlockAt(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    /** The held stack itself; holding nothing is a mistake in the line. */
    private static ItemStack held(StandinPlayer p) {
        // The main hand is never null but may be air, so emptiness is checked. The stack itself is
        // returned, so amount changes made by callers show in the inventory, which place and
        // bucket rely on.
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand.isEmpty()) throw new IllegalArgumentException(p.getName() + " holds nothing");
        return hand;
    }

    private static String describe(ItemStack item) {
        return item.getType() + " x" + item.getAmount();
    }

    /** setblock <x> <y> <z> <MATERIAL> [MAT:n,…] — in the default world; the list fills a container. */
    private void setblock(String[] w) {
        // The block is taken from the first world in the server's list.
        Block block = block(server.getWorlds().get(0), w, 1);
        block.setType(material(w[4]));
        // The type is set first, so the block state read here is that of the new block. A list on
        // a block that is no Container throws ClassCastException.
        if (w.length > 5) fill(((Container) block.getState()).getInventory(), w[5]);
    }

    /** use <player> left|right [<x> <y> <z> [face]] — a right click on a container that nothing cancelled opens it. */
    private void use(StandinPlayer p, String[] w) {
        // Any word other than "right" is a left click.
        boolean right = w[2].equalsIgnoreCase("right");
        // A block is targeted only when three coordinates follow (six words or more); otherwise
        // the click is into air.
        Block block = w.length > 5 ? block(p.getWorld(), w, 3) : null;
        // A seventh word names the face; otherwise the face toward the player's eyes is computed.
        BlockFace face = block == null ? null : w.length > 6 ? BlockFace.valueOf(w[6].toUpperCase(Locale.ROOT)) : faceToward(block, p);
        Action action = block == null ? (right ? Action.RIGHT_CLICK_AIR : Action.LEFT_CLICK_AIR)
                : right ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK;
        ItemStack hand = p.getInventory().getItemInMainHand();
        // An empty hand is passed as null rather than as an air stack.
        PlayerInteractEvent event = new PlayerInteractEvent(p, action, hand.isEmpty() ? null : hand, block, face, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
        // The container opens only for a right click on a block when the event is not cancelled
        // and useInteractedBlock is not DENY.
        if (right && block != null && !event.isCancelled() && event.useInteractedBlock() != Event.Result.DENY
                && block.getState() instanceof Container container) {
            p.openInventory(container.getInventory());
        }
    }

    /** The face of the block on the side of the player's eyes (the axis they are furthest along); NORTH from inside it. */
    private static BlockFace faceToward(Block block, StandinPlayer p) {
        Location eye = p.getEyeLocation();
        // Offsets run from the block's centre. With the eye at (10.5, 65.6, 3.5) and the block at
        // (10, 64, 3), dx = 0, dy = 1.1 and dz = 0, so the face is UP.
        double dx = eye.getX() - block.getX() - 0.5, dy = eye.getY() - block.getY() - 0.5, dz = eye.getZ() - block.getZ() - 0.5;
        double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
        // Every offset within 0.5 means the eyes are inside the block, and NORTH is returned.
        if (Math.max(ax, Math.max(ay, az)) <= 0.5) return BlockFace.NORTH;
        // On ties the x axis wins over y and z, and y wins over z.
        if (ax >= ay && ax >= az) return dx > 0 ? BlockFace.EAST : BlockFace.WEST;
        if (ay >= az) return dy > 0 ? BlockFace.UP : BlockFace.DOWN;
        return dz > 0 ? BlockFace.SOUTH : BlockFace.NORTH;
    }

    /** place <player> <x> <y> <z> — the held block is set, BlockPlaceEvent, undone when cancelled, else one is used up. */
    private void place(StandinPlayer p, Block block) {
        ItemStack hand = held(p);
        // The held item must be a block material, or the line fails.
        if (!hand.getType().isBlock()) throw new IllegalArgumentException(hand.getType() + " is no block");
        // The old block data is kept so that a cancelled place can restore it exactly.
        BlockData before = block.getBlockData();
        // The block is set before the event, so listeners see it already placed.
        block.setType(hand.getType());
        BlockPlaceEvent event = new BlockPlaceEvent(block, hand, p);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            block.setBlockData(before);
            server.print("[console] place cancelled");
        } else {
            // This changes the live stack in the hand; at amount 0 the stack counts as empty.
            hand.setAmount(hand.getAmount() - 1);
        }
    }

    /** drop <player> — the held stack becomes an item at the player, then PlayerDropItemEvent; a cancelled drop goes back. */
    private void drop(StandinPlayer p) {
        StandinPlayerInventory inv = (StandinPlayerInventory) p.getInventory();
        ItemStack hand = held(p);
        // The hand is emptied before the event, so listeners see the item only as the dropped
        // entity.
        inv.setItemInMainHand(null);
        StandinItemEntity item = ((StandinWorld) p.getWorld()).add(new StandinItemEntity(p.getLocation(), hand));
        PlayerDropItemEvent event = new PlayerDropItemEvent(p, item);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            item.remove();
            // The entity's stack is returned, not the original hand, so changes a listener made to
            // the dropped item are kept.
            inv.setItemInMainHand(item.getItemStack());
            server.print("[console] drop cancelled");
        } else {
            server.print("[console] dropped " + shortId(item) + " " + describe(item.getItemStack()));
        }
    }

    private static StandinArrow arrow(StandinPlayer shooter) {
        // The arrow is not added to any world; it only serves as the damager of one hit.
        return new StandinArrow(shooter.getEyeLocation(), shooter);
    }

    /** A player name or crystal:<id>. */
    private Entity entity(String name) {
        // The 8 characters of "crystal:" are cut off before the id is looked up.
        return name.startsWith("crystal:") ? find(name.substring(8), StandinCrystal.class) : online(name);
    }

    /** The entity of that kind whose UUID starts with the id (the 8-character form that is printed). */
    private Entity find(String id, Class<? extends Entity> type) {
        for (World world : server.getWorlds()) {
            for (Entity e : ((StandinWorld) world).entities()) {
                // The id is lower-cased and compared as a prefix of the UUID text. Worlds and
                // entities are searched in order, and the first match wins, so a prefix shared by
                // several entities picks the first one found.
                if (type.isInstance(e) && e.getUniqueId().toString().startsWith(id.toLowerCase(Locale.ROOT))) return e;
            }
        }
        throw new IllegalArgumentException("no " + type.getSimpleName() + " " + id);
    }

    private static String shortId(Entity e) {
        // The first 8 characters of the UUID, which are the form that find accepts.
        return e.getUniqueId().toString().substring(0, 8);
    }

    /** hit <damager> <victim> — EntityDamageByEntityEvent; a crystal hit that nothing cancelled explodes. */
    private void hit(Entity damager, Entity victim) {
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(damager, victim);
        server.getPluginManager().callEvent(event);
        // Only an uncancelled hit on a crystal goes any further; other uncancelled hits have no
        // effect here.
        if (event.isCancelled()) {
            server.print("[console] hit cancelled");
        } else if (victim instanceof StandinCrystal crystal) {
            // The crystal is removed before the chained hits are fired.
            crystal.remove();
            server.print("[console] crystal " + shortId(crystal) + " exploded");
            Location at = crystal.getLocation();
            for (Player p : server.getOnlinePlayers()) {
                Location l = p.getLocation();
                double dx = l.getX() - at.getX(), dy = l.getY() - at.getY(), dz = l.getZ() - at.getZ();
                // Each online player in the same world within 6 blocks is hit (squared distance 36
                // or less) by the crystal, with its own cancellable event. An offset of (4, 4, 0)
                // gives 32, a hit; (5, 4, 0) gives 41, no hit. Players are never crystals, so the
                // chain goes only one level deep.
                if (l.getWorld() == at.getWorld() && dx * dx + dy * dy + dz * dz <= 36) hit(crystal, p);
            }
        }
    }

    /** crystal <x> <y> <z> — an end crystal in the default world. */
    private void crystal(String[] w) {
        StandinWorld world = (StandinWorld) server.getWorlds().get(0);
        Location at = new Location(world, Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
        // The printed short id is what "hit <damager> crystal:<id>" takes later.
        server.print("[console] crystal " + shortId(world.add(new StandinCrystal(at))));
    }

    /** kill <victim> [killer] — PlayerDeathEvent with the inventory as drops; then the drops spawn and the inventory is cleared. */
    private void kill(StandinPlayer victim, StandinPlayer killer) {
        List<ItemStack> drops = new ArrayList<>();
        // The drops are clones of the non-null slots, so listeners that edit the drop list do not
        // touch the inventory.
        for (ItemStack stack : victim.getInventory().getContents()) if (stack != null) drops.add(stack.clone());
        // The killer is set only for the event and cleared afterwards; a null killer means no
        // killer.
        victim.setKiller(killer);
        PlayerDeathEvent event = new PlayerDeathEvent(victim, drops);
        server.getPluginManager().callEvent(event);
        // The inventory is cleared after the event in every case. Only the entries still in
        // getDrops then spawn, so a listener that removes one keeps that item from dropping.
        victim.getInventory().clear();
        for (ItemStack drop : event.getDrops()) victim.getWorld().dropItemNaturally(victim.getLocation(), drop);
        victim.setKiller(null);
        server.print("[console] " + victim.getName() + " died; " + event.getDrops().size() + " drops");
    }

    /** One line per item entity: id material xamount at world x y z */
    private void items() {
        boolean any = false;
        for (World world : server.getWorlds()) {
            for (Entity e : ((StandinWorld) world).entities()) {
                if (!(e instanceof Item item)) continue;
                any = true;
                Location l = item.getLocation();
                // Locale.ROOT makes the one-decimal coordinates always use a dot.
                server.print(String.format(Locale.ROOT, "[items] %s %s at %s %.1f %.1f %.1f", shortId(item),
                        describe(item.getItemStack()), world.getName(), l.getX(), l.getY(), l.getZ()));
            }
        }
        if (!any) server.print("[items] (none)");
    }

    /** pickup <player|hopper> <id> — EntityPickupItemEvent or InventoryPickupItemEvent, then the item moves. */
    private void pickup(String who, StandinItemEntity item) {
        boolean hopper = who.equalsIgnoreCase("hopper");
        ItemStack stack = item.getItemStack();
        // A hopper pickup uses a new 5-slot inventory with no holder for each line, so nothing
        // carries over between lines.
        Inventory into = hopper ? new StandinInventory(null, 5, Component.text("Item Hopper")) : online(who).getInventory();
        // The player event is told, before anything moves, how many items will not fit in storage.
        Event event = hopper ? new InventoryPickupItemEvent(into, item) : new EntityPickupItemEvent(online(who), item, remaining(into, stack));
        server.getPluginManager().callEvent(event);
        if (((Cancellable) event).isCancelled()) {
            server.print("[console] pickup cancelled");
            return;
        }
        // The amount is read before addItem, so taken is the original amount minus the leftover.
        // 20 stone with room for 15 leaves {0: 5}; the entity keeps 5 and 15 are reported taken.
        int amount = stack.getAmount();
        Map<Integer, ItemStack> left = into.addItem(stack);
        // The entity is removed only when everything fit; otherwise it keeps the leftover stack.
        if (left.isEmpty()) item.remove(); else item.setItemStack(left.get(0));
        int taken = amount - (left.isEmpty() ? 0 : left.get(0).getAmount());
        server.print("[" + (hopper ? "hopper" : online(who).getName()) + "] picked up " + stack.getType() + " x" + taken);
    }

    /** How many of the stack a player's storage slots (0-35) cannot take. */
    private static int remaining(Inventory inv, ItemStack stack) {
        int room = 0;
        // Only slots 0-35 count, so armour and off-hand slots are ignored.
        for (int s = 0; s < 36; s++) {
            ItemStack held = inv.getItem(s);
            // An empty slot adds a full max stack of room, a similar stack adds its free space,
            // and any other stack adds nothing. At max 64, with one slot holding 60 of the same
            // item and all others full of other items, room is 4, so picking up 10 returns 6.
            room += held == null ? stack.getMaxStackSize() : held.isSimilar(stack) ? Math.max(0, stack.getMaxStackSize() - held.getAmount()) : 0;
        }
        return Math.max(0, stack.getAmount() - room);
    }

    /** prepare <player> anvil|grindstone|craft — the held stack in that inventory, a copy of it as the result. */
    private void prepare(StandinPlayer p, String kind) {
        ItemStack hand = held(p);
        if (kind.equals("craft")) {
            StandinCraftingInventory grid = new StandinCraftingInventory(p);
            // The live hand stack goes into slot 1 of the grid, and the result is a copy of it.
            grid.setItem(1, hand);
            grid.setResult(hand.clone());
            CraftItemEvent event = new CraftItemEvent(new StandinInventoryView(grid, p.getInventory(), p, grid.title()), ClickType.LEFT);
            server.getPluginManager().callEvent(event);
            // The result is read after the listeners have run, so their changes show; nothing is
            // used up either way.
            server.print("[console] craft " + (event.isCancelled() ? "cancelled" : "result: " + describe(grid.getResult())));
            return;
        }
        // The anvil and grindstone titles differ, so listeners can tell the screens apart. Slot 0
        // holds the hand, and slot 2 receives the result.
        StandinInventory top = new StandinInventory(null, 3, Component.text(kind.equals("anvil") ? "Repair & Name" : "Repair & Disenchant"));
        top.setItem(0, hand);
        StandinInventoryView view = new StandinInventoryView(top, p.getInventory(), p, top.title());
        PrepareInventoryResultEvent event = switch (kind) {
            case "anvil" -> new PrepareAnvilEvent(view, hand.clone());
            case "grindstone" -> new PrepareGrindstoneEvent(view, hand.clone());
            // Any other word is refused only here, after the view has already been built.
            default -> throw new IllegalArgumentException("anvil, grindstone or craft");
        };
        server.getPluginManager().callEvent(event);
        // The result comes from the event, so a listener that sets it to null leaves slot 2 empty.
        top.setItem(2, event.getResult());
        server.print("[console] " + kind + " " + (event.getResult() == null ? "no result" : "result: " + describe(event.getResult())));
    }

    /** bucket <player> fill|empty <x> <y> <z> — a held BUCKET takes water or lava; a full one places it. */
    private void bucket(StandinPlayer p, String mode, Block block) {
        boolean fill = mode.equals("fill");
        if (!fill && !mode.equals("empty")) throw new IllegalArgumentException("fill or empty");
        ItemStack hand = held(p);
        // For empty, any bucket other than LAVA_BUCKET maps to WATER; the check below refuses
        // other items.
        Material fluid = fill ? block.getType() : hand.getType() == Material.LAVA_BUCKET ? Material.LAVA : Material.WATER;
        // Because && binds tighter than ||, fill fails when the hand is no BUCKET, or when the
        // block is neither water nor lava.
        if (fill ? hand.getType() != Material.BUCKET || fluid != Material.WATER && fluid != Material.LAVA
                : hand.getType() != Material.WATER_BUCKET && hand.getType() != Material.LAVA_BUCKET) {
            throw new IllegalArgumentException(fill ? "fill needs a BUCKET and water or lava" : "empty needs a WATER_BUCKET or LAVA_BUCKET");
        }
        PlayerBucketEvent event = fill ? new PlayerBucketFillEvent(p, block) : new PlayerBucketEmptyEvent(p, block);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.print("[console] bucket " + (fill ? "fill" : "empty") + " cancelled");
            return;
        }
        // Filling turns the block to air, and emptying places the fluid.
        block.setType(fill ? Material.AIR : fluid);
        Material now = !fill ? Material.BUCKET : fluid == Material.LAVA ? Material.LAVA_BUCKET : Material.WATER_BUCKET;
        hand.setAmount(hand.getAmount() - 1);
        // One bucket of the held stack is used up. When the stack runs out, the new bucket takes
        // the hand; otherwise it goes into the inventory. Holding 3 buckets and filling from water
        // leaves 2 in hand and adds a WATER_BUCKET.
        if (hand.isEmpty()) ((StandinPlayerInventory) p.getInventory()).setItemInMainHand(new ItemStack(now));
        else p.getInventory().addItem(new ItemStack(now));
        server.print("[console] bucket " + (fill ? "filled" : "emptied") + "; " + p.getName() + " has a " + now);
    }

    /** wear <player> — PlayerItemDamageEvent for the held stack; when not cancelled its damage rises by 1. */
    private void wear(StandinPlayer p) {
        ItemStack hand = held(p);
        PlayerItemDamageEvent event = new PlayerItemDamageEvent(p, hand, 1);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.print("[console] wear cancelled");
            return;
        }
        // Items whose meta is not Damageable throw ClassCastException here. The meta is a copy, so
        // setItemMeta is what stores the new damage.
        Damageable meta = (Damageable) hand.getItemMeta();
        // The listener's damage is used, not a fixed 1; damage 10 with an unchanged event becomes
        // 11.
        meta.setDamage(meta.getDamage() + event.getDamage());
        hand.setItemMeta(meta);
        server.print("[console] " + hand.getType() + " damage " + meta.getDamage());
    }

    /** One line per non-empty slot: slot material xamount name | lore… */
    private void inv(StandinPlayer p, boolean own) {
        // The own inventory is shown when it is asked for or when no view is open; otherwise the
        // top inventory of the open screen is shown.
        Inventory inv = own || !p.hasOpenView() ? p.getInventory() : p.getOpenInventory().getTopInventory();
        boolean any = false;
        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack item = inv.getItem(slot);
            if (item == null || item.isEmpty()) continue;
            any = true;
            StringBuilder sb = new StringBuilder("[inv] " + slot + " " + item.getType() + " x" + item.getAmount());
            ItemMeta meta = item.getItemMeta();
            // The display name and each lore line are printed as plain text, for example "[inv] 0
            // DIAMOND_SWORD x1 Blade | first line".
            if (meta != null && meta.hasDisplayName()) sb.append(' ').append(plain(meta.displayName()));
            if (meta != null && meta.hasLore()) for (Component l : meta.lore()) sb.append(" | ").append(plain(l));
            server.print(sb.toString());
        }
        if (!any) server.print("[inv] (empty)");
    }

    /** click <player> <slot> [shift] [right] [bottom] */
    private void click(StandinPlayer p, String[] w) {
        // The flags may follow the slot in any order; words that are not known flags are ignored.
        List<String> flags = Arrays.asList(w).subList(3, w.length);
        boolean shift = flags.contains("shift"), right = flags.contains("right"), bottom = flags.contains("bottom");
        InventoryView view = p.getOpenInventory();
        // Without "bottom", the slot number is read in the top inventory.
        Inventory clicked = bottom ? view.getBottomInventory() : view.getTopInventory();
        int slot = Integer.parseInt(w[2]);
        ClickType type = shift ? (right ? ClickType.SHIFT_RIGHT : ClickType.SHIFT_LEFT) : right ? ClickType.RIGHT : ClickType.LEFT;
        InventoryClickEvent event = new InventoryClickEvent(view, clicked, slot, type);
        server.getPluginManager().callEvent(event);
        // Only an uncancelled shift click in the bottom inventory moves anything; every other
        // click just fires the event.
        if (event.isCancelled() || !shift || !bottom) return;
        ItemStack stack = clicked.getItem(slot);
        if (stack == null || stack.isEmpty()) return;
        // A copy goes to the top inventory, and the clicked slot keeps the leftover or is cleared.
        // From 64 with room for 40, the top inventory gets 40 and the slot keeps 24.
        Map<Integer, ItemStack> left = view.getTopInventory().addItem(stack.clone());
        clicked.setItem(slot, left.isEmpty() ? null : left.get(0));
    }

    /** Ticks the server for that long at 20 ticks a second in real time. */
    private void waitSeconds(double seconds) {
        // Seconds are rounded to ticks, so 1.26 seconds gives 25 ticks and 0.02 gives 0.
        long ticks = Math.round(seconds * 20);
        long next = System.nanoTime();
        for (long i = 0; i < ticks; i++) {
            server.tick();
            // Deadlines are fixed 50 ms steps from the start, so the time spent in a tick does not
            // pile up. When behind schedule, the loop skips sleeping and catches up.
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    // The remainder below one millisecond is passed as nanoseconds, always within
                    // 0-999999.
                    Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                } catch (InterruptedException ex) {
                    // The interrupt flag is restored and the wait ends early, keeping the ticks
                    // already run.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    static String plain(Component c) {
        // Adventure's plain serializer drops colours and styling and keeps only the text.
        return PlainTextComponentSerializer.plainText().serialize(c);
    }
}
