/*
 * Rules are compound tags in a list inside the holder's skill instance tag. The Law's instance is
 * used in preference to Rulebook's. writeRule appends a rule built from the drafted condition and
 * punishment. tick, once per 20 game ticks, drops lapsed rules and judges NO_MOVE and
 * MEND_YOUR_WOUNDS. The damage and heal handlers judge NO_ATTACK and NO_HEALING, and also record
 * hurt times and whether the holder attacked. Each path that edits rules reads the list with
 * rules(), changes the tags, and writes it back with putRules. punish applies the penalty and
 * updates the counters the public getters read.
 */
package com.jz.jeremistensura.rule;

import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Rulebook and The Law rules, violations and their counters. A holder writes a rule (a condition and the punishment
 * for breaking it) on the looked-at target; the rules and counters are kept in the holder's skill instance.
 */
public final class RuleManager {
    /**
     * Rules store the constant's name() and read it back with valueOf, so renaming or removing a
     * constant makes stored rules using it throw when read. The label is only shown in chat.
     */
    public enum Condition {
        NO_ATTACK("Do not attack"),
        NO_MOVE("Do not move"),
        NO_HEALING("Do not heal"),
        MEND_YOUR_WOUNDS("Mend Your Wounds: heal within 10s of being hurt");

        public final String label;

        Condition(String label) {
            this.label = label;
        }
    }

    /**
     * Stored and read by name like Condition. punish uses magic damage of 20% of maximum health
     * for PAIN, and 200 ticks of Slowness amplifier 4 and Weakness amplifier 2 for BINDING.
     */
    public enum Punishment {
        PAIN("Pain: lose 20% of maximum HP"),
        BINDING("Binding: Slowness V and Weakness III for 10s");

        public final String label;

        Punishment(String label) {
            this.label = label;
        }
    }

    /**
     * Holder persistent-data key holding the game time until which writeRule refuses. It is public
     * so other code can set it.
     */
    public static final String SILENCED_UNTIL = "JeremisRuleSilencedUntil";
    private static final String TAG_RULES = "RulebookRules";
    private static final String TAG_APPLIED = "RulebookRulesApplied";
    private static final String TAG_VIOLATIONS = "RulebookViolationsPunished";
    private static final String TAG_KILLS = "RulebookRuleKills";
    private static final String TAG_MAX_SIMULTANEOUS = "RulebookMaxSimultaneous";
    private static final String TAG_CLEAN_BATTLE = "RulebookCleanBattle";
    /**
     * The draft keys hold an integer choice that draft maps onto the enum, wrapping out-of-range
     * values.
     */
    public static final String TAG_DRAFT_CONDITION = "RulebookDraftCondition";
    public static final String TAG_DRAFT_PUNISHMENT = "RulebookDraftPunishment";
    /**
     * 200 ticks is 10 seconds at 20 ticks per second.
     */
    private static final long MEND_WINDOW_TICKS = 200L;

    private RuleManager() {}

    public static void init() {
    }

    /**
     * Each counter reads 0 until it is first written.
     */
    public static int rulesApplied(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt(TAG_APPLIED);
    }

    public static int violationsPunished(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt(TAG_VIOLATIONS);
    }

    public static int ruleKills(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt(TAG_KILLS);
    }

    public static int maxSimultaneous(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getInt(TAG_MAX_SIMULTANEOUS);
    }

    /** Whether a rule has killed a target that its holder never attacked directly. */
    public static boolean cleanBattle(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getBoolean(TAG_CLEAN_BATTLE);
    }

    /** The Law's commandments outrank Rulebook's rules: more of them, further and longer. */
    public static Optional<ManasSkillInstance> rulebook(LivingEntity entity) {
        // When a player has both skills only the Law instance is returned, so any rules kept in
        // the Rulebook instance are not seen meanwhile.
        Optional<ManasSkillInstance> law = SkillAPI.getSkillsFrom(entity).getSkill(ModSkills.THE_LAW_LORD_OF_COMMANDMENTS.get());
        return law.isPresent() ? law : SkillAPI.getSkillsFrom(entity).getSkill(ModSkills.RULEBOOK.get());
    }

