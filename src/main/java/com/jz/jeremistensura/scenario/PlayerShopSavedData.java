/*
 * Keeps world-wide shop listings and per-owner deposits of coins, EP and stored item compounds in
 * one SavedData, loaded or created once from the overworld's data storage. Listings are keyed by a
 * random UUID and handed out sorted by creation time. Deposits collect what owners can later
 * withdraw in full or, for items, by index or by a validated quantity. Every method that changes
 * state calls setDirty so the storage writes it back. load rebuilds both maps and drops malformed
 * entries, while save writes them out with a data version and skips empty deposits. Item matching
 * reads each stored compound's "ItemId" and "Count" keys.
 */
package com.jz.jeremistensura.scenario;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved player shop listings and per-owner deposits of coins, EP and items. */
public final class PlayerShopSavedData extends SavedData {
    private static final String FILE = "jeremis_tensura_player_shop";
    /**
     * load compares this with the stored "DataVersion" and marks older data dirty so it is
     * rewritten in the current form.
     */
    private static final int DATA_VERSION = 1;
    /**
     * The no-argument constructor serves a missing file, and load serves an existing one.
     */
    private static final SavedData.Factory<PlayerShopSavedData> FACTORY =
            new SavedData.Factory<>(PlayerShopSavedData::new, PlayerShopSavedData::load);

    public enum PriceType { COINS, EP, ITEM }

    public record Listing(UUID id, UUID seller, String sellerName, CompoundTag stack,
                          PriceType priceType, double priceAmount, String priceItemId,
                          long createdAt) {
        /**
         * Normalizes every field. A blank name becomes "Unknown", a null stack becomes empty, a
         * null type becomes COINS, a NaN, infinite or negative price becomes 0 (so -5 gives 0),
         * and a null item id becomes "".
         */
        public Listing {
            sellerName = sellerName == null || sellerName.isBlank() ? "Unknown" : sellerName;
            // The stack is copied in here and copied out by the accessor, so no caller can change
            // a stored listing's item.
            stack = stack == null ? new CompoundTag() : stack.copy();
            priceType = priceType == null ? PriceType.COINS : priceType;
            priceAmount = Double.isFinite(priceAmount) ? Math.max(0D, priceAmount) : 0D;
            priceItemId = priceItemId == null ? "" : priceItemId;
        }

        public CompoundTag stack() {
            return stack.copy();
        }
    }

    /**
     * Fields are mutated in place by the deposit and take methods.
     */
    private static final class Deposit {
        long coins;
        double ep;
        final List<CompoundTag> items = new ArrayList<>();
    }

    /**
     * Insertion order is kept, so save writes listings and deposits in the order they were added
     * or loaded.
     */
    private final Map<UUID, Listing> listings = new LinkedHashMap<>();
    private final Map<UUID, Deposit> deposits = new LinkedHashMap<>();

