/*
 * Keeps a per-player Sponsor Storage of item counts and a Sponsor Shop of item listings, both
 * stored as NBT compound lists inside the player's constellation data. Every read decodes the
 * whole list into records, and every change rewrites the whole list through
 * ConstellationData.save. An incarnation can buy only from its permanent sponsor's shop, and only
 * while that sponsor is online. The buyer pays in mp, ep or probability, the sponsor is credited,
 * and then the listing is removed and the item is given to the buyer. Chat output carries
 * clickable components that suggest or run shop subcommands, and handlers return 1 on success or 0
 * through fail.
 */
package com.jz.jeremistensura.constellation;

import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.config.ConstellationItemWhitelist;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class SponsorEconomy {
    private static final String PD_STORAGE = "JeremisConstellationSponsorStorage";
    private static final String PD_SHOP = "JeremisConstellationSponsorShop";
    /**
     * The cap applies to the summed count of all stored items, not to each entry: 54 × 64 gives
     * 3456 items in total.
     */
    private static final int STORAGE_LIMIT = 54 * 64;
    /**
     * Checked before a listing is added, so a shop holds at most 27 listings.
     */
    private static final int SHOP_LIMIT = 27;

    private SponsorEconomy() {}

    /**
     * deposit keeps one entry per item id by merging counts into a single record.
     */
    public record StoredItem(String id, int count) {}

    /**
     * id is the full random UUID, but players refer to a listing by its 8-character prefix. The
     * price is a double and is rounded only for display.
     */
    public record Listing(UUID id, String itemId, int count, String currency, double price) {
        /**
         * Takes the first 8 hex characters of the UUID string. find matches by prefix, so this
         * works as an ID as long as no other listing shares the prefix.
         */
        public String shortId() {
            return id.toString().substring(0, 8);
        }

        /**
         * An unrecognised stored currency normalises to the empty string, which then shows as
         * blank.
         */
        public String currencyDisplay() {
            return normalizeCurrency(currency).toUpperCase(Locale.ROOT);
        }
    }

    /**
     * Reports success as a boolean instead of a chat message. It rejects ids that fail to parse,
     * items absent from the registry, non-positive counts and items outside the whitelist. For
     * example, 3400 stored plus 100 deposited is 3500, which is over 3456, so the deposit is
     * refused.
     */
    public static boolean deposit(ServerPlayer sponsor, String itemId, int count) {
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        if (id == null
                || !BuiltInRegistries.ITEM.containsKey(id)
                || count <= 0
                || !ConstellationItemWhitelist.isAllowed(id)) {
            return false;
        }
        List<StoredItem> items = storage(sponsor);
        int total = items.stream().mapToInt(StoredItem::count).sum();
        if (total + count > STORAGE_LIMIT) {
            return false;
        }
        // Sums every entry with this id, so duplicates already in the saved data collapse into one
        // entry on the next save.
        int existing = items.stream()
                .filter(value -> value.id().equals(itemId))
                .mapToInt(StoredItem::count)
                .sum();
        // Removing and re-adding moves the merged entry to the end of the list.
        items.removeIf(value -> value.id().equals(itemId));
        items.add(new StoredItem(itemId, existing + count));
        saveStorage(sponsor, items);
        return true;
    }

    /**
     * Entries with a blank id or a count of zero or less are skipped here. Because of that, they
     * vanish from the data at the next save.
     */
    public static List<StoredItem> storage(ServerPlayer sponsor) {
        List<StoredItem> result = new ArrayList<>();
        ListTag list = ConstellationData.data(sponsor).getList(PD_STORAGE, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            String id = tag.getString("Item");
            int count = tag.getInt("Count");
            if (!id.isBlank() && count > 0) result.add(new StoredItem(id, count));
        }
        return result;
    }

    public static int showStorage(ServerPlayer sponsor) {
        // The grade is checked only for viewing. withdraw and removeListing do not check it.
        if (RegressorCommand.constellationGrade(sponsor) < 1) {
            return fail(sponsor, "Sponsor Storage requires Historical-grade.");
        }
        List<StoredItem> items = storage(sponsor);
        sponsor.sendSystemMessage(Component.literal("Sponsor Storage:").withStyle(ChatFormatting.GOLD));
        if (items.isEmpty()) {
            sponsor.sendSystemMessage(Component.literal("Empty.").withStyle(ChatFormatting.GRAY));
        }
        for (StoredItem item : items) {
            // SUGGEST_COMMAND only pre-fills the chat box. The trailing space leaves the cursor
            // ready for the player to type a count.
            Component withdraw = Component.literal(" [WITHDRAW]").withStyle(style -> style
                    .withColor(ChatFormatting.GREEN)
                    .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                            "/jeremistensura shop withdraw " + item.id() + " ")));
            sponsor.sendSystemMessage(Component.literal(item.id() + " × " + item.count())
                    .withStyle(ChatFormatting.AQUA)
                    .append(withdraw));
        }
        return 1;
    }

    public static int withdraw(ServerPlayer sponsor, String itemId, int count) {
        if (count <= 0) return fail(sponsor, "Count must be positive.");
        List<StoredItem> items = storage(sponsor);
        // Takes the first entry with this id. deposit keeps a single entry per id, so that entry
        // holds the full amount.
        StoredItem found = items.stream().filter(value -> value.id().equals(itemId)).findFirst().orElse(null);
        if (found == null || found.count() < count) {
            return fail(sponsor, "Sponsor Storage does not contain that amount.");
        }
        // The entry is removed, and the remainder is re-added at the end. For example, with 64
        // stored and 10 withdrawn, an entry of 54 is appended.
        items.remove(found);
        if (found.count() > count) items.add(new StoredItem(found.id(), found.count() - count));
        // Storage is saved before the items are handed out, so the stored count is already reduced
        // when giveItem runs.
        saveStorage(sponsor, items);
        giveItem(sponsor, itemId, count);
        sponsor.sendSystemMessage(Component.literal("Withdrew " + itemId + " × " + count + ".")
                .withStyle(ChatFormatting.GREEN));
        return 1;
    }

    /**
     * Without a currency argument, the listing is priced in ep.
     */
    public static int addListing(ServerPlayer sponsor, double price) {
        return addListing(sponsor, "ep", price);
    }

    public static int addListing(ServerPlayer sponsor, String currency, double price) {
        if (RegressorCommand.constellationGrade(sponsor) < 1) {
            return fail(sponsor, "A Sponsor Shop requires Historical-grade.");
        }
        // Aliases such as "mana" or "prob" become canonical codes here. Anything unrecognised
        // becomes blank and is rejected on the next line.
        String normalizedCurrency = normalizeCurrency(currency);
        if (normalizedCurrency.isBlank()) {
            return fail(sponsor, "Currency must be mp, ep or probability.");
        }
        if (price <= 0.0D) return fail(sponsor, "The listing price must be positive.");
        List<Listing> listings = listings(sponsor);
        // The size check comes before the new listing is appended, which keeps the count at or
        // below SHOP_LIMIT.
        if (listings.size() >= SHOP_LIMIT) return fail(sponsor, "Your Sponsor Shop already has 27 listings.");
        ItemStack held = sponsor.getMainHandItem();
        if (held.isEmpty()) return fail(sponsor, "Hold the item stack you want to list in your main hand.");
        // The whole main-hand stack is listed. Only its registry id and count are recorded, and
        // giveItem later rebuilds plain stacks from those two values.
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(held.getItem());
        if (!ConstellationItemWhitelist.isAllowed(itemId)) {
            return fail(sponsor, itemId + " is not allowed by config/constellation_item_whitelist.toml.");
        }
        int count = held.getCount();
        listings.add(new Listing(UUID.randomUUID(), itemId.toString(), count, normalizedCurrency, price));
        // Shrinking by the full count empties the held stack. setChanged marks the inventory as
        // modified.
        held.shrink(count);
        sponsor.getInventory().setChanged();
        saveListings(sponsor, listings);
        // The price is shown rounded with Math.round, so 12.5 displays as 13 while the stored
        // price stays 12.5.
        sponsor.sendSystemMessage(Component.literal("Listed " + itemId + " × " + count + " for "
                        + Math.round(price) + " " + normalizedCurrency.toUpperCase(Locale.ROOT) + ".")
                .withStyle(ChatFormatting.GREEN));
        return 1;
    }

    public static int showOwnListings(ServerPlayer sponsor) {
        if (RegressorCommand.constellationGrade(sponsor) < 1) {
            return fail(sponsor, "A Sponsor Shop requires Historical-grade.");
        }
        sponsor.sendSystemMessage(Component.literal("Your Sponsor Shop:").withStyle(ChatFormatting.GOLD));
        List<Listing> listings = listings(sponsor);
        if (listings.isEmpty()) {
            sponsor.sendSystemMessage(Component.literal("No listings.").withStyle(ChatFormatting.GRAY));
        }
        for (Listing listing : listings) {
            Component remove = Component.literal(" [REMOVE]").withStyle(style -> style
                    .withColor(ChatFormatting.RED)
                    .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                            "/jeremistensura shop remove " + listing.shortId())));
            sponsor.sendSystemMessage(Component.literal("[" + listing.shortId() + "] " + listing.itemId()
                            + " × " + listing.count() + " — " + Math.round(listing.price()) + " "
                            + listing.currencyDisplay())
                    .withStyle(ChatFormatting.AQUA)
                    .append(remove));
        }
        return 1;
    }

    public static int removeListing(ServerPlayer sponsor, String idText) {
        List<Listing> listings = listings(sponsor);
        // find returns null both when nothing matches and when the prefix matches more than one
        // listing, so both cases share this message.
        Listing listing = find(listings, idText);
        if (listing == null) return fail(sponsor, "No unique listing matched that ID.");
        listings.remove(listing);
        saveListings(sponsor, listings);
        // The listing is saved as gone before the item is returned to the sponsor.
        giveItem(sponsor, listing.itemId(), listing.count());
        sponsor.sendSystemMessage(Component.literal("Listing removed. Item returned.")
                .withStyle(ChatFormatting.GREEN));
        return 1;
    }

    public static int viewSponsorShop(ServerPlayer incarnation) {
        // Only the permanent sponsor counts. An empty Optional becomes null, which fails on the
        // next line.
        UUID sponsorId = RegressorCommand.permanentSponsorOf(incarnation).orElse(null);
        if (sponsorId == null || incarnation.getServer() == null) {
            return fail(incarnation, "You do not have a Sponsor.");
        }
        // Listings live in the sponsor's own player data and are read through a ServerPlayer. An
        // offline sponsor therefore has no shop to show.
        ServerPlayer sponsor = incarnation.getServer().getPlayerList().getPlayer(sponsorId);
        if (sponsor == null) return fail(incarnation, "Your Sponsor must be online to use their shop.");
        List<Listing> listings = listings(sponsor);
        incarnation.sendSystemMessage(Component.literal(RegressorCommand.sponsorDisplay(sponsor) + " — Sponsor Shop:")
                .withStyle(ChatFormatting.GOLD));
        if (listings.isEmpty()) {
            incarnation.sendSystemMessage(Component.literal("No listings.").withStyle(ChatFormatting.GRAY));
        }
        for (Listing listing : listings) {
            Component buy = Component.literal(" [BUY]").withStyle(style -> style
                    .withColor(ChatFormatting.GREEN)
                    .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                            "/jeremistensura shop buy " + listing.shortId())));
            incarnation.sendSystemMessage(Component.literal("[" + listing.shortId() + "] " + listing.itemId()
                            + " × " + listing.count() + " — " + Math.round(listing.price()) + " "
                            + listing.currencyDisplay())
                    .withStyle(ChatFormatting.AQUA)
                    .append(buy));
        }
        return 1;
    }

    /**
     * Steps run in this order: find the listing, recheck the whitelist, charge the buyer, credit
     * the seller, remove the listing, then deliver. A failure at any step before the charge
     * changes nothing.
     */
    public static int buy(ServerPlayer incarnation, String idText) {
        UUID sponsorId = RegressorCommand.permanentSponsorOf(incarnation).orElse(null);
        if (sponsorId == null || incarnation.getServer() == null) {
            return fail(incarnation, "You do not have a Sponsor.");
        }
        ServerPlayer sponsor = incarnation.getServer().getPlayerList().getPlayer(sponsorId);
        if (sponsor == null) return fail(incarnation, "Your Sponsor must be online to complete a purchase.");
        List<Listing> listings = listings(sponsor);
        Listing listing = find(listings, idText);
        if (listing == null) return fail(incarnation, "That listing no longer exists.");
        ResourceLocation listedItem = ResourceLocation.tryParse(listing.itemId());
        // The whitelist is checked again at buy time, so a listing created while its item was
        // allowed can be blocked later. It can still be removed by its owner.
        if (!ConstellationItemWhitelist.isAllowed(listedItem)) {
            return fail(incarnation, "That listing is now blocked by config/constellation_item_whitelist.toml. Its owner can still remove it and recover the item.");
        }
        // payCurrency checks the balance before deducting anything. When it returns false, the
        // buyer, the seller and the listing are all left untouched.
        if (!payCurrency(incarnation, listing.currency(), listing.price())) {
            return fail(incarnation, "You do not have enough " + normalizeCurrency(listing.currency()).toUpperCase(Locale.ROOT) + ".");
        }
        String normalizedCurrency = normalizeCurrency(listing.currency());
        // The seller is credited in the listing's currency: ep goes through
        // RegressorCommand.addSponsorEp, probability through ConstellationData, and anything else
        // is added to the seller's magicules.
        if (normalizedCurrency.equals("ep")) {
            RegressorCommand.addSponsorEp(sponsor, listing.price());
        } else if (normalizedCurrency.equals("probability")) {
            ConstellationData.addProbability(sponsor, listing.price());
        } else {
            IExistence sellerExistence = TensuraStorages.getExistenceFrom(sponsor);
            sellerExistence.setMagicule(sellerExistence.getMagicule() + listing.price());
            sellerExistence.markDirty();
        }
        // The listing is removed from the sponsor's list and saved only after payment has
        // succeeded.
        listings.remove(listing);
        saveListings(sponsor, listings);
        giveItem(incarnation, listing.itemId(), listing.count());
        incarnation.sendSystemMessage(Component.literal("Purchased " + listing.itemId() + " × "
                        + listing.count() + " for " + Math.round(listing.price()) + " "
                        + listing.currencyDisplay() + ".")
                .withStyle(ChatFormatting.GREEN));
        sponsor.sendSystemMessage(Component.literal(incarnation.getGameProfile().getName()
                        + " purchased listing " + listing.shortId() + " for "
                        + Math.round(listing.price()) + " " + listing.currencyDisplay() + ".")
                .withStyle(ChatFormatting.GREEN));
        return 1;
    }

    /**
     * Entries with a blank item, a count of zero or less, or a non-positive price are dropped. A
     * missing or unknown currency falls back to ep.
     */
    public static List<Listing> listings(ServerPlayer sponsor) {
        List<Listing> result = new ArrayList<>();
        ListTag list = ConstellationData.data(sponsor).getList(PD_SHOP, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            try {
                // An entry saved without an Id receives a fresh random UUID on every read. Its
                // short ID can therefore change between reads until the list is saved again.
                UUID id = tag.hasUUID("Id") ? tag.getUUID("Id") : UUID.randomUUID();
                String item = tag.getString("Item");
                int count = tag.getInt("Count");
                double price = tag.getDouble("Price");
                String currency = normalizeCurrency(tag.getString("Currency"));
                if (currency.isBlank()) currency = "ep";
                if (!item.isBlank() && count > 0 && price > 0.0D) {
                    result.add(new Listing(id, item, count, currency, price));
                }
            } catch (IllegalArgumentException ignored) {}
        }
        return result;
    }

    /**
     * Returns only the stored item ids, without counts.
     */
    public static List<String> storageIds(ServerPlayer sponsor) {
        return storage(sponsor).stream().map(StoredItem::id).toList();
    }

    /**
     * Returns the 8-character prefixes that find accepts.
     */
    public static List<String> listingIds(ServerPlayer sponsor) {
        return listings(sponsor).stream().map(Listing::shortId).toList();
    }

    /**
     * Overwrites the whole storage list in a freshly read data compound and then persists that
     * compound.
     */
    private static void saveStorage(ServerPlayer sponsor, List<StoredItem> values) {
        ListTag list = new ListTag();
        for (StoredItem value : values) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Item", value.id());
            entry.putInt("Count", value.count());
            list.add(entry);
        }
        CompoundTag data = ConstellationData.data(sponsor);
        data.put(PD_STORAGE, list);
        ConstellationData.save(sponsor, data);
    }

    /**
     * Writes the currency in canonical form. The UUID is always written, which fixes the IDs of
     * entries that were loaded without one.
     */
    private static void saveListings(ServerPlayer sponsor, List<Listing> values) {
        ListTag list = new ListTag();
        for (Listing value : values) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Id", value.id());
            entry.putString("Item", value.itemId());
            entry.putInt("Count", value.count());
            entry.putString("Currency", normalizeCurrency(value.currency()));
            entry.putDouble("Price", value.price());
            list.add(entry);
        }
        CompoundTag data = ConstellationData.data(sponsor);
        data.put(PD_SHOP, list);
        ConstellationData.save(sponsor, data);
    }

    /**
     * Matching is by case-insensitive prefix and must be unique. For example, with IDs starting
     * "3fa8" and "3fb1", the text "3f" matches both and returns null, while "3fa" returns the
     * first.
     */
    private static Listing find(List<Listing> listings, String idText) {
        if (idText == null) return null;
        String normalized = idText.toLowerCase(Locale.ROOT);
        Listing found = null;
        for (Listing listing : listings) {
            if (listing.id().toString().toLowerCase(Locale.ROOT).startsWith(normalized)) {
                if (found != null) return null;
                found = listing;
            }
        }
        return found;
    }

    /**
     * Unknown or unparsable ids make this return without giving anything. The count is split into
     * stacks no larger than the item's default maximum stack size, so 150 of a 64-stack item gives
     * 64, 64 and 22.
     */
    private static void giveItem(ServerPlayer player, String idText, int count) {
        ResourceLocation id = ResourceLocation.tryParse(idText);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return;
        Item item = BuiltInRegistries.ITEM.get(id);
        for (int remaining = Math.max(0, count); remaining > 0;) {
            int part = Math.min(remaining, item.getDefaultMaxStackSize());
            ItemStack stack = new ItemStack(item, part);
            // Any stack the inventory refuses is dropped near the player rather than lost.
            if (!player.getInventory().add(stack)) player.drop(stack, false);
            remaining -= part;
        }
    }

    /**
     * These are the three canonical codes that normalizeCurrency can return.
     */
    public static List<String> currencies() {
        return List.of("mp", "ep", "probability");
    }

    /**
     * Trims and lowercases the input, then maps known aliases to "mp", "ep" or "probability". Null
     * or unknown input yields the empty string, which callers treat as invalid.
     */
    private static String normalizeCurrency(String currency) {
        if (currency == null) return "";
        String value = currency.trim().toLowerCase(Locale.ROOT);
        if (value.equals("magicule") || value.equals("magicules") || value.equals("mana")) return "mp";
        if (value.equals("existence") || value.equals("existence_points")) return "ep";
        if (value.equals("prob") || value.equals("probability")) return "probability";
        return value.equals("mp") || value.equals("ep") ? value : "";
    }

    /**
     * Each branch checks the balance before deducting and returns false without changing anything
     * when the balance is too low. Probability is deducted by adding a negative amount.
     */
    private static boolean payCurrency(ServerPlayer buyer, String currency, double amount) {
        String normalized = normalizeCurrency(currency);
        if (amount <= 0.0D || normalized.isBlank()) return false;
        IExistence existence = TensuraStorages.getExistenceFrom(buyer);
        if (normalized.equals("mp")) {
            if (existence.getMagicule() < amount) return false;
            existence.setMagicule(existence.getMagicule() - amount);
            existence.markDirty();
            return true;
        }
        if (normalized.equals("ep")) {
            if (existence.getEP() < amount) return false;
            existence.setEP(existence.getEP() - amount);
            existence.markDirty();
            return true;
        }
        if (normalized.equals("probability")) {
            if (ConstellationData.probability(buyer) < amount) return false;
            ConstellationData.addProbability(buyer, -amount);
            return true;
        }
        return false;
    }

    /**
     * Sends the message in red and returns 0, the failure result that command handlers pass back.
     */
    private static int fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }
}