    private static boolean isLaw(ManasSkillInstance instance) {
        return instance.getSkill() == ModSkills.THE_LAW_LORD_OF_COMMANDMENTS.get();
    }

    /**
     * writeRule refuses once the active count reaches this: 5 for Rulebook, 10 for The Law.
     */
    public static int ruleLimit(ManasSkillInstance instance) {
        return isLaw(instance) ? 10 : 5;
    }

    /**
     * Returns a new list of the stored tags. Callers change it and then store it back through
     * putRules.
     */
    public static List<CompoundTag> rules(ManasSkillInstance instance) {
        List<CompoundTag> rules = new ArrayList<>();
        ListTag list = instance.getOrCreateTag().getList(TAG_RULES, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) rules.add(list.getCompound(i));
        return rules;
    }

    /**
     * Replaces the whole stored list and flags the instance as changed.
     */
    private static void putRules(ManasSkillInstance instance, List<CompoundTag> rules) {
        ListTag list = new ListTag();
        list.addAll(rules);
        instance.getOrCreateTag().put(TAG_RULES, list);
        instance.markDirty();
    }

    public static <T extends Enum<T>> T draft(ManasSkillInstance instance, String key, T[] values) {
        // floorMod keeps any stored integer in range. With two values, 5 gives index 1 and -1
        // gives the last constant; an absent key reads 0, the first constant.
        return values[Math.floorMod(instance.getOrCreateTag().getInt(key), values.length)];
    }

    /** Writes the drafted rule on the looked-at living target; false (with the reason told) when it can't be written. */
    public static boolean writeRule(ServerPlayer holder) {
        ManasSkillInstance instance = rulebook(holder).orElse(null);
        if (instance == null) return false;
        long now = holder.level().getGameTime();
        // Blocked while the stored game time is still ahead of now.
        if (holder.getPersistentData().getLong(SILENCED_UNTIL) > now) return fail(holder, "You are silenced and cannot write rules.");
        List<CompoundTag> rules = rules(instance);
        // A Rulebook holder with 5 active rules is refused a sixth.
        if (rules.size() >= ruleLimit(instance)) return fail(holder, "No more than " + ruleLimit(instance) + " rules can be active.");
        // The Law reaches 32 blocks, Rulebook 16. A null target is refused.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(holder, isLaw(instance) ? 32.0D : 16.0D, false);
        if (target == null) return fail(holder, "Look at the living target the rule binds.");
        Condition condition = draft(instance, TAG_DRAFT_CONDITION, Condition.values());
        Punishment punishment = draft(instance, TAG_DRAFT_PUNISHMENT, Punishment.values());
        CompoundTag rule = new CompoundTag();
        rule.putUUID("Target", target.getUUID());
        rule.putString("TargetName", target.getName().getString());
        rule.putString("Condition", condition.name());
        rule.putString("Punishment", punishment.name());
        // A rule lasts 2400 ticks (two minutes) for The Law and 1200 (one minute) for Rulebook.
        // tick drops it once now reaches Until.
        rule.putLong("Until", now + (isLaw(instance) ? 2_400L : 1_200L));
        // The target's position is recorded as the anchor NO_MOVE measures against.
        rule.putDouble("X", target.getX());
        rule.putDouble("Y", target.getY());
        rule.putDouble("Z", target.getZ());
        rules.add(rule);
        putRules(instance, rules);
        CompoundTag tag = instance.getOrCreateTag();
        // rulesApplied counts every rule written. The peak only rises: writing a third rule while
        // two are active raises it to 3 if it was lower.
        tag.putInt(TAG_APPLIED, tag.getInt(TAG_APPLIED) + 1);
        tag.putInt(TAG_MAX_SIMULTANEOUS, Math.max(tag.getInt(TAG_MAX_SIMULTANEOUS), rules.size()));
        // Each written rule adds one mastery point.
        instance.addMasteryPoint(holder);
        holder.sendSystemMessage(Component.literal("Rule written on " + target.getName().getString() + ": "
                + condition.label + " - " + punishment.label).withStyle(ChatFormatting.GOLD));
        if (target instanceof ServerPlayer bound) bound.sendSystemMessage(Component.literal("A rule binds you: "
                + condition.label + " - " + punishment.label).withStyle(ChatFormatting.DARK_RED));
        return true;
    }

