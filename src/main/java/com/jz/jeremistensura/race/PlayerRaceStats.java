/*
 * Keeps the Player race's rolled base MP and Aura, its stat points and its upgrade levels in a tag
 * nested under the player's persistent data, and turns the levels into attribute modifiers. Every
 * read goes through data(), which returns a copy, so a change lasts only once save() writes that
 * copy back. ensureStartingStats rolls the bases once. tick converts natural EP into points and
 * then calls apply. All modifier writes go through setModifier under fixed ids, so repeated calls
 * replace a modifier rather than stack a second one.
 */
package com.jz.jeremistensura.race;

import com.jz.jeremistensura.registry.ModRaces;
import com.mojang.datafixers.util.Pair;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * The Player race's rolled stats, upgrade levels and their attribute modifiers (guidebook II.1a).
 * Kept under PlayerPersisted so that they survive death; stat points are earned through natural EP.
 */
public final class PlayerRaceStats {
    private static final String PLAYER_PERSISTED = "PlayerPersisted";
    private static final String KEY = "JeremisPlayerRace";
    private static final String ROLLED = "Rolled";
    private static final String BASE_MP = "BaseMp";
    private static final String BASE_AP = "BaseAp";
    private static final String POINTS = "Points";
    /**
     * Highest point count ever granted from EP; tick grants only the amount above this mark.
     */
    private static final String EARNED = "EarnedPoints";
    /** Upgrade levels: +25 max HP (200 levels), +150 max SHP, +0.5 attack and +0.1 attack speed (100 levels), knockback (50). */
    private static final String HEALTH = "Health";
    private static final String SPIRITUAL_HEALTH = "SpiritualHealth";
    private static final String ATTACK = "Attack";
    private static final String KNOCKBACK = "Knockback";
    /**
     * One stat point per 10,000 EP, rounded down: 25,000 EP has earned 2 points.
     */
    private static final double EP_PER_POINT = 10_000.0D;

    /**
     * setModifier finds the existing modifier again by these ids, which is what lets each reapply
     * replace it. Changing an id leaves any modifier stored under the old id outside this class's
     * control.
     */
    private static final ResourceLocation HEALTH_ID = id("player_race_health");
    private static final ResourceLocation SPIRITUAL_HEALTH_ID = id("player_race_spiritual_health");
    private static final ResourceLocation ATTACK_ID = id("player_race_attack");
    private static final ResourceLocation ATTACK_SPEED_ID = id("player_race_attack_speed");
    private static final ResourceLocation KNOCKBACK_ID = id("player_race_knockback");
    private static final ResourceLocation SPRINT_ID = id("player_race_sprint");

    private PlayerRaceStats() {}

    /** Rolls the starting stats once; true when they were rolled just now. */
    public static boolean ensureStartingStats(ServerPlayer player) {
        CompoundTag data = data(player);
        // A missing Rolled flag reads as false, so a new player rolls; once it is set, the bases
        // are never rolled again.
        if (data.getBoolean(ROLLED)) return false;
        PlayerRace race = ModRaces.PLAYER.get();
        data.putBoolean(ROLLED, true);
        data.putDouble(BASE_MP, roll(player, race.getBaseMagiculeRange()));
        data.putDouble(BASE_AP, roll(player, race.getBaseAuraRange()));
        save(player, data);
        player.sendSystemMessage(Component.literal("Player Race rolled " + Math.round(data.getDouble(BASE_MP)) + " MP and "
                + Math.round(data.getDouble(BASE_AP)) + " Aura.").withStyle(ChatFormatting.AQUA));
        return true;
    }

    /** The rolled base maximum MP. */
    public static double baseMp(ServerPlayer player) {
        return data(player).getDouble(BASE_MP);
    }

    /** The rolled base maximum Aura. */
    public static double baseAp(ServerPlayer player) {
        return data(player).getDouble(BASE_AP);
    }

    /** Sets the attribute modifiers of the upgrade levels. */
    public static void apply(ServerPlayer player) {
        CompoundTag data = data(player);
        // Levels past the cap add nothing: 240 health levels clamp to 200 and give +5,000 max
        // health.
        setModifier(player, Attributes.MAX_HEALTH, HEALTH_ID, 25.0D * Math.min(200, data.getInt(HEALTH)));
        // This level count has no clamp here, so each stored level adds 150.
        setModifier(player, TensuraAttributes.MAX_SPIRITUAL_HEALTH, SPIRITUAL_HEALTH_ID, 150.0D * data.getInt(SPIRITUAL_HEALTH));
        // One clamped count drives both attack damage and attack speed: 40 levels give +20 damage
        // and +4 attack speed.
        int attack = Math.min(100, data.getInt(ATTACK));
        setModifier(player, Attributes.ATTACK_DAMAGE, ATTACK_ID, 0.5D * attack);
        setModifier(player, Attributes.ATTACK_SPEED, ATTACK_SPEED_ID, 0.1D * attack);
        // Dividing by 50 maps the capped level onto 0 to 1 resistance: 25 levels give 0.5.
        setModifier(player, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK_ID, Math.min(50, data.getInt(KNOCKBACK)) / 50.0D);
    }

