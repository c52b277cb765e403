/*
 * A generic server-driven list menu: the server builds a list of entries, each with a label,
 * detail text, action string and icon, and ships them to the client through an extended-menu
 * buffer. open serializes everything with write, and the client-side constructor reads it back
 * through readKind and readEntries in the same field order and with the same length caps, so both
 * sides must be changed together. When a button is clicked, clickMenuButton maps the button id to
 * an entry and hands that entry's action string to the handler chosen by the menu's Kind. For RULE
 * menus, ids past the end of the list select reverse mode.
 */
package com.jz.jeremistensura.gui;

import com.jz.jeremistensura.avatar.AvatarMenus;
import com.jz.jeremistensura.nebula.NebulaMenus;
import com.jz.jeremistensura.registry.ModMenus;
import com.jz.jeremistensura.returner.ReturnerManager;
import com.jz.jeremistensura.scenario.ScenarioShop;
import com.jz.jeremistensura.skill.AdaptorSkill;
import com.jz.jeremistensura.skill.DawnOfCreationManager;
import com.jz.jeremistensura.skill.DeadlySentencingManager;
import com.jz.jeremistensura.skill.DivineBlessingMenus;
import com.jz.jeremistensura.skill.OneForAllManager;
import com.jz.jeremistensura.skill.RegressorSkill;