    /**
     * The index is the rule's position in the stored list, which is write order because rules are
     * appended. An out-of-range index returns false with no message, and no counter changes.
     */
    public static boolean revoke(ServerPlayer holder, int index) {
        ManasSkillInstance instance = rulebook(holder).orElse(null);
        if (instance == null) return false;
        List<CompoundTag> rules = rules(instance);
        if (index < 0 || index >= rules.size()) return false;
        rules.remove(index);
        putRules(instance, rules);
        return true;
    }

    /** Once a second: expired rules and rules on gone targets lapse; movement and unhealed wounds are judged. */
    public static void tick(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        // Only game times divisible by 20 pass, which gives one judgement per second.
        if (now % 20L != 0L) return;
        for (ServerPlayer holder : server.getPlayerList().getPlayers()) {
            ManasSkillInstance instance = rulebook(holder).orElse(null);
            if (instance == null) continue;
            List<CompoundTag> rules = rules(instance);
            if (rules.isEmpty()) continue;
            List<CompoundTag> broken = new ArrayList<>();
            // A rule lapses when its time is up, when its target is not found as a living entity
            // in any loaded level, or when that target is dead.
            rules.removeIf(rule -> rule.getLong("Until") <= now || !(find(server, rule.getUUID("Target")) instanceof LivingEntity target)
                    || !target.isAlive());
            for (CompoundTag rule : rules) {
                // Every surviving rule's target was found living in this same pass, so the cast
                // holds.
                LivingEntity target = (LivingEntity) find(server, rule.getUUID("Target"));
                switch (Condition.valueOf(rule.getString("Condition"))) {
                    case NO_MOVE -> {
                        // A squared distance above 1.0 means more than one block from the anchor.
                        // The anchor then moves to the new spot, so each later second in which the
                        // target moves another block or more is a fresh violation.
                        if (target.distanceToSqr(rule.getDouble("X"), rule.getDouble("Y"), rule.getDouble("Z")) > 1.0D) {
                            rule.putDouble("X", target.getX());
                            rule.putDouble("Y", target.getY());
                            rule.putDouble("Z", target.getZ());
                            broken.add(rule);
                        }
                    }
                    case MEND_YOUR_WOUNDS -> {
                        // HurtAt comes from onIncomingDamage and is cleared by onHeal. With a hurt
                        // at tick 1005, the checks at 1200 (195 ticks) pass and the one at 1220
                        // (215) breaks the rule. Removing HurtAt lets the next hurt open a new
                        // window.
                        if (rule.contains("HurtAt") && now - rule.getLong("HurtAt") >= MEND_WINDOW_TICKS) {
                            rule.remove("HurtAt");
                            broken.add(rule);
                        }
                    }
                    default -> {
                    }
                }
            }
            // Written back before punishing so that moved anchors and cleared windows are kept.
            putRules(instance, rules);
            // Each broken rule's target is looked up again for the penalty.
            for (CompoundTag rule : broken) punish(holder, instance, rule, (LivingEntity) find(server, rule.getUUID("Target")));
        }
    }

