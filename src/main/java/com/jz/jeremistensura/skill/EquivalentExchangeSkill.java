/*
 * Implements a single-mode skill that swaps learned skills between its user and the entity
 * returned by the targeting helper at range 8. onPressed checks, in order, for a restorable
 * anchor, the cooldown, a valid target, plunder protection and a max-EP ratio. It then snapshots
 * copies of each side's exchangeable skills, forgets those skills on both sides, and teaches each
 * side the other's copies. Once the skill is mastered, the pre-swap snapshots are saved in the
 * instance tag as an anchor lasting 1200 game ticks, and the next press inside that window
 * restores both sides instead of exchanging again. Each distinct target UUID is also recorded in
 * the tag, and a mastery-gain attribute modifier is applied on learn and on every press, and
 * removed on forget.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.util.PlunderProtectionHelper;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class EquivalentExchangeSkill extends Skill {
    /**
     * getModes returns 1, so this is the only mode; every cooldown read or written here is keyed
     * by it.
     */
    public static final int MODE_TOTAL_EXCHANGE = 0;

    /**
     * Key of the compound holding a pending Identity Anchor; the Until, Target, UserSkills and
     * TargetSkills keys live inside that compound, not at the tag root.
     */
    private static final String TAG_ANCHOR = "EquivalentExchangeAnchor";
    private static final String TAG_ANCHOR_UNTIL = "Until";
    private static final String TAG_TARGET_UUID = "Target";
    private static final String TAG_USER_SKILLS = "UserSkills";
    private static final String TAG_TARGET_SKILLS = "TargetSkills";
    /**
     * List of target UUID strings without repeats; getDistinctExchangeCount reports its size.
     */
    public static final String TAG_EXCHANGED_ENTITIES = "EquivalentExchangeDistinctEntities";
    /**
     * Fixed modifier id, so applyMasteryBonus can detect an existing copy and removeMasteryBonus
     * can find the one to remove.
     */
    private static final ResourceLocation MASTERY_GAIN_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "equivalent_exchange_mastery_gain");

    public EquivalentExchangeSkill() {
        this(SkillType.UNIQUE);
    }

    protected EquivalentExchangeSkill(SkillType type) {
        super(type);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/equivalent_exchange.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 250000.0D;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Flat cost for every entity and mode.
        return 100000.0D;
    }

    public int getMaxMastery() {
        return 1000;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return "equivalent_exchange.total_exchange";
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // super runs first, then the bonus is added; a repeat call adds nothing because
        // applyMasteryBonus returns early when the modifier exists.
        applyMasteryBonus(entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The bonus is dropped before super handles the forget.
        removeMasteryBonus(entity);
        super.onForgetSkill(instance, entity);
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) return;
        // Reapplied on each server-side press so a holder without the modifier regains it.
        applyMasteryBonus(entity);

        // When mastered, a pending Identity Anchor is consumed instead of starting a new exchange
        if (instance.isMastered(entity) && tryRestoreAnchor(instance, entity)) {
            // The anchor check comes before the onCoolDown check, so a mastered user can restore
            // during the 600-tick cooldown left by the exchange; the 1200-tick anchor window
            // outlasts that cooldown.
            instance.setCoolDown(600, MODE_TOTAL_EXCHANGE);
            send(entity, "Identity Anchor restored the exchanged skills.", ChatFormatting.AQUA, false);
            return;
        }
        if (instance.onCoolDown(MODE_TOTAL_EXCHANGE)) return;

        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 8.0D, false);
        // A null, dead or self target counts as a miss and costs only a short cooldown: 10 ticks
        // when mastered, otherwise 30.
        if (target == null || !target.isAlive() || target == entity) {
            instance.setCoolDown(instance.isMastered(entity) ? 10 : 30, MODE_TOTAL_EXCHANGE);
            send(entity, "Total Exchange missed.", ChatFormatting.RED, true);
            return;
        }
        // Protected targets fail with the same short cooldown and no message.
        if (PlunderProtectionHelper.isAnyPlunderProtected(target)) {
            instance.setCoolDown(instance.isMastered(entity) ? 10 : 30, MODE_TOTAL_EXCHANGE);
            return;
        }
        double userEp = EnergyHelper.getMaxEP(entity);
        double targetEp = EnergyHelper.getMaxEP(target);
        // Example: a user with max EP 1000 can target up to 1200 EP unmastered and up to 1500
        // mastered; a 1201-EP target is rejected unless the skill is mastered.
        double limit = instance.isMastered(entity) ? 1.50D : 1.20D;
        if (targetEp > userEp * limit) {
            instance.setCoolDown(instance.isMastered(entity) ? 10 : 30, MODE_TOTAL_EXCHANGE);
            send(entity, "Target EP is too high for Total Exchange.", ChatFormatting.RED, true);
            return;
        }

        // Both snapshots are taken before anything is forgotten, so they hold the pre-exchange
        // skills. With janus false they exclude UNIQUE and ULTIMATE types. An empty user list is
        // allowed; only an empty target list stops the exchange.
        List<ManasSkillInstance> userValid = validSkillCopies(entity, false);
        List<ManasSkillInstance> targetValid = validSkillCopies(target, false);
        if (targetValid.isEmpty()) {
            instance.setCoolDown(instance.isMastered(entity) ? 10 : 30, MODE_TOTAL_EXCHANGE);
            send(entity, "Target has no valid skills to exchange.", ChatFormatting.RED, true);
            return;
        }
        // The anchor is stored before performExchange so it captures the pre-swap copies; it
        // replaces any earlier anchor.
        if (instance.isMastered(entity)) {
            storeAnchor(instance, entity, target, userValid, targetValid);
        }
        performExchange(entity, target, userValid, targetValid, false);
        // Runs after the exchange; a repeat target leaves the count unchanged.
        recordDistinctExchange(instance, target);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(600, MODE_TOTAL_EXCHANGE);
        send(entity, "Total Exchange complete.", ChatFormatting.LIGHT_PURPLE, false);
        send(target, "Your abilities were exchanged.", ChatFormatting.LIGHT_PURPLE, false);
    }

    public static int getDistinctExchangeCount(ManasSkillInstance instance) {
        // A null instance or a missing tag gives 0; a missing key reads as an empty list.
        if (instance == null || instance.getTag() == null) return 0;
        return instance.getTag().getList(TAG_EXCHANGED_ENTITIES, Tag.TAG_STRING).size();
    }

    protected static void recordDistinctExchange(ManasSkillInstance instance, LivingEntity target) {
        CompoundTag tag = instance.getOrCreateTag();
        // CompoundTag.getList returns a new empty list when the key is absent, which is why the
        // list is put back into the tag after adding.
        ListTag ids = tag.getList(TAG_EXCHANGED_ENTITIES, Tag.TAG_STRING);
        String id = target.getUUID().toString();
        // Linear scan keeps each UUID string only once.
        for (int i = 0; i < ids.size(); i++) {
            if (id.equals(ids.getString(i))) return;
        }
        ids.add(StringTag.valueOf(id));
        tag.put(TAG_EXCHANGED_ENTITIES, ids);
        instance.markDirty();
    }

    /**
     * Collects copy() of each learned skill that passes isExchangeable. These copies are what the
     * other side learns after the originals are forgotten.
     */
    protected static List<ManasSkillInstance> validSkillCopies(LivingEntity entity, boolean janus) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        List<ManasSkillInstance> out = new ArrayList<>();
        for (ManasSkillInstance learned : storage.getLearnedSkills()) {
            if (learned != null && learned.getSkill() != null && isExchangeable(learned, janus)) {
                out.add(learned.copy());
            }
        }
        return out;
    }

    /**
     * Rejects a fixed set of this mod's own skill paths and any path starting with stigma_. In any
     * namespace, it also rejects paths containing intrinsic, race or racial. For Skill subclasses,
     * janus false rejects UNIQUE and ULTIMATE, and janus true rejects only ULTIMATE that is not a
     * sub-instance. Skills of other classes skip the type checks.
     */
    protected static boolean isExchangeable(ManasSkillInstance instance, boolean janus) {
        ManasSkill skill = instance.getSkill();
        if (skill == null) return false;
        ResourceLocation id = instance.getSkillId();
        // A null id becomes empty strings, so only the type checks can reject such a skill.
        String path = id == null ? "" : id.getPath().toLowerCase(Locale.ROOT);
        String namespace = id == null ? "" : id.getNamespace().toLowerCase(Locale.ROOT);
        if (namespace.equals("jeremis_tensura") && (
                path.equals("equivalent_exchange") || path.equals("janus") || path.equals("janus_lord_of_exchange") ||
                path.equals("the_oldest_dream") || path.equals("regressor") || path.equals("return_by_death") ||
                path.equals("returner") || path.equals("dawn_of_creation") || path.equals("one_for_all") ||
                path.startsWith("stigma_"))) return false;
        if (path.contains("intrinsic") || path.contains("race") || path.contains("racial")) return false;
        if (skill instanceof Skill tensuraSkill) {
            Skill.SkillType type = tensuraSkill.getType();
            if (!janus && (type == SkillType.UNIQUE || type == SkillType.ULTIMATE)) return false;
            if (janus && type == SkillType.ULTIMATE && !instance.isSubInstance()) return false;
        }
        return true;
    }

    /**
     * Both storages forget their exchangeable skills before either learns, so each side receives
     * the other's snapshot. learnAll skips skills a storage still holds, for example a UNIQUE
     * skill that was never removed.
     */
    protected static void performExchange(LivingEntity user, LivingEntity target, List<ManasSkillInstance> userSkills, List<ManasSkillInstance> targetSkills, boolean janus) {
        SkillStorage userStorage = SkillAPI.getSkillsFrom(user);
        SkillStorage targetStorage = SkillAPI.getSkillsFrom(target);
        removeValid(userStorage, janus);
        removeValid(targetStorage, janus);
        learnAll(userStorage, targetSkills, "Equivalent Exchange");
        learnAll(targetStorage, userSkills, "Equivalent Exchange");
        userStorage.markDirty();
        targetStorage.markDirty();
    }

    /**
     * Ids are gathered first and forgotten in a second loop, so the learned-skill collection is
     * not changed while it is being iterated.
     */
    protected static void removeValid(SkillStorage storage, boolean janus) {
        List<ResourceLocation> remove = new ArrayList<>();
        for (ManasSkillInstance learned : storage.getLearnedSkills()) {
            if (isExchangeable(learned, janus)) remove.add(learned.getSkillId());
        }
        for (ResourceLocation id : remove) {
            storage.forgetSkill(id, Component.literal("Equivalent Exchange"));
        }
    }

    /**
     * Skips null entries and skills the storage already has. It learns a further copy of each
     * entry, not the list element itself.
     */
    protected static void learnAll(SkillStorage storage, List<ManasSkillInstance> skills, String reason) {
        for (ManasSkillInstance copy : skills) {
            if (copy == null || copy.getSkill() == null) continue;
            if (!storage.getSkill(copy.getSkill()).isPresent()) {
                storage.learnSkill(copy.copy(), Component.literal(reason));
            }
        }
    }

    /**
     * Until is the current game time plus 1200 ticks; the new anchor replaces any earlier one at
     * the root.
     */
    private static void storeAnchor(ManasSkillInstance instance, LivingEntity user, LivingEntity target, List<ManasSkillInstance> userSkills, List<ManasSkillInstance> targetSkills) {
        CompoundTag root = instance.getOrCreateTag();
        CompoundTag anchor = new CompoundTag();
        anchor.putLong(TAG_ANCHOR_UNTIL, user.level().getGameTime() + 1200L);
        anchor.putUUID(TAG_TARGET_UUID, target.getUUID());
        anchor.put(TAG_USER_SKILLS, saveSkills(userSkills));
        anchor.put(TAG_TARGET_SKILLS, saveSkills(targetSkills));
        root.put(TAG_ANCHOR, anchor);
        instance.markDirty();
    }

    /**
     * Returns true only after restoring both sides. An expired anchor is deleted and false
     * returned, so the press falls through to a new exchange. A missing or dead target leaves the
     * anchor in place but also returns false.
     */
    private boolean tryRestoreAnchor(ManasSkillInstance instance, LivingEntity user) {
        CompoundTag root = instance.getTag();
        if (root == null || !root.contains(TAG_ANCHOR, Tag.TAG_COMPOUND)) return false;
        CompoundTag anchor = root.getCompound(TAG_ANCHOR);
        // Example: an anchor stored at game time 5000 has Until 6200; a press at 6200 still
        // restores, while a press at 6201 discards it.
        if (user.level().getGameTime() > anchor.getLong(TAG_ANCHOR_UNTIL)) {
            root.remove(TAG_ANCHOR);
            instance.markDirty();
            return false;
        }
        if (!(user.level() instanceof ServerLevel serverLevel) || !anchor.hasUUID(TAG_TARGET_UUID)) return false;
        Entity entity = serverLevel.getEntity(anchor.getUUID(TAG_TARGET_UUID));
        if (!(entity instanceof LivingEntity target) || !target.isAlive()) return false;
        // Each side forgets its current exchangeable skills and relearns its own pre-exchange
        // snapshot, with the same janus false filter used when the swap ran.
        restoreExact(user, loadSkills(anchor.getList(TAG_USER_SKILLS, Tag.TAG_COMPOUND)), false);
        restoreExact(target, loadSkills(anchor.getList(TAG_TARGET_SKILLS, Tag.TAG_COMPOUND)), false);
        root.remove(TAG_ANCHOR);
        instance.markDirty();
        return true;
    }

    /**
     * The forget-then-learn step of performExchange, applied to one entity with a given list.
     */
    protected static void restoreExact(LivingEntity entity, List<ManasSkillInstance> skills, boolean janus) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        removeValid(storage, janus);
        learnAll(storage, skills, "Identity Anchor");
        storage.markDirty();
    }

    /**
     * Any skill whose serialization throws is left out, so a stored anchor can hold fewer skills
     * than its snapshot.
     */
    protected static ListTag saveSkills(List<ManasSkillInstance> skills) {
        ListTag list = new ListTag();
        for (ManasSkillInstance skill : skills) {
            try {
                list.add(skill.toNBT());
            } catch (Exception ignored) {
            }
        }
        return list;
    }

    /**
     * Entries that fail to deserialize are skipped, so restoring may return fewer skills than were
     * saved.
     */
    protected static List<ManasSkillInstance> loadSkills(ListTag list) {
        List<ManasSkillInstance> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            try {
                out.add(ManasSkillInstance.fromNBT(list.getCompound(i)));
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    private static void applyMasteryBonus(LivingEntity entity) {
        var mastery = entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);
        // Skips holders without the attribute and holders that already carry the modifier, so
        // repeated calls do not stack. ADD_MULTIPLIED_TOTAL with 0.10 multiplies the final value
        // by 1.1.
        if (mastery == null || mastery.getModifier(MASTERY_GAIN_MODIFIER) != null) return;
        mastery.addOrReplacePermanentModifier(new AttributeModifier(MASTERY_GAIN_MODIFIER, 0.10D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private static void removeMasteryBonus(LivingEntity entity) {
        var mastery = entity.getAttribute(TensuraAttributes.ABILITY_MASTERY_GAIN);
        if (mastery != null && mastery.getModifier(MASTERY_GAIN_MODIFIER) != null) {
            mastery.removeModifier(MASTERY_GAIN_MODIFIER);
        }
    }

    /**
     * Non-player entities get nothing. actionOnly true shows the line on the action bar; false
     * sends it as a system chat message.
     */
    protected static void send(LivingEntity entity, String message, ChatFormatting color, boolean actionOnly) {
        if (entity instanceof ServerPlayer player) {
            Component line = Component.literal(message).withStyle(color);
            if (actionOnly) player.displayClientMessage(line, true);
            else player.sendSystemMessage(line);
        }
    }
}
