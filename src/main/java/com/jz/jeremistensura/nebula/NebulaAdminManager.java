/*
 * Static administrator operations for Nebulas, each working on the shared NebulaSavedData reached
 * through NebulaManager.data. They cover creating, deleting and renaming a Nebula, changing its
 * members and leader, adjusting prestige, level and treasury, moving its headquarters, and
 * changing a player's coins. Most look a Nebula up by a text reference with NebulaManager.find and
 * return 0 when it is missing or the input fails a check. On success they change the Nebula's
 * fields directly, often log the change on the Nebula, mark the saved data dirty and return 1.
 * Delete, rename, leader changes and relocation take a NebulaManager.backup before changing
 * anything.
 */
package com.jz.jeremistensura.nebula;

import com.jz.jeremistensura.config.NebulaConfig;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds only static methods; the private constructor stops instances from being made.
 */
public final class NebulaAdminManager {
    private NebulaAdminManager() {
    }

    /**
     * Checks run in this order: the founder must be non-null and in no Nebula, the name and tag
     * must pass the format checks, and both must be unique. After that the Nebula is stored and
     * its headquarters established. Failures return whatever NebulaManager.fail returns for the
     * founder; success returns 1.
     */
    public static int create(
        ServerPlayer founder,
        String name,
        String tag,
        String description,
        String emblem,
        String primary,
        String secondary,
        String recruitment,
        String alignment,
        String dimension
    ) {
        if (founder == null || NebulaManager.membership(founder) != null) {
            return NebulaManager.fail(founder, "That founder already belongs to a Nebula.");
        }
        NebulaSavedData data = NebulaManager.data(founder.getServer());
        int minimumNameLength = NebulaConfig.minimumNameLength();
        int maximumNameLength = NebulaConfig.maximumNameLength();
        // The cleaning limit is one above the maximum, and the explicit length checks below then
        // enforce the real bounds.
        String cleanName = NebulaManager.cleanText(name, maximumNameLength + 1);
        // Keeps only ASCII letters and digits, upper-cased, so a tag of "a-b c" becomes "ABC".
        String cleanTag = tag.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
        // Formatting is tested on the raw name and tag. The banned-name test is a substring match
        // on the lower-cased name, so entries must be lower case to match: "admin" rejects
        // "TheAdmins".
        if (hasFormatting(name)
            || hasFormatting(tag)
            || cleanName.length() < minimumNameLength
            || cleanName.length() > maximumNameLength
            || cleanTag.length() < 2
            || cleanTag.length() > 8
            || NebulaConfig.bannedNames().stream().anyMatch(cleanName.toLowerCase(Locale.ROOT)::contains)) {
            return NebulaManager.fail(
                founder,
                "Choose a permitted " + minimumNameLength + "-" + maximumNameLength + " character name and 2-8 character tag without formatting codes."
            );
        }
        // Case-insensitive uniqueness against every stored Nebula; a clash on either the name or
        // the tag alone is enough to refuse.
        if (data.nebulas().stream().anyMatch(value ->
                value.name().equalsIgnoreCase(cleanName) || value.shortTag().equalsIgnoreCase(cleanTag))) {
            return NebulaManager.fail(founder, "That Nebula name or tag already exists.");
        }

        // The second argument to parseColor is the fallback colour used for the primary and
        // secondary colours.
        Nebula nebula = Nebula.create(
            cleanName,
            cleanTag,
            NebulaManager.cleanText(description, 160),
            emblem,
            NebulaManager.parseColor(primary, 0x6D4CFF),
            NebulaManager.parseColor(secondary, 0xB388FF),
            Nebula.RecruitmentMode.parse(recruitment),
            Nebula.Alignment.parse(alignment),
            founder.getUUID(),
            founder.getGameProfile().getName(),
            System.currentTimeMillis()
        );
        // The Nebula is stored before its headquarters is established, so a failed establishment
        // must remove it again.
        data.add(nebula);
        if (!NebulaManager.adminEstablishHeadquarters(
            founder.getServer(),
            nebula,
            Nebula.Dimension.parse(dimension),
            founder.getUUID()
        )) {
            data.remove(nebula.id());
            return NebulaManager.fail(founder, "The requested Nebula dimension is unavailable.");
        }
        data.setDirty();
        // Refreshes the founder's visible tag now that the founder belongs to the new Nebula.
        NebulaManager.syncVisibleTag(founder);
        founder.sendSystemMessage(Component.literal("Administrator-created Nebula: " + nebula.name() + ".")
            .withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    /**
     * Returns 0 for an unknown reference. The backup is taken first. Only online members lose the
     * shared skill and name tag here. Diplomacy relations and portals are cleared before the
     * Nebula itself is removed from the saved data.
     */
    public static int delete(MinecraftServer server, String reference) {
        Nebula nebula = NebulaManager.find(server, reference);
        if (nebula == null) {
            return 0;
        }
        NebulaManager.backup(server, "admin_delete_" + nebula.id(), nebula.id());
        NebulaManager.forOnlineMembers(server, nebula, player -> {
            NebulaManager.removeSharedExtraSkill(player, nebula);
            NebulaManager.removeManagedNameTag(player);
        });
        NebulaDiplomacyManager.removeAllRelations(server, nebula);
        NebulaPortalManager.removeNebulaPortals(server, nebula.id());
        NebulaManager.data(server).remove(nebula.id());
        return 1;
    }

    /**
     * Uses the same name and tag rules as create but returns 0 instead of a message. The duplicate
     * check skips this Nebula, so it can keep its own name while changing only its tag.
     */
    public static int rename(MinecraftServer server, String reference, String name, String tag) {
        Nebula nebula = NebulaManager.find(server, reference);
        if (nebula == null) {
            return 0;
        }
        int minimumNameLength = NebulaConfig.minimumNameLength();
        int maximumNameLength = NebulaConfig.maximumNameLength();
        String cleanName = NebulaManager.cleanText(name, maximumNameLength + 1);
        String cleanTag = tag.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
        if (hasFormatting(name)
            || hasFormatting(tag)
            || cleanName.length() < minimumNameLength
            || cleanName.length() > maximumNameLength
            || cleanTag.length() < 2
            || cleanTag.length() > 8
            || NebulaConfig.bannedNames().stream().anyMatch(cleanName.toLowerCase(Locale.ROOT)::contains)) {
            return 0;
        }
        boolean duplicate = NebulaManager.all(server).stream().anyMatch(value ->
            !value.id().equals(nebula.id())
                && (value.name().equalsIgnoreCase(cleanName) || value.shortTag().equalsIgnoreCase(cleanTag))
        );
        if (duplicate) {
            return 0;
        }
        // The backup is taken only after every check has passed, just before the fields are
        // overwritten.
        NebulaManager.backup(server, "admin_rename_" + nebula.id(), nebula.id());
        nebula.name = cleanName;
        nebula.shortTag = cleanTag;
        nebula.log(System.currentTimeMillis(), null, "admin_rename", cleanName + " [" + cleanTag + "]");
        NebulaManager.data(server).setDirty();
        // Online members get the new tag shown at once.
        NebulaManager.forOnlineMembers(server, nebula, NebulaManager::syncVisibleTag);
        return 1;
    }

    /**
     * Returns false for null. Otherwise it finds a section sign anywhere, or an ampersand followed
     * by a colour or style code after lower-casing. "&aHi" and "&K" match; "&z" and "R&D" do not.
     */
    private static boolean hasFormatting(String value) {
        return value != null && (value.indexOf('\u00A7') >= 0
            || value.toLowerCase(Locale.ROOT).matches(".*&[0-9a-fk-or].*"));
    }

    /**
     * Refuses an unknown reference, a player already in any Nebula, or a full Nebula. The player
     * joins with the "member" role. onLogin is then run so the player gets the same setup as when
     * logging in.
     */
    public static int addMember(ServerPlayer player, String reference) {
        Nebula nebula = NebulaManager.find(player.getServer(), reference);
        if (nebula == null || NebulaManager.membership(player) != null || nebula.isFull()) {
            return 0;
        }
        nebula.members.put(
            player.getUUID(),
            new Nebula.Member(player.getUUID(), player.getGameProfile().getName(), "member", System.currentTimeMillis())
        );
        nebula.log(System.currentTimeMillis(), null, "admin_add_member", player.getGameProfile().getName());
        NebulaManager.data(player.getServer()).setDirty();
        NebulaManager.onLogin(player);
        return 1;
    }

    /**
     * The founder and the current leader can never be removed this way. The shared skill and name
     * tag are taken from the player before the member entry is deleted.
     */
    public static int removeMember(ServerPlayer player) {
        Nebula nebula = NebulaManager.membership(player);
        if (nebula == null || player.getUUID().equals(nebula.founder) || player.getUUID().equals(nebula.leader)) {
            return 0;
        }
        NebulaManager.removeSharedExtraSkill(player, nebula);
        NebulaManager.removeManagedNameTag(player);
        nebula.members.remove(player.getUUID());
        nebula.log(System.currentTimeMillis(), null, "admin_remove_member", player.getGameProfile().getName());
        NebulaManager.data(player.getServer()).setDirty();
        return 1;
    }

    /**
     * Removes the player only when their current Nebula is the very instance found by the
     * reference; the comparison is by identity, not by id.
     */
    public static int removeMember(
        MinecraftServer server,
        String reference,
        ServerPlayer player
    ) {
        Nebula expected = NebulaManager.find(server, reference);
        return expected == null
            || player == null
            || NebulaManager.membership(player) != expected
            ? 0 : removeMember(player);
    }

    /**
     * The target must already be a member of the referenced Nebula. A previous leader who is not
     * the founder drops to "executive". The new leader gets the "leader" role unless they are the
     * founder, whose role is left unchanged.
     */
    public static int setLeader(ServerPlayer player, String reference) {
        Nebula nebula = NebulaManager.find(player.getServer(), reference);
        if (nebula == null || nebula.member(player.getUUID()) == null) {
            return 0;
        }
        NebulaManager.backup(player.getServer(), "leadership_" + nebula.id(), nebula.id());
        Nebula.Member oldLeader = nebula.member(nebula.leader);
        if (oldLeader != null && !oldLeader.playerId.equals(nebula.founder)) {
            oldLeader.role = "executive";
        }
        nebula.leader = player.getUUID();
        if (!player.getUUID().equals(nebula.founder)) {
            nebula.member(player.getUUID()).role = "leader";
        }
        nebula.log(System.currentTimeMillis(), null, "admin_set_leader", player.getGameProfile().getName());
        NebulaManager.data(player.getServer()).setDirty();
        return 1;
    }

    /**
     * With set the amount replaces prestige; otherwise it is added with overflow protection.
     * Either way the result never goes below zero: 100 plus -250 gives 0. The level is then
     * recalculated from the new prestige.
     */
    public static int prestige(MinecraftServer server, String reference, long amount, boolean set) {
        Nebula nebula = NebulaManager.find(server, reference);
        if (nebula == null) {
            return 0;
        }
        nebula.prestige = set ? Math.max(0L, amount) : Math.max(0L, NebulaManager.safeAdd(nebula.prestige, amount));
        NebulaManager.recalculateLevel(server, nebula);
        nebula.log(System.currentTimeMillis(), null, "admin_prestige", (set ? "set " : "add ") + amount);
        NebulaManager.data(server).setDirty();
        return 1;
    }

    /**
     * The level is clamped to 1..5. Prestige is raised to at least that level's threshold but
     * never lowered. Going from 2 to 4 adds 2 headquarters upgrades and records a trigger of 2.
     * Lowering the level removes no upgrades, and the LEVEL trigger is recorded every time.
     */
    public static int level(MinecraftServer server, String reference, int level) {
        Nebula nebula = NebulaManager.find(server, reference);
        if (nebula == null) {
            return 0;
        }
        int previousLevel = nebula.level;
        nebula.level = Math.max(1, Math.min(5, level));
        nebula.prestige = Math.max(nebula.prestige, nebula.level <= 1
            ? 0L : NebulaConfig.prestigeForLevel(nebula.level));
        if (nebula.level > previousLevel) {
            nebula.headquartersUpgrades += nebula.level - previousLevel;
            NebulaManager.recordStoryTrigger(
                server, nebula, NebulaStories.Trigger.HEADQUARTERS_UPGRADES,
                nebula.level - previousLevel
            );
        }
        NebulaManager.recordStoryTrigger(
            server, nebula, NebulaStories.Trigger.LEVEL, nebula.level
        );
        NebulaManager.applyHeadquartersUpgrades(server, nebula);
        nebula.log(System.currentTimeMillis(), null, "admin_level", Integer.toString(nebula.level));
        NebulaManager.data(server).setDirty();
        return 1;
    }

    /**
     * The amount is added, so a negative value withdraws. Coins and story authority round it: 10
     * coins plus 2.6 gives 13. An unknown currency returns 0 without logging or marking dirty.
     */
    public static int treasury(MinecraftServer server, String reference, String currency, double amount) {
        Nebula nebula = NebulaManager.find(server, reference);
        if (nebula == null || !Double.isFinite(amount)) {
            return 0;
        }
        switch (Nebula.normalize(currency)) {
            case "coins" -> nebula.coins = Math.max(0L, NebulaManager.safeAdd(nebula.coins, Math.round(amount)));
            case "ep" -> nebula.treasuryEp = finiteTreasurySum(nebula.treasuryEp, amount);
            case "mp" -> nebula.treasuryMp = finiteTreasurySum(nebula.treasuryMp, amount);
            case "probability" -> nebula.treasuryProbability = finiteProbabilitySum(
                nebula.treasuryProbability, amount
            );
            case "authority", "story_authority" -> nebula.storyAuthority =
                Math.max(0L, NebulaManager.safeAdd(nebula.storyAuthority, Math.round(amount)));
            default -> {
                return 0;
            }
        }
        nebula.log(System.currentTimeMillis(), null, "admin_treasury", currency + " " + amount);
        NebulaManager.data(server).setDirty();
        return 1;
    }

    /**
     * A negative or non-finite current balance counts as zero. If the sum overflows to infinity,
     * the result is Double.MAX_VALUE for a positive amount and 0 otherwise. A result below zero is
     * floored to zero: 5 plus -8 gives 0.
     */
    private static double finiteTreasurySum(double current, double amount) {
        if (!Double.isFinite(amount)) {
            // Ignore a non-finite amount and only sanitize the current value.
            return Double.isFinite(current) ? Math.max(0.0D, current) : 0.0D;
        }
        double safeCurrent = Double.isFinite(current) ? Math.max(0.0D, current) : 0.0D;
        double updated = safeCurrent + amount;
        if (!Double.isFinite(updated)) {
            return amount > 0.0D ? Double.MAX_VALUE : 0.0D;
        }
        return Math.max(0.0D, updated);
    }

    /**
     * The cast truncates the fraction, so 10 plus 3.7 gives 13. A huge amount such as 1e12 is
     * capped at Integer.MAX_VALUE, and a negative current value counts as zero.
     */
    private static int finiteProbabilitySum(int current, double amount) {
        double updated = Math.max(0, current) + amount;
        if (!Double.isFinite(updated)) {
            return amount > 0.0D ? Integer.MAX_VALUE : 0;
        }
        return (int) Math.max(0.0D, Math.min(Integer.MAX_VALUE, updated));
    }

    /**
     * Refuses when the Nebula or an ally is in an active war, or when headquarters or relocation
     * are disabled in config. The backup comes before any change.
     */
    public static int relocate(MinecraftServer server, String reference, String dimensionReference) {
        Nebula nebula = NebulaManager.find(server, reference);
        Nebula.Dimension requestedDimension = Nebula.Dimension.parse(dimensionReference);
        if (nebula == null
            || NebulaWarManager.activeForNebulaOrAlly(server, nebula) != null
            || !NebulaConfig.headquartersEnabled()
            || !NebulaConfig.allowRelocation()) {
            return 0;
        }
        NebulaManager.backup(server, "relocation_" + nebula.id(), nebula.id());
        // Prefers an existing headquarters in the requested dimension, otherwise the first key the
        // headquarters map yields.
        Nebula.Dimension selectedDimension = nebula.headquarters.containsKey(requestedDimension)
            ? requestedDimension
            : nebula.headquarters.keySet().stream().findFirst().orElse(null);
        // With no headquarters at all, a new one is simply established, and this path writes no
        // relocation log entry.
        if (selectedDimension == null) {
            if (!NebulaManager.adminEstablishHeadquarters(server, nebula, requestedDimension, null)) {
                return 0;
            }
            return 1;
        }
        // The old headquarters is taken out before establishing the new one and put back if
        // establishing fails, so a failed move leaves the Nebula as it was.
        Nebula.Headquarters previous = nebula.headquarters.remove(selectedDimension);
        if (!NebulaManager.adminEstablishHeadquarters(
            server, nebula, requestedDimension, null
        )) {
            nebula.headquarters.put(selectedDimension, previous);
            NebulaManager.data(server).setDirty();
            return 0;
        }
        nebula.log(
            System.currentTimeMillis(), null, "admin_relocation",
            selectedDimension.display() + " -> " + requestedDimension.display()
        );
        NebulaManager.data(server).setDirty();
        return 1;
    }

    /**
     * Picks the first dimension in enum order where the Nebula has no headquarters and relocates
     * there. Returns 0 when every dimension already has one.
     */
    public static int relocateAuto(MinecraftServer server, String reference) {
        Nebula nebula = NebulaManager.find(server, reference);
        if (nebula == null) {
            return 0;
        }
        Nebula.Dimension missing = Arrays.stream(Nebula.Dimension.values())
            .filter(value -> nebula.headquarters(value) == null)
            .findFirst()
            .orElse(null);
        return missing == null ? 0 : relocate(server, reference, missing.id());
    }

    /**
     * ADD and SET always report 1; REMOVE reports 1 only when CoinManager.take succeeds.
     */
    public static int coins(ServerPlayer player, long amount, Mode mode) {
        return switch (mode) {
            case ADD -> { CoinManager.add(player, amount); yield 1; }
            case REMOVE -> CoinManager.take(player, amount) ? 1 : 0;
            case SET -> { CoinManager.set(player, amount); yield 1; }
        };
    }

    /**
     * Selects how coins applies the amount to a player's balance.
     */
    public enum Mode {ADD, REMOVE, SET}
}