    /** An attack by a target bound by "Do not attack" is stopped and punished; hurting a Mend target starts its window. */
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // Client-side levels have no server and are ignored.
        if (victim.getServer() == null) return;
        Entity attacker = event.getSource().getEntity();
        long now = victim.level().getGameTime();
        // Every online holder's rules are checked, so one hit can be punished by several holders.
        for (ServerPlayer holder : victim.getServer().getPlayerList().getPlayers()) {
            ManasSkillInstance instance = rulebook(holder).orElse(null);
            if (instance == null) continue;
            List<CompoundTag> rules = rules(instance);
            if (rules.isEmpty()) continue;
            CompoundTag broken = null;
            for (CompoundTag rule : rules) {
                UUID target = rule.getUUID("Target");
                Condition condition = Condition.valueOf(rule.getString("Condition"));
                // Self-damage never counts. If several NO_ATTACK rules match, the last one in list
                // order is the one punished.
                if (attacker != null && attacker != victim && attacker.getUUID().equals(target) && condition == Condition.NO_ATTACK) broken = rule;
                if (victim.getUUID().equals(target)) {
                    // Marks that the holder itself hurt the target; punish reads this when it
                    // decides the clean-battle flag.
                    if (attacker == holder) rule.putBoolean("Attacked", true);
                    // Only the first hurt opens the window; later hits do not restart it.
                    if (condition == Condition.MEND_YOUR_WOUNDS && !rule.contains("HurtAt")) rule.putLong("HurtAt", now);
                }
            }
            putRules(instance, rules);
            if (broken != null && attacker instanceof LivingEntity living) {
                // The hit is cancelled only when the attacker is a living entity, because punish
                // needs one.
                event.setCanceled(true);
                punish(holder, instance, broken, living);
            }
        }
    }

    /** Healing by a target bound by "Do not heal" is stopped and punished; healing a Mend target keeps the rule. */
    public static void onHeal(LivingHealEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.getServer() == null) return;
        for (ServerPlayer holder : entity.getServer().getPlayerList().getPlayers()) {
            ManasSkillInstance instance = rulebook(holder).orElse(null);
            if (instance == null) continue;
            List<CompoundTag> rules = rules(instance);
            if (rules.isEmpty()) continue;
            CompoundTag broken = null;
            for (CompoundTag rule : rules) {
                if (!entity.getUUID().equals(rule.getUUID("Target"))) continue;
                Condition condition = Condition.valueOf(rule.getString("Condition"));
                // If several NO_HEALING rules match, the last one is punished.
                if (condition == Condition.NO_HEALING) broken = rule;
                // Any heal closes the Mend window, even one that a NO_HEALING rule cancels below.
                if (condition == Condition.MEND_YOUR_WOUNDS) rule.remove("HurtAt");
            }
            putRules(instance, rules);
            if (broken != null) {
                // Only the broken holder's punishment follows; other holders' loops still run for
                // this same heal.
                event.setCanceled(true);
                punish(holder, instance, broken, entity);
            }
        }
    }

    private static void punish(ServerPlayer holder, ManasSkillInstance instance, CompoundTag rule, LivingEntity target) {
        CompoundTag tag = instance.getOrCreateTag();
        // Every violation counts, whichever punishment follows.
        tag.putInt(TAG_VIOLATIONS, tag.getInt(TAG_VIOLATIONS) + 1);
        instance.markDirty();
        Condition condition = Condition.valueOf(rule.getString("Condition"));
        holder.sendSystemMessage(Component.literal(target.getName().getString() + " broke the rule \"" + condition.label
                + "\".").withStyle(ChatFormatting.RED));
        // BINDING deals no damage, so it can never add a kill.
        if (Punishment.valueOf(rule.getString("Punishment")) == Punishment.BINDING) {
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200, 4));
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 2));
            return;
        }
        // Invulnerability frames are reset so the damage still lands right after another hit.
        target.invulnerableTime = 0;
        // A target with 20 maximum health takes 4.
        target.hurt(target.damageSources().magic(), target.getMaxHealth() * 0.2F);
        if (!target.isAlive()) {
            tag.putInt(TAG_KILLS, tag.getInt(TAG_KILLS) + 1);
            // Set when the rule never saw its holder hurt the target; once set it is never cleared
            // here.
            if (!rule.getBoolean("Attacked")) tag.putBoolean(TAG_CLEAN_BATTLE, true);
        }
    }

    /**
     * Searches every loaded level and returns null when none holds the entity.
     */
    private static Entity find(MinecraftServer server, UUID id) {
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity != null) return entity;
        }
        return null;
    }

    /**
     * Returns false so callers can end with return fail(...).
     */
    private static boolean fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return false;
    }
}