    /** Once a second: grants the stat points that the player's EP has earned since, then reapplies the upgrades. */
    public static void tick(ServerPlayer player) {
        CompoundTag data = data(player);
        // The cast truncates, so 29,999 EP counts as 2 points.
        int earned = (int) (TensuraStorages.getExistenceFrom(player).getEP() / EP_PER_POINT);
        // Example: 35,000 EP with 2 already earned gives earned 3 and gained 1. If EP falls below
        // the mark, gained is zero or negative, and nothing is granted or taken back.
        int gained = earned - data.getInt(EARNED);
        if (gained > 0) {
            // Raising the mark in the same save keeps the same EP from paying out again on the
            // next call.
            data.putInt(EARNED, earned);
            data.putInt(POINTS, data.getInt(POINTS) + gained);
            save(player, data);
            player.sendSystemMessage(Component.literal("Player Race: +" + gained + " stat point" + (gained == 1 ? "" : "s") + " ("
                    + data.getInt(POINTS) + " unspent).").withStyle(ChatFormatting.GREEN));
        }
        // Runs on every call, not only on gains; setModifier returns early when an amount is
        // unchanged.
        apply(player);
    }

    /** Sprinting Players run a fifth faster. */
    public static void updateSprint(ServerPlayer player) {
        // ADD_MULTIPLIED_TOTAL scales the final speed, so 0.2 gives 1.2 times the speed; 0 while
        // not sprinting removes the modifier.
        setModifier(player, Attributes.MOVEMENT_SPEED, SPRINT_ID, player.isSprinting() ? 0.2D : 0.0D,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /**
     * Passes 0 for every id, which setModifier treats as removal; the stored stats stay, so a
     * later apply restores the upgrades.
     */
    public static void clearModifiers(ServerPlayer player) {
        setModifier(player, Attributes.MAX_HEALTH, HEALTH_ID, 0.0D);
        setModifier(player, TensuraAttributes.MAX_SPIRITUAL_HEALTH, SPIRITUAL_HEALTH_ID, 0.0D);
        setModifier(player, Attributes.ATTACK_DAMAGE, ATTACK_ID, 0.0D);
        setModifier(player, Attributes.ATTACK_SPEED, ATTACK_SPEED_ID, 0.0D);
        setModifier(player, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK_ID, 0.0D);
        setModifier(player, Attributes.MOVEMENT_SPEED, SPRINT_ID, 0.0D);
    }

    private static double roll(ServerPlayer player, Pair<Double, Double> range) {
        // Picks a value in the range and rounds it: a range of 100 to 300 with a draw of 0.25
        // gives 150.
        return Math.round(range.getFirst() + player.getRandom().nextDouble() * (range.getSecond() - range.getFirst()));
    }

    private static void setModifier(ServerPlayer player, Holder<Attribute> attribute, ResourceLocation id, double amount) {
        setModifier(player, attribute, id, amount, AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * An attribute the player lacks is skipped. The early return compares only the amount, not the
     * operation, and a zero amount leaves no modifier at all.
     */
    private static void setModifier(ServerPlayer player, Holder<Attribute> attribute, ResourceLocation id, double amount,
                                    AttributeModifier.Operation operation) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) return;
        AttributeModifier current = instance.getModifier(id);
        if (current != null && current.amount() == amount) return;
        // The old modifier is removed first because an instance rejects a second modifier under an
        // id it already holds.
        instance.removeModifier(id);
        if (amount != 0.0D) instance.addPermanentModifier(new AttributeModifier(id, amount, operation));
    }

    private static CompoundTag data(ServerPlayer player) {
        // Returns a copy, or an empty tag when either level is missing, so callers may edit it
        // freely but must call save to keep the change.
        return player.getPersistentData().getCompound(PLAYER_PERSISTED).getCompound(KEY).copy();
    }

    private static void save(ServerPlayer player, CompoundTag data) {
        // The parent may be a fresh empty tag when none was stored yet, which is why it is put
        // back into the persistent data after the child is added.
        CompoundTag persisted = player.getPersistentData().getCompound(PLAYER_PERSISTED);
        persisted.put(KEY, data);
        player.getPersistentData().put(PLAYER_PERSISTED, persisted);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
    }
}