import dev.architectury.registry.menu.MenuRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class TensuraListMenu extends AbstractContainerMenu {
    /**
     * Caps the entry count on both sides: write drops entries beyond it and readEntries clamps any
     * larger count it reads.
     */
    private static final int MAX_ENTRIES = 8192;
    private final Kind kind;
    private final String title;
    private final String subtitle;
    private final String context;
    private final List<Entry> entries;

    /**
     * Kinds travel as their ordinal, so client and server need the same order; inserting a value
     * shifts every later kind to a new number.
     */
    public enum Kind { SHOP, ADAPTOR, REGRESSOR, RULE, SCENARIO, ADMIN, STORY, RETURNER, BLESSING, NEBULA, HUB, ADMIN_HUB, SCENARIO_POPUP, AVATAR, ONE_FOR_ALL, COURT }

    /**
     * The action is the opaque string passed to the kind's handler, and a blank action makes the
     * entry do nothing when clicked; the three-argument form sets the icon to an empty string.
     */
    public record Entry(String label, String detail, String action, String icon) {
        public Entry(String label, String detail, String action) { this(label, detail, action, ""); }
    }

    /**
     * Client-side constructor: it reads the kind ordinal, title, subtitle, context and entries in
     * exactly the order write emits them, with matching limits of 256, 2048 and 2048.
     */
    public TensuraListMenu(int id, Inventory inventory, FriendlyByteBuf buf) {
        this(id, readKind(buf), buf.readUtf(256), buf.readUtf(2048), buf.readUtf(2048), readEntries(buf));
    }

    public TensuraListMenu(int id, Kind kind, String title, String subtitle, List<Entry> entries) { this(id, kind, title, subtitle, "", entries); }

    /**
     * Null arguments become SHOP, empty strings or an empty list, and the entries are copied into
     * a new ArrayList so later changes to the caller's list do not reach the menu.
     */
    public TensuraListMenu(int id, Kind kind, String title, String subtitle, String context, List<Entry> entries) {
        super(ModMenus.TENSURA_LIST_MENU.get(), id);
        this.kind = kind == null ? Kind.SHOP : kind;
        this.title = title == null ? "" : title;
        this.subtitle = subtitle == null ? "" : subtitle;
        this.context = context == null ? "" : context;
        this.entries = new ArrayList<>(entries == null ? List.of() : entries);
    }

    /**
     * There are 16 kinds, so the valid ordinals are 0 to 15; an ordinal such as -1 or 16 falls
     * back to SHOP rather than throwing.
     */
    private static Kind readKind(FriendlyByteBuf buf) {
        int ordinal = buf.readInt();
        Kind[] values = Kind.values();
        return ordinal < 0 || ordinal >= values.length ? Kind.SHOP : values[ordinal];
    }

    private static List<Entry> readEntries(FriendlyByteBuf buf) {
        // Example: a count of -3 reads as 0 and 20000 reads as 8192. The writer never sends more
        // than 8192, so the clamp only matters for malformed input.
        int size = Math.max(0, Math.min(MAX_ENTRIES, buf.readInt()));
        List<Entry> out = new ArrayList<>(size);
        // Each entry is four strings, in the order label, detail, action and icon, capped at 1024,
        // 4096, 1024 and 256, which mirrors the loop in write.
        for (int i = 0; i < size; i++) out.add(new Entry(buf.readUtf(1024), buf.readUtf(4096), buf.readUtf(1024), buf.readUtf(256)));
        return out;
    }

    /**
     * Serializes the menu for the client; each string is trimmed by fit before writeUtf so the
     * declared limits cannot be exceeded.
     */
    private static void write(FriendlyByteBuf buf, Kind kind, String title, String subtitle, String context, List<Entry> entries) {
        buf.writeInt((kind == null ? Kind.SHOP : kind).ordinal());
        buf.writeUtf(fit(title, 256), 256);
        buf.writeUtf(fit(subtitle, 2048), 2048);
        buf.writeUtf(fit(context, 2048), 2048);
        // A null list sends 0, and a list of 9000 entries sends only the first 8192.
        int size = Math.min(MAX_ENTRIES, entries == null ? 0 : entries.size());
        buf.writeInt(size);
        for (int i = 0; i < size; i++) {
            Entry e = entries.get(i);
            buf.writeUtf(fit(e.label(), 1024), 1024);
            buf.writeUtf(fit(e.detail(), 4096), 4096);
            buf.writeUtf(fit(e.action(), 1024), 1024);
            buf.writeUtf(fit(e.icon(), 256), 256);
        }
    }

    /**
     * Trims to max characters and turns null into an empty string; for example, a 300-character
     * title is sent as its first 256 characters.
     */
    private static String fit(String value, int max) {
        if (value == null) return "";
        return value.length() <= max ? value : value.substring(0, max);
    }

    public static void open(ServerPlayer player, Kind kind, String title, String subtitle, List<Entry> entries) { open(player, kind, title, subtitle, "", entries); }

    /**
     * Both copies are built from the same arguments: createMenu makes the server copy directly,
     * and write fills the buffer the client constructor reads. The display name uses a fixed
     * literal only when title is null.
     */
    public static void open(ServerPlayer player, Kind kind, String title, String subtitle, String context, List<Entry> entries) {
        MenuProvider provider = new MenuProvider() {
            @Override public Component getDisplayName() { return Component.literal(title == null ? "Sam's Tensura" : title); }
            @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player menuPlayer) { return new TensuraListMenu(id, kind, title, subtitle, context, entries); }
        };
        MenuRegistry.openExtendedMenu(player, provider, buf -> write(buf, kind, title, subtitle, context, entries));
    }

    public Kind kind() { return kind; }
    public String titleText() { return title; }
    public String subtitleText() { return subtitle; }
    public String context() { return context; }
    public List<Entry> entries() { return entries; }

    /**
     * The menu has no slots, so shift-clicking never moves anything.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    /**
     * The menu is not tied to a block or a distance, so it stays open until it is closed.
     */
    @Override public boolean stillValid(Player player) { return true; }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only the server copy acts on clicks; on the client this returns false.
        if (!(player instanceof ServerPlayer serverPlayer)) return false;
        // Ids past the entry list address the same entries in reverse mode
        boolean reverse = id >= entries.size();
        // Example with 5 entries: id 2 selects entry 2, id 7 selects entry 2 in reverse mode, and
        // id 10 maps to 5, which the next check rejects.
        int entryId = reverse ? id - entries.size() : id;
        if (entryId < 0 || entryId >= entries.size()) return false;
        String action = entries.get(entryId).action();
        if (action == null || action.isBlank()) return false;
        // Only RULE menus receive the reverse marker; for other kinds, a reverse id runs the
        // entry's normal action.
        if (reverse && kind == Kind.RULE) action += "|__reverse";
        // Each kind goes to exactly one handler, and that handler's boolean result becomes the
        // click result.
        if (kind == Kind.SHOP) return ScenarioShop.handleGuiAction(serverPlayer, action);
        if (kind == Kind.ADAPTOR) return handleAdaptor(serverPlayer, action);
        if (kind == Kind.REGRESSOR) return handleRegressor(serverPlayer, action);
        if (kind == Kind.RULE) return RuleTensuraMenus.handle(serverPlayer, action);
        if (kind == Kind.SCENARIO) return ScenarioTensuraMenus.handle(serverPlayer, action);
        if (kind == Kind.ADMIN) return DawnOfCreationManager.handleGuiAction(serverPlayer, action);
        if (kind == Kind.STORY) return StoryArchiveMenus.handle(serverPlayer, action);
        if (kind == Kind.RETURNER) return ReturnerManager.handleGuiAction(serverPlayer, action);
        if (kind == Kind.BLESSING) return DivineBlessingMenus.handle(serverPlayer, action);
        if (kind == Kind.NEBULA) return NebulaMenus.handle(serverPlayer, action);
        if (kind == Kind.HUB) return HubMenus.handlePlayer(serverPlayer, action);
        if (kind == Kind.ADMIN_HUB) return HubMenus.handleAdmin(serverPlayer, action);
        if (kind == Kind.SCENARIO_POPUP) return ScenarioTensuraMenus.handlePopup(serverPlayer, action);
        if (kind == Kind.AVATAR) return AvatarMenus.handle(serverPlayer, action);
        if (kind == Kind.ONE_FOR_ALL) return OneForAllManager.handleGuiAction(serverPlayer, action);
        if (kind == Kind.COURT) return DeadlySentencingManager.handleGui(serverPlayer, action);
        return false;
    }

    /**
     * Actions have the form verb|name, with a slot number added for slot. Splitting with -1 keeps
     * trailing empty fields, so "delete|" yields two parts with an empty name. Any recognised verb
     * returns true.
     */
    private static boolean handleAdaptor(ServerPlayer player, String action) {
        String[] parts = action.split("\\|", -1);
        if (parts.length < 2) return false;
        switch (parts[0]) {
            case "delete" -> AdaptorSkill.commandDelete(player, parts[1]);
            case "defend" -> AdaptorSkill.commandDefend(player, parts[1]);
            case "archive" -> AdaptorSkill.openArchiveSlotMenu(player, parts[1]);
            // Example: "slot|abc|3" archives "abc" into slot 3, while "slot|abc|x" returns false
            // because the number cannot be parsed.
            case "slot" -> { if (parts.length >= 3) try { AdaptorSkill.commandArchiveToSlot(player, parts[1], Integer.parseInt(parts[2])); } catch (NumberFormatException ignored) { return false; } }
            default -> { return false; }
        }
        return true;
    }

    /**
     * Verbs that need arguments do nothing when the arguments are missing, but they still count as
     * handled and return true; only unknown verbs return false.
     */
    private static boolean handleRegressor(ServerPlayer player, String action) {
        String[] parts = action.split("\\|", -1);
        if (parts.length == 0) return false;
        switch (parts[0]) {
            case "cycle_race" -> RegressorSkill.cycleArchiveCategory(player, "race");
            case "confirm" -> RegressorSkill.confirmArchive(player);
            case "open_initial" -> RegressorSkill.openInitialArchive(player);
            case "open_worldlines" -> RegressorSkill.openWorldlineArchive(player);
            case "open_transmission" -> RegressorSkill.openTransmissionMenu(player);
            // Unlike the other verbs, open_category is sent to RegressorTensuraMenus rather than
            // to RegressorSkill.
            case "open_category" -> { if (parts.length >= 2) RegressorTensuraMenus.openInitialCategory(player, parts[1]); }
            case "toggle" -> { if (parts.length >= 3) RegressorSkill.toggleArchiveSelection(player, parts[1], parts[2]); }
            case "priority" -> { if (parts.length >= 2) RegressorSkill.prioritizeTransmission(player, parts[1]); }
            default -> { return false; }
        }
        return true;
    }
}