    public static PlayerShopSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, FILE);
    }

    public List<Listing> listings() {
        // Sorts ascending by createdAt. The stream sort is stable, so equal timestamps keep
        // insertion order. The returned list cannot be modified.
        return listings.values().stream().sorted(Comparator.comparingLong(Listing::createdAt)).toList();
    }

    public List<Listing> listings(UUID seller) {
        if (seller == null) return List.of();
        // Filters the already sorted list, so a seller's listings come back oldest first. A null
        // seller gets an empty list.
        return listings().stream().filter(entry -> seller.equals(entry.seller())).toList();
    }

    public Listing listing(UUID id) {
        return id == null ? null : listings.get(id);
    }

    public UUID addListing(UUID seller, String sellerName, CompoundTag stack,
                           PriceType type, double amount, String itemId, long now, int maximumPerSeller) {
        // Returns null on any rejection. The cap counts the seller's current listings, so with a
        // maximum of 5 a seller who already has 5 is refused, and a maximum of 0 or less refuses
        // every listing.
        if (seller == null || stack == null || stack.isEmpty() || type == null
                || !Double.isFinite(amount) || amount <= 0D || listings(seller).size() >= maximumPerSeller) return null;
        UUID id;
        // Draws again on the unlikely event of an id already in use.
        do { id = UUID.randomUUID(); } while (listings.containsKey(id));
        listings.put(id, new Listing(id, seller, sellerName, stack, type, amount, itemId, now));
        setDirty();
        return id;
    }

    public Listing removeListing(UUID id) {
        // A null or unknown id returns null and leaves the data clean.
        Listing removed = id == null ? null : listings.remove(id);
        if (removed != null) setDirty();
        return removed;
    }

    public void depositCoins(UUID owner, long amount) {
        if (owner == null || amount <= 0L) return;
        Deposit deposit = deposit(owner);
        // This is a saturating add. Testing against the room left below Long.MAX_VALUE avoids the
        // overflow that coins + amount would cause: with coins at MAX-10, adding 25 pins the
        // balance at MAX.
        deposit.coins = amount > Long.MAX_VALUE - deposit.coins ? Long.MAX_VALUE : deposit.coins + amount;
        setDirty();
    }

    public long coinDeposit(UUID owner) {
        Deposit deposit = deposits.get(owner);
        return deposit == null ? 0L : Math.max(0L, deposit.coins);
    }

    /**
     * Returns the balance and zeroes it. The emptied Deposit stays in the map, and save omits it
     * once everything in it is empty.
     */
    public long takeCoinDeposit(UUID owner) {
        Deposit deposit = deposits.get(owner);
        if (deposit == null) return 0L;
        long value = Math.max(0L, deposit.coins);
        deposit.coins = 0L;
        if (value > 0L) setDirty();
        return value;
    }

    public void depositEp(UUID owner, double amount) {
        if (owner == null || !Double.isFinite(amount) || amount <= 0D) return;
        Deposit deposit = deposit(owner);
        // A negative stored value counts as 0 before adding, and the sum is capped at 1E18, so
        // 1E18-5 plus 100 stores 1E18.
        deposit.ep = Math.min(1E18, Math.max(0D, deposit.ep) + amount);
        setDirty();
    }

    public double epDeposit(UUID owner) {
        Deposit deposit = deposits.get(owner);
        // A non-finite or negative stored value reads as 0.
        return deposit == null || !Double.isFinite(deposit.ep) ? 0D : Math.max(0D, deposit.ep);
    }

    public double takeEpDeposit(UUID owner) {
        Deposit deposit = deposits.get(owner);
        if (deposit == null) return 0D;
        // The value goes through epDeposit, so a non-finite balance returns 0 even though it is
        // still cleared.
        double value = epDeposit(owner);
        deposit.ep = 0D;
        if (value > 0D) setDirty();
        return value;
    }

    public void depositItem(UUID owner, CompoundTag storedStack) {
        if (owner == null || storedStack == null || storedStack.isEmpty()) return;
        deposit(owner).items.add(storedStack.copy());
        setDirty();
    }

    public List<CompoundTag> itemDeposits(UUID owner) {
        Deposit deposit = deposits.get(owner);
        if (deposit == null) return List.of();
        // The caller gets copies in a list it cannot modify, so the stored items stay untouched.
        return deposit.items.stream().map(CompoundTag::copy).toList();
    }

    public CompoundTag takeItemDeposit(UUID owner, int index) {
        Deposit deposit = deposits.get(owner);
        // A bad owner or index returns an empty compound instead of throwing, so callers detect
        // failure with isEmpty.
        if (deposit == null || index < 0 || index >= deposit.items.size()) return new CompoundTag();
        CompoundTag removed = deposit.items.remove(index);
        setDirty();
        return removed.copy();
    }

    /**
     * Sums "Count" over stacks whose "ItemId" matches, treating negative counts as 0. The total is
     * kept in a long and clamped to Integer.MAX_VALUE.
     */
    public int depositedItemCount(UUID owner, String itemId) {
        Deposit deposit = deposits.get(owner);
        if (deposit == null || itemId == null) return 0;
        long count = 0L;
        for (CompoundTag stack : deposit.items) {
            if (itemId.equals(stack.getString("ItemId"))) {
                count += Math.max(0, stack.getInt("Count"));
            }
        }
        return (int)Math.min(Integer.MAX_VALUE, count);
    }

    /** Removes only validated quantities. Returning an empty list leaves the deposit unchanged. */
    public List<CompoundTag> takeItemPayment(UUID owner, String itemId, int requested) {
        if (owner == null || itemId == null || requested <= 0) return List.of();
        // The total is checked before anything is removed, so the loop below is sure to reach zero
        // remaining.
        if (depositedItemCount(owner, itemId) < requested) return List.of();
        Deposit deposit = deposits.get(owner);
        List<CompoundTag> taken = new ArrayList<>();
        int remaining = requested;
        // The index advances only when no entry was removed, because a removal shifts the next
        // entry down into position i.
        for (int i = 0; i < deposit.items.size() && remaining > 0;) {
            CompoundTag stored = deposit.items.get(i);
            if (!itemId.equals(stored.getString("ItemId"))) {
                i++;
                continue;
            }
            int available = Math.max(0, stored.getInt("Count"));
            // Zero-count matching entries are discarded as they are met.
            if (available <= 0) {
                deposit.items.remove(i);
                continue;
            }
            // Takes from each matching stack in order. Requesting 10 from stacks of 4 and 8 takes
            // 4 and removes the first stack, then takes 6 and leaves 2 in the second, returning
            // portions of 4 and 6.
            int amount = Math.min(remaining, available);
            CompoundTag portion = stored.copy();
            portion.putInt("Count", amount);
            taken.add(portion);
            remaining -= amount;
            if (amount == available) {
                deposit.items.remove(i);
            } else {
                stored.putInt("Count", available - amount);
                i++;
            }
        }
        setDirty();
        return taken;
    }

    private Deposit deposit(UUID owner) {
        // Creates the owner's Deposit on first use. Readers use deposits.get instead, so reading
        // alone never adds entries.
        return deposits.computeIfAbsent(owner, ignored -> new Deposit());
    }

    private static PlayerShopSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        PlayerShopSavedData data = new PlayerShopSavedData();
        ListTag storedListings = tag.getList("Listings", Tag.TAG_COMPOUND);
        for (int i = 0; i < storedListings.size(); i++) {
            CompoundTag stored = storedListings.getCompound(i);
            // Entries without an id, a seller or a stack compound are skipped.
            if (!stored.hasUUID("Id") || !stored.hasUUID("Seller") || !stored.contains("Stack", Tag.TAG_COMPOUND)) continue;
            PriceType type;
            // An unknown or empty price type string falls back to COINS, because valueOf throws
            // IllegalArgumentException for it.
            try { type = PriceType.valueOf(stored.getString("PriceType").toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException ignored) { type = PriceType.COINS; }
            Listing listing = new Listing(stored.getUUID("Id"), stored.getUUID("Seller"),
                    stored.getString("SellerName"), stored.getCompound("Stack"), type,
                    stored.getDouble("PriceAmount"), stored.getString("PriceItem"),
                    stored.getLong("CreatedAt"));
            // Listings with an empty stack or a non-positive price after normalization are
            // dropped. This covers stored negative or non-finite prices.
            if (!listing.stack().isEmpty() && listing.priceAmount() > 0D) data.listings.put(listing.id(), listing);
        }
        ListTag storedDeposits = tag.getList("Deposits", Tag.TAG_COMPOUND);
        for (int i = 0; i < storedDeposits.size(); i++) {
            CompoundTag stored = storedDeposits.getCompound(i);
            if (!stored.hasUUID("Owner")) continue;
            Deposit deposit = new Deposit();
            // Negative stored balances are raised to 0.
            deposit.coins = Math.max(0L, stored.getLong("Coins"));
            deposit.ep = Math.max(0D, stored.getDouble("EP"));
            ListTag items = stored.getList("Items", Tag.TAG_COMPOUND);
            for (int j = 0; j < items.size(); j++) deposit.items.add(items.getCompound(j).copy());
            data.deposits.put(stored.getUUID("Owner"), deposit);
        }
        // A missing version reads 0, which is below 1, so files from before versioning are marked
        // for rewrite.
        if (tag.getInt("DataVersion") < DATA_VERSION) data.setDirty();
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("DataVersion", DATA_VERSION);
        ListTag storedListings = new ListTag();
        for (Listing listing : listings.values()) {
            CompoundTag stored = new CompoundTag();
            stored.putUUID("Id", listing.id());
            stored.putUUID("Seller", listing.seller());
            stored.putString("SellerName", listing.sellerName());
            stored.put("Stack", listing.stack());
            stored.putString("PriceType", listing.priceType().name());
            stored.putDouble("PriceAmount", listing.priceAmount());
            stored.putString("PriceItem", listing.priceItemId());
            stored.putLong("CreatedAt", listing.createdAt());
            storedListings.add(stored);
        }
        tag.put("Listings", storedListings);
        ListTag storedDeposits = new ListTag();
        for (Map.Entry<UUID, Deposit> entry : deposits.entrySet()) {
            Deposit deposit = entry.getValue();
            // Owners with nothing to withdraw are not written, so after a full withdrawal they
            // vanish on the next reload.
            if (deposit.coins <= 0L && deposit.ep <= 0D && deposit.items.isEmpty()) continue;
            CompoundTag stored = new CompoundTag();
            stored.putUUID("Owner", entry.getKey());
            stored.putLong("Coins", Math.max(0L, deposit.coins));
            stored.putDouble("EP", Math.max(0D, deposit.ep));
            ListTag items = new ListTag();
            for (CompoundTag item : deposit.items) items.add(item.copy());
            stored.put("Items", items);
            storedDeposits.add(stored);
        }
        tag.put("Deposits", storedDeposits);
        return tag;
    }
}
