/*
 * Implements a toggleable skill that learns damage-type resistances from the hits its owner takes
 * and offers three menu modes for managing them. All per-player state lives in the skill
 * instance's CompoundTag as pipe-joined string lists and game-time deadlines. onTakenDamage
 * classifies a hit and queues types not yet known; onTick later moves them into the active list
 * and the archive. The static command methods take a player and a type, and delete, defend with or
 * re-slot adaptations. Pressing a mode opens a list menu and starts a timed lock that onTick
 * punishes if it runs out, while death and respawn wipe the stored state.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.gui.TensuraListMenu;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.registry.ModSounds;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;

public class AdaptorSkill extends Skill {
    /**
     * Mode indices in the order nextMode cycles through; they select the branch in
     * getMagiculeCost, getModeId and onPressed.
     */
    public static final int MODE_ADAPTATION_MANAGEMENT = 0;
    public static final int MODE_DEFENSE_MODE = 1;
    public static final int MODE_ARCHIVE = 2;

    /**
     * Keys into the instance tag. Keys ending in _UNTIL hold the game tick at which a state ends,
     * and an absent key reads back as 0, which every check treats as "not running". List-valued
     * keys hold pipe-joined strings that go through readList and writeList.
     */
    private static final String TAG_ACTIVE = "AdaptorActive";
    private static final String TAG_ARCHIVE = "AdaptorArchive";
    private static final String TAG_DEFENSE_TYPE = "AdaptorDefenseType";
    private static final String TAG_DEFENSE_UNTIL = "AdaptorDefenseUntil";
    private static final String TAG_ARCHIVE_UNTIL = "AdaptorArchiveUntil";
    /**
     * Records which active entries were put there by the Archive, so that Archive expiry removes
     * only those and keeps learned ones.
     */
    private static final String TAG_ARCHIVE_SLOTTED = "AdaptorArchiveSlotted";
    private static final String TAG_MENU_LOCK_UNTIL = "AdaptorMenuLockUntil";
    private static final String TAG_MENU_ACTION = "AdaptorMenuAction";
    /**
     * The types queued by a learning hit, and the tick at which onTick turns them into real
     * adaptations.
     */
    private static final String TAG_PENDING_TYPES = "AdaptorPendingTypes";
    private static final String TAG_PENDING_UNTIL = "AdaptorPendingUntil";
    /**
     * Stored apart from the other keys so that clearAll keeps it and a revive cooldown outlasts
     * death.
     */
    private static final String TAG_REVIVE_COOLDOWN_UNTIL = "AdaptorReviveCooldownUntil";
    /**
     * Defense Mode picks waiting out the Sword skill's delay before onTick applies them.
     */
    private static final String TAG_PENDING_DEFENSE_TYPES = "AdaptorPendingDefenseTypes";
    private static final String TAG_PENDING_DEFENSE_UNTIL = "AdaptorPendingDefenseUntil";

    private static final long ADAPT_DELAY_TICKS = 100L; // 5s default at 20 TPS.
    /**
     * A 70-tick delay (3.5s at 20 TPS) used in place of ADAPT_DELAY_TICKS when the skill is a
     * SwordDivergentSilaDivineGeneralOfAdaptionSkill, both for learning and for two-pick Defense
     * Mode; playAdaptationSound is started at the same moment.
     */
    private static final long ULTIMATE_SOUND_TICKS = 70L;

    /**
     * Chooses the action-id prefix that openCustomMenu writes into each menu entry.
     */
    private enum AdaptorMenuAction {
        MANAGE,
        DEFENSE,
        ARCHIVE
    }

    /**
     * The canonical ids an adaptation may take. After canonicalResistance, onTakenDamage and
     * addAdaptationNow reject anything outside this list, so only these strings reach the active
     * list or the archive through learning.
     */
    private static final List<String> VALID_RESISTANCES = List.of(
            "abnormal_condition_resistance",
            "cold_resistance",
            "corrosion_resistance",
            "darkness_attack_resistance",
            "earth_attack_resistance",
            "electricity_resistance",
            "flame_attack_resistance",
            "gravity_attack_resistance",
            "heat_resistance",
            "holy_attack_resistance",
            "light_attack_resistance",
            "magic_resistance",
            "pain_resistance",
            "paralysis_resistance",
            "physical_attack_resistance",
            "pierce_resistance",
            "poison_resistance",
            "magicule_poisoning_resistance",
            "insanity_resistance",
            "spatial_attack_resistance",
            "spiritual_attack_resistance",
            "thermal_fluctuation_resistance",
            "water_attack_resistance",
            "wind_attack_resistance"
    );

    /**
     * The public constructor makes a UNIQUE skill; the protected one lets a subclass pick another
     * SkillType.
     */
    public AdaptorSkill() {
        this(SkillType.UNIQUE);
    }

    protected AdaptorSkill(SkillType type) {
        super(type);
    }

    /**
     * Ceiling on the active list, checked when queueing a batch, when a batch lands and when the
     * Archive slots a type in; a subclass may override it.
     */
    protected int getMaxActiveAdaptations() {
        return 4;
    }

    /**
     * Static form for the command methods, which only hold an instance. It falls back to 4 when
     * the instance is null or its skill is not an AdaptorSkill.
     */
    private static int maxActiveAdaptations(ManasSkillInstance instance) {
        return instance != null && instance.getSkill() instanceof AdaptorSkill adaptor ? adaptor.getMaxActiveAdaptations() : 4;
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/adaptor.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Magicule cost per mode; any mode number outside the three known ones costs 0.
        return switch (mode) {
            case MODE_ADAPTATION_MANAGEMENT -> 20000;
            case MODE_DEFENSE_MODE -> 75000;
            case MODE_ARCHIVE -> 100000;
            default -> 0;
        };
    }

    public int getMaxMastery() {
        return 1000;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    /**
     * Steps through the modes with wraparound: with 3 modes, 2 forward gives 3, which resets to 0;
     * 0 in reverse gives -1, which resets to 2.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        int modes = getModes(instance);
        int next = reverse ? currentMode - 1 : currentMode + 1;
        if (next < 0) next = modes - 1;
        if (next >= modes) next = 0;
        return next;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_ADAPTATION_MANAGEMENT -> "adaptor.adaptation_management";
            case MODE_DEFENSE_MODE -> "adaptor.defense_mode";
            case MODE_ARCHIVE -> "adaptor.archive";
            default -> super.getModeId(instance, mode);
        };
    }

    /**
     * Lets onTick run only while at least one timed state is stored. The revive cooldown is left
     * out because it is only read when damage arrives.
     */
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getTag();
        if (tag == null) return false;
        return tag.getLong(TAG_DEFENSE_UNTIL) > 0
                || tag.getLong(TAG_ARCHIVE_UNTIL) > 0
                || tag.getLong(TAG_MENU_LOCK_UNTIL) > 0
                || tag.getLong(TAG_PENDING_UNTIL) > 0
                || tag.getLong(TAG_PENDING_DEFENSE_UNTIL) > 0;
    }

    /**
     * Server side only. Each block below handles one deadline that has passed and removes its keys
     * so it fires once. The order matters, because later blocks read keys that earlier ones write.
     */
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();

        // The menu lock ran out before a choice was made: the screen is closed and half of max
        // health is taken, but health never drops below 1. Example: max 40 and health 25 gives 5;
        // health 15 would give -5, so it becomes 1.
        long menuUntil = tag.getLong(TAG_MENU_LOCK_UNTIL);
        if (menuUntil > 0 && now >= menuUntil) {
            tag.remove(TAG_MENU_LOCK_UNTIL);
            tag.remove(TAG_MENU_ACTION);
            if (entity instanceof ServerPlayer player) player.closeContainer();
            entity.setHealth(Math.max(1.0F, entity.getHealth() - entity.getMaxHealth() * 0.5F));
            send(entity, "Adaptor menu timed out.", ChatFormatting.RED, true);
            instance.markDirty();
        }

        // Two-pick Defense Mode goes live after its delay. The picks replace the whole active list
        // and run for 90s (1800 ticks). Both pending keys are removed even when the list is empty,
        // so this block cannot fire again on every tick.
        long pendingDefenseUntil = tag.getLong(TAG_PENDING_DEFENSE_UNTIL);
        if (pendingDefenseUntil > 0 && now >= pendingDefenseUntil) {
            List<String> pendingDefense = readList(tag, TAG_PENDING_DEFENSE_TYPES);
            if (!pendingDefense.isEmpty()) {
                writeList(tag, TAG_ACTIVE, pendingDefense);
                tag.putString(TAG_DEFENSE_TYPE, String.join("|", pendingDefense));
                tag.putLong(TAG_DEFENSE_UNTIL, now + 90L * 20L);
                send(entity, "Defense Mode: " + prettyList(pendingDefense) + " for 90s.", ChatFormatting.GOLD, true);
            }
            tag.remove(TAG_PENDING_DEFENSE_TYPES);
            tag.remove(TAG_PENDING_DEFENSE_UNTIL);
            instance.markDirty();
        }

        // A queued batch completes. addAdaptationNow may refuse a type that is invalid or has no
        // free slot, so the 10% heal and the message happen only if at least one type was really
        // added. The pending keys are dropped either way.
        long pendingUntil = tag.getLong(TAG_PENDING_UNTIL);
        if (pendingUntil > 0 && now >= pendingUntil) {
            List<String> pendingTypes = readList(tag, TAG_PENDING_TYPES);
            boolean learned = false;
            for (String type : pendingTypes) learned |= addAdaptationNow(instance, entity, type);
            tag.remove(TAG_PENDING_TYPES);
            tag.remove(TAG_PENDING_UNTIL);
            if (learned) {
                healPercent(entity, 0.10F);
                send(entity, "Adapted to " + prettyList(pendingTypes) + ".", ChatFormatting.AQUA, true);
            }
            instance.markDirty();
        }

        // Defense Mode expiry removes the entire active list, not only the defended types,
        // including anything the learning block above added on this same tick.
        long defenseUntil = tag.getLong(TAG_DEFENSE_UNTIL);
        if (defenseUntil > 0 && now >= defenseUntil) {
            tag.remove(TAG_DEFENSE_UNTIL);
            tag.remove(TAG_DEFENSE_TYPE);
            tag.remove(TAG_ACTIVE);
            send(entity, "Defense Mode ended.", ChatFormatting.GRAY, false);
            instance.markDirty();
        }

        // Archive expiry reads the active list and writes it back rather than clearing it.
        long archiveUntil = tag.getLong(TAG_ARCHIVE_UNTIL);
        if (archiveUntil > 0 && now >= archiveUntil) {
            tag.remove(TAG_ARCHIVE_UNTIL);
            // Only the adaptations that the Archive slotted in leave; learned ones stay.
            List<String> active = readList(tag, TAG_ACTIVE);
            active.removeAll(readList(tag, TAG_ARCHIVE_SLOTTED));
            writeList(tag, TAG_ACTIVE, active);
            tag.remove(TAG_ARCHIVE_SLOTTED);
            send(entity, "Archive expired.", ChatFormatting.GRAY, false);
            instance.markDirty();
        }
    }

    /**
     * Starts the menu lock at 200 ticks, or 300 for the Sword skill, and stores the mode as a
     * string. onTick applies the timeout penalty if the lock reaches its deadline; the command
     * methods clear it when they finish. Each press also sets the mode's cooldown and earns a
     * mastery point.
     */
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) return;

        int limitSeconds = instance.getSkill() instanceof SwordDivergentSilaDivineGeneralOfAdaptionSkill ? 15 : 10;
        CompoundTag tag = instance.getOrCreateTag();
        tag.putLong(TAG_MENU_LOCK_UNTIL, entity.level().getGameTime() + 20L * limitSeconds);
        tag.putString(TAG_MENU_ACTION, String.valueOf(mode));

        if (mode == MODE_DEFENSE_MODE) {
            openDefenseMenu(instance, entity);
            instance.setCoolDown(90, MODE_DEFENSE_MODE);
        } else if (mode == MODE_ARCHIVE) {
            openArchiveMenu(instance, entity);
            instance.setCoolDown(120, MODE_ARCHIVE);
        } else {
            openManagementMenu(instance, entity);
            instance.setCoolDown(10, MODE_ADAPTATION_MANAGEMENT);
        }

        instance.addMasteryPoint(entity);
        instance.markDirty();
    }

    /**
     * Returns true on every path; only amount is changed. The checks run in a fixed order: bypass
     * cases, menu lock, pending work, Defense Mode, already-adapted hits, and last the learning of
     * new types.
     */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (entity.level().isClientSide()) return true;
        float original = amount.get();
        // Zero or negative hits, and any hit while the skill is not toggled on, pass through
        // untouched.
        if (original <= 0.0F) return true;

        if (!instance.isToggled()) return true;

        // Sources whose msgId mentions world cutting skip every rule below, so they deal full
        // damage even during a menu lock or Defense Mode.
        String msg = source.getMsgId() == null ? "" : source.getMsgId().toLowerCase(Locale.ROOT);
        if (msg.contains("world_cutting") || msg.contains("worldcutting")) return true;

        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();
        // While a menu is open, damage is divided by 3 and nothing is learned: 12 becomes 4.
        if (tag.getLong(TAG_MENU_LOCK_UNTIL) > now) {
            amount.set(original / 3.0F);
            return true;
        }

        // While a learning batch or two-pick defense is pending, hits deal full damage and queue
        // nothing, so only one batch is pending at a time.
        if (tag.getLong(TAG_PENDING_UNTIL) > now || tag.getLong(TAG_PENDING_DEFENSE_UNTIL) > now) {
            amount.set(original);
            return true;
        }

        // From here the list is never empty, so allAlreadyAdapted below cannot be true without a
        // single type checked.
        List<String> incomingTypes = classifyDamage(source);
        if (incomingTypes.isEmpty()) incomingTypes.add("physical_attack_resistance");

        // TAG_DEFENSE_TYPE is pipe-joined, so readList splits it. During Defense Mode a hit
        // matching any defended type is nullified; any other hit deals full damage, and nothing is
        // learned while the mode runs.
        List<String> defenseTypes = readList(tag, TAG_DEFENSE_TYPE);
        if (tag.getLong(TAG_DEFENSE_UNTIL) > now && !defenseTypes.isEmpty()) {
            for (String defenseType : defenseTypes) {
                if (incomingTypes.contains(defenseType)) {
                    amount.set(0.0F);
                    return true;
                }
            }
            return true;
        }

        // If every incoming type is already active, hits below half of max health are nullified
        // and larger ones are halved. With max 20: 9 becomes 0; 10 is not below the threshold and
        // becomes 5.
        List<String> active = readList(tag, TAG_ACTIVE);
        boolean allAlreadyAdapted = true;
        for (String type : incomingTypes) {
            if (!active.contains(type)) {
                allAlreadyAdapted = false;
                break;
            }
        }
        if (allAlreadyAdapted) {
            float threshold = entity.getMaxHealth() * 0.5F;
            amount.set(original < threshold ? 0.0F : original * 0.5F);
            return true;
        }

        // Learnable types are canonicalized, valid, not yet active and listed once. The check
        // above compared raw incoming types, so it can differ from this one only for types that
        // canonicalResistance rewrites.
        List<String> learnable = new ArrayList<>();
        for (String type : incomingTypes) {
            String canonical = canonicalResistance(type);
            if (!active.contains(canonical) && VALID_RESISTANCES.contains(canonical) && !learnable.contains(canonical)) {
                learnable.add(canonical);
            }
        }
        // If none of the incoming types is learnable, the hit passes unchanged.
        if (learnable.isEmpty()) return true;

        // The whole batch must fit, or none of it is queued. Example: 3 active plus 2 learnable
        // against a limit of 4 is refused, and the hit deals full damage.
        if (active.size() + learnable.size() > maxActiveAdaptations(instance)) {
            send(entity, "Adaptation slots full.", ChatFormatting.RED, true);
            return true;
        }

        // Learning costs 10000 magicules for the Sword skill and 1000 otherwise. If the owner
        // cannot pay, nothing is queued and the hit is cut to 50% or 75% respectively.
        boolean ultimate = instance.getSkill() instanceof SwordDivergentSilaDivineGeneralOfAdaptionSkill;
        double cost = ultimate ? 10000.0D : 1000.0D;
        if (!consumeMagicules(entity, cost)) {
            amount.set(original * (ultimate ? 0.50F : 0.75F));
            return true;
        }

        // A learning hit deals 40% of its damage: 15 becomes 6. If that would reach current health
        // and the revive is off cooldown, the hit is nullified and health is set to 10% of max, at
        // least 1 (max 20 gives 2). Otherwise the 40% applies even if it is lethal.
        float learningDamage = original * 0.40F;
        if (learningDamage >= entity.getHealth() && tryAdaptationRevive(instance, entity, now)) {
            amount.set(0.0F);
            entity.setHealth(Math.max(1.0F, entity.getMaxHealth() * 0.10F));
        } else {
            amount.set(learningDamage);
        }

        // Queues the batch. onTick passes it to addAdaptationNow after 100 ticks, or after 70 for
        // the Sword skill, whose sound starts now.
        writeList(tag, TAG_PENDING_TYPES, learnable);
        tag.putLong(TAG_PENDING_UNTIL, now + (ultimate ? ULTIMATE_SOUND_TICKS : ADAPT_DELAY_TICKS));
        if (ultimate) playAdaptationSound(entity);
        instance.markDirty();
        return true;
    }

    /**
     * Cancels any incoming effect whose registry id contains "resistance", such as
     * minecraft:resistance or minecraft:fire_resistance, by nulling it and returning false. Any
     * other effect, and a null one, is let through with true; an unbound key reads as
     * minecraft:unknown and also passes.
     */
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, Entity source, Changeable<MobEffectInstance> effect) {
        MobEffectInstance mobEffect = effect.get();
        if (mobEffect == null) return true;
        String id = mobEffect.getEffect().unwrapKey()
                .map(k -> k.location().toString())
                .orElse("minecraft:unknown")
                .toLowerCase(Locale.ROOT);
        if (id.contains("resistance") || id.contains("fire_resistance")) {
            // Deny resistance effects.
            effect.set(null);
            return false;
        }
        return true;
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        // Death and respawn both wipe all adaptation state, so active and archived adaptations and
        // all timers do not survive death; the revive cooldown does.
        clearAll(instance);
        return super.onDeath(instance, entity, source);
    }

    @Override
    public void onRespawn(ManasSkillInstance instance, ServerPlayer player, boolean alive) {
        clearAll(instance);
        super.onRespawn(instance, player, alive);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Learning this skill forgets Survivor and every learned skill whose path contains
        // "resistance" or "nullification", in any namespace. The notice goes only to server-side
        // players.
        super.onLearnSkill(instance, entity);
        removeSurvivorAndResistances(entity);
        if (!entity.level().isClientSide()) {
            send(entity, "Survivor → Adaptor. Old resistance/nullification skills removed.", ChatFormatting.DARK_AQUA, false);
        }
    }

    public static void removeSurvivorAndResistances(LivingEntity entity) {
        // Ids are collected first and forgotten in a second loop, so forgetSkill never runs while
        // getLearnedSkills is being iterated.
        var skills = SkillAPI.getSkillsFrom(entity);
        List<ResourceLocation> toForget = new ArrayList<>();
        for (ManasSkillInstance learned : skills.getLearnedSkills()) {
            ResourceLocation id = learned.getSkillId();
            String path = id.getPath().toLowerCase(Locale.ROOT);
            if (path.equals("survivor")
                    || path.contains("resistance")
                    || path.contains("nullification")) {
                toForget.add(id);
            }
        }
        for (ResourceLocation id : toForget) {
            // Never forget Adaptor itself.
            if (id.getNamespace().equals("jeremis_tensura") && id.getPath().equals("adaptor")) continue;
            skills.forgetSkill(id);
        }
        skills.markDirty();
    }

    /**
     * Removes every key the skill stores except the revive cooldown.
     */
    private static void clearAll(ManasSkillInstance instance) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.remove(TAG_ACTIVE);
        tag.remove(TAG_ARCHIVE);
        tag.remove(TAG_DEFENSE_TYPE);
        tag.remove(TAG_DEFENSE_UNTIL);
        tag.remove(TAG_ARCHIVE_UNTIL);
        tag.remove(TAG_ARCHIVE_SLOTTED);
        tag.remove(TAG_MENU_LOCK_UNTIL);
        tag.remove(TAG_MENU_ACTION);
        tag.remove(TAG_PENDING_TYPES);
        tag.remove(TAG_PENDING_UNTIL);
        tag.remove(TAG_PENDING_DEFENSE_TYPES);
        tag.remove(TAG_PENDING_DEFENSE_UNTIL);
        instance.markDirty();
    }

    /**
     * Lists the active adaptations, each entry offering to delete its type; entities that are not
     * server players get no menu.
     */
    private void openManagementMenu(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        List<String> active = readList(tag, TAG_ACTIVE);
        if (entity instanceof ServerPlayer player) {
            openCustomMenu(player, AdaptorMenuAction.MANAGE, active, "Adaptor - Adaptation Management");
        }
    }

    /**
     * Shows the same active list as the management menu, but each entry offers that type for
     * Defense Mode.
     */
    private void openDefenseMenu(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        List<String> active = readList(tag, TAG_ACTIVE);
        if (entity instanceof ServerPlayer player) {
            openCustomMenu(player, AdaptorMenuAction.DEFENSE, active, "Adaptor - Defense Mode");
        }
    }

    /**
     * Lists the archive, meaning every type ever learned through addAdaptationNow, not only the
     * active ones.
     */
    private void openArchiveMenu(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        List<String> archive = readList(tag, TAG_ARCHIVE);
        if (entity instanceof ServerPlayer player) {
            openCustomMenu(player, AdaptorMenuAction.ARCHIVE, archive, "Adaptor - Archive");
        }
    }

    /**
     * Each entry's action id is "<verb>|<type>", with the verb chosen by the action; the raw type
     * is the entry's second text and its pretty form the label. An empty list gets one placeholder
     * entry with an empty action id, so the menu is never blank.
     */
    private static void openCustomMenu(ServerPlayer player, AdaptorMenuAction action, List<String> list, String title) {
        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (String type : list) {
            String pretty = pretty(type);
            String actionId = switch (action) {
                case MANAGE -> "delete|" + type;
                case DEFENSE -> "defend|" + type;
                case ARCHIVE -> "archive|" + type;
            };
            entries.add(new TensuraListMenu.Entry(pretty, type, actionId));
        }
        if (entries.isEmpty()) {
            entries.add(new TensuraListMenu.Entry("No adaptations available", "Nothing is stored for this mode.", ""));
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.ADAPTOR, title, "Adaptor menu - Tensura styled, no chest slots.", entries);
    }

    /**
     * Builds exactly max slot entries, padding with "empty". Each action id is
     * "slot|<sourceType>|<index>" with a zero-based index, while labels count from 1. Example: max
     * 4 with active [cold_resistance] gives "Replace slot 1: Cold Resistance" and "Empty slot 2"
     * to "Empty slot 4". Nothing opens if the player holds neither skill.
     */
    public static void openArchiveSlotMenu(ServerPlayer player, String sourceType) {
        Optional<ManasSkillInstance> maybe = getAdaptorLikeSkill(player);
        if (maybe.isEmpty()) return;
        ManasSkillInstance instance = maybe.get();
        CompoundTag tag = instance.getOrCreateTag();
        List<String> active = readList(tag, TAG_ACTIVE);
        int max = maxActiveAdaptations(instance);
        List<String> slots = new ArrayList<>();
        for (int i = 0; i < max; i++) slots.add(i < active.size() ? active.get(i) : "empty");

        List<TensuraListMenu.Entry> entries = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            String current = slots.get(i);
            String label = current == null || current.isBlank() || current.equals("empty")
                    ? "Empty slot " + (i + 1)
                    : "Replace slot " + (i + 1) + ": " + pretty(current);
            entries.add(new TensuraListMenu.Entry(label, "Apply " + pretty(sourceType), "slot|" + sourceType + "|" + i));
        }
        TensuraListMenu.open(player, TensuraListMenu.Kind.ADAPTOR, "Adaptor - Choose Adaptation Slot", "Select the active slot to replace.", entries);
    }

    /**
     * Prefers the Sword skill's instance when the player has both skills, so every command method
     * acts on that instance first.
     */
    private static Optional<ManasSkillInstance> getAdaptorLikeSkill(Player player) {
        var skills = SkillAPI.getSkillsFrom(player);
        Optional<ManasSkillInstance> sword = skills.getSkill(ModSkills.SWORD_DIVERGENT_SILA_DIVINE_GENERAL_OF_ADAPTION.get());
        if (sword.isPresent()) return sword;
        return skills.getSkill(ModSkills.ADAPTOR.get());
    }

    /**
     * Removes the type exactly as given, with no canonicalization. It clears the menu lock and
     * returns 1 on success; otherwise it returns 0 and the lock keeps running.
     */
    public static int commandDelete(Player player, String type) {
        Optional<ManasSkillInstance> maybe = getAdaptorLikeSkill(player);
        if (maybe.isEmpty()) return 0;
        ManasSkillInstance instance = maybe.get();
        CompoundTag tag = instance.getOrCreateTag();
        List<String> active = readList(tag, TAG_ACTIVE);
        if (active.remove(type)) {
            clearMenuLock(tag);
            writeList(tag, TAG_ACTIVE, active);
            instance.markDirty();
            player.sendSystemMessage(Component.literal("Deleted adaptation: " + pretty(type)).withStyle(ChatFormatting.RED));
            return 1;
        }
        player.sendSystemMessage(Component.literal("That adaptation is not active.").withStyle(ChatFormatting.GRAY));
        return 0;
    }

    /**
     * Return codes: 0 for no skill or an inactive type, 2 while the Sword skill waits for a second
     * pick, and 1 once Defense Mode is set or scheduled. Picks build up in
     * TAG_PENDING_DEFENSE_TYPES across calls.
     */
    public static int commandDefend(Player player, String type) {
        Optional<ManasSkillInstance> maybe = getAdaptorLikeSkill(player);
        if (maybe.isEmpty()) return 0;
        ManasSkillInstance instance = maybe.get();
        CompoundTag tag = instance.getOrCreateTag();
        type = canonicalResistance(type);
        List<String> active = readList(tag, TAG_ACTIVE);
        if (!active.contains(type)) {
            player.sendSystemMessage(Component.literal("That adaptation is not active.").withStyle(ChatFormatting.RED));
            return 0;
        }
        boolean ultimate = instance.getSkill() instanceof SwordDivergentSilaDivineGeneralOfAdaptionSkill;
        List<String> selected = readList(tag, TAG_PENDING_DEFENSE_TYPES);
        if (!selected.contains(type)) selected.add(type);
        // The oldest picks are dropped beyond the limit. Without the Sword skill the limit is 1,
        // so a new pick replaces an earlier one; with it, the last two are kept.
        int maxDefense = ultimate ? 2 : 1;
        while (selected.size() > maxDefense) selected.remove(0);
        writeList(tag, TAG_PENDING_DEFENSE_TYPES, selected);

        // After the first of two picks, the lock is reset to 300 ticks from now and left in place,
        // so onTick's timeout penalty still applies if no second pick arrives.
        if (ultimate && selected.size() < 2) {
            tag.putLong(TAG_MENU_LOCK_UNTIL, player.level().getGameTime() + 300L);
            instance.markDirty();
            player.sendSystemMessage(Component.literal("Pick one more adaptation.").withStyle(ChatFormatting.GOLD));
            return 2;
        }

        clearMenuLock(tag);
        // The Sword skill's picks are applied by onTick after 70 ticks. Otherwise they apply at
        // once: the active list is replaced by the single pick and a 90s timer starts.
        if (ultimate) {
            tag.putLong(TAG_PENDING_DEFENSE_UNTIL, player.level().getGameTime() + ULTIMATE_SOUND_TICKS);
            playAdaptationSound(player);
        } else {
            writeList(tag, TAG_ACTIVE, selected);
            tag.putString(TAG_DEFENSE_TYPE, String.join("|", selected));
            tag.putLong(TAG_DEFENSE_UNTIL, player.level().getGameTime() + 90L * 20L);
            tag.remove(TAG_PENDING_DEFENSE_TYPES);
        }
        instance.markDirty();
        player.sendSystemMessage(Component.literal("Defense Mode: " + prettyList(selected)).withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Slots an archived type into the active list if it is absent and there is room; the type is
     * compared as given. The first append to the slotted string leaves a leading "|", which
     * readList skips. The Archive timer restarts each time: 2400 ticks (120s), or 6000 (300s) for
     * the Sword skill.
     */
    public static int commandArchive(Player player, String type) {
        Optional<ManasSkillInstance> maybe = getAdaptorLikeSkill(player);
        if (maybe.isEmpty()) return 0;
        ManasSkillInstance instance = maybe.get();
        CompoundTag tag = instance.getOrCreateTag();
        List<String> archive = readList(tag, TAG_ARCHIVE);
        if (!archive.contains(type)) {
            player.sendSystemMessage(Component.literal("That adaptation is not archived.").withStyle(ChatFormatting.RED));
            return 0;
        }
        List<String> active = readList(tag, TAG_ACTIVE);
        if (!active.contains(type)) {
            if (active.size() >= maxActiveAdaptations(instance)) {
                player.sendSystemMessage(Component.literal("Active adaptation slots are full.").withStyle(ChatFormatting.RED));
                return 0;
            }
            active.add(type);
            writeList(tag, TAG_ACTIVE, active);
            tag.putString(TAG_ARCHIVE_SLOTTED, tag.getString(TAG_ARCHIVE_SLOTTED) + "|" + type);
        }
        long duration = instance.getSkill() instanceof SwordDivergentSilaDivineGeneralOfAdaptionSkill ? 20L * 300L : 20L * 120L;
        clearMenuLock(tag);
        tag.putLong(TAG_ARCHIVE_UNTIL, player.level().getGameTime() + duration);
        instance.markDirty();
        player.sendSystemMessage(Component.literal("Archive: " + pretty(type) + " for " + duration / 20L + "s.").withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    /**
     * Example with max 4, active [a, b] and archived c, not active, at slot 3: c is recorded as
     * slotted; the list is padded to [a, b, empty, empty], set to [a, b, empty, c] and stripped to
     * [a, b, c], so an index past the end simply appends. Slot 0 would give [c, b], dropping a
     * from the active list though it stays archived.
     */
    public static int commandArchiveToSlot(Player player, String type, int slot) {
        Optional<ManasSkillInstance> maybe = getAdaptorLikeSkill(player);
        if (maybe.isEmpty()) return 0;
        ManasSkillInstance instance = maybe.get();
        CompoundTag tag = instance.getOrCreateTag();
        type = canonicalResistance(type);
        List<String> archive = readList(tag, TAG_ARCHIVE);
        if (!archive.contains(type)) {
            player.sendSystemMessage(Component.literal("That adaptation is not archived.").withStyle(ChatFormatting.RED));
            return 0;
        }
        int max = maxActiveAdaptations(instance);
        if (slot < 0 || slot >= max) {
            player.sendSystemMessage(Component.literal("Invalid adaptation slot.").withStyle(ChatFormatting.RED));
            return 0;
        }
        List<String> active = readList(tag, TAG_ACTIVE);
        // A type already active is moved rather than duplicated, and is not recorded again as
        // slotted.
        if (!active.remove(type)) tag.putString(TAG_ARCHIVE_SLOTTED, tag.getString(TAG_ARCHIVE_SLOTTED) + "|" + type);
        while (active.size() <= slot) active.add("empty");
        active.set(slot, type);
        active.removeIf(v -> v == null || v.isBlank() || v.equals("empty"));
        writeList(tag, TAG_ACTIVE, active);
        long duration = instance.getSkill() instanceof SwordDivergentSilaDivineGeneralOfAdaptionSkill ? 20L * 300L : 20L * 120L;
        clearMenuLock(tag);
        tag.putLong(TAG_ARCHIVE_UNTIL, player.level().getGameTime() + duration);
        instance.markDirty();
        player.sendSystemMessage(Component.literal("Archive slot " + (slot + 1) + ": " + pretty(type) + " for " + duration / 20L + "s.").withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    /**
     * Returns true only when the type is newly added to the active list. An already-active valid
     * type is still put into the archive, but a full list returns before the archive is touched.
     * Each new adaptation gives 1 mastery, capped at 1000.
     */
    private static boolean addAdaptationNow(ManasSkillInstance instance, LivingEntity entity, String type) {
        type = canonicalResistance(type);
        if (!VALID_RESISTANCES.contains(type)) return false;
        CompoundTag tag = instance.getOrCreateTag();

        List<String> active = readList(tag, TAG_ACTIVE);
        boolean added = false;
        if (!active.contains(type)) {
            if (active.size() >= maxActiveAdaptations(instance)) return false;
            active.add(type);
            writeList(tag, TAG_ACTIVE, active);
            added = true;
        }

        List<String> archive = readList(tag, TAG_ARCHIVE);
        if (!archive.contains(type)) {
            archive.add(type);
            writeList(tag, TAG_ARCHIVE, archive);
        }

        if (added) {
            instance.setMastery(Math.min(1000.0D, instance.getMastery() + 1.0D));
        }
        instance.markDirty();
        return added;
    }

    /**
     * Matches substrings of the lowercased msgId and registry key, so one hit can yield several
     * types, kept unique in the order they first match. Example: msgId "lightningBolt" with key
     * "minecraft:lightning_bolt" gives only electricity_resistance, because "lightning" is
     * stripped before looking for "light".
     */
    private static List<String> classifyDamage(DamageSource source) {
        List<String> out = new ArrayList<>();
        String msg = source.getMsgId() == null ? "" : source.getMsgId().toLowerCase(Locale.ROOT);
        // When the damage type has no key, the msgId stands in for it.
        String id = source.typeHolder().unwrapKey().map(key -> key.location().toString()).orElse(msg).toLowerCase(Locale.ROOT);
        String combined = msg + " " + id;
        // Dropping separators lets spellings such as "magicule-poison" or "dead end rainbow" match
        // the joined keywords below.
        String normalized = combined.replace("_", "").replace("-", "").replace(".", "").replace(":", "").replace(" ", "");

        Entity direct = source.getDirectEntity();
        // Arrows count as physical and pierce; other projectiles count as physical only.
        if (direct instanceof AbstractArrow || msg.contains("arrow") || id.contains("arrow")) {
            add(out, "physical_attack_resistance");
            add(out, "pierce_resistance");
        } else if (direct instanceof Projectile || msg.contains("projectile") || id.contains("projectile")) {
            add(out, "physical_attack_resistance");
        }

        // Magicule poisoning is tested first, so it is not also counted as plain poison.
        if (msg.contains("magicule_poison") || id.contains("magicule_poison") || normalized.contains("magiculepoison")) {
            add(out, "magicule_poisoning_resistance");
        } else if (msg.contains("poison") || id.contains("poison")) {
            add(out, "poison_resistance");
        }
        if (msg.contains("insanity") || id.contains("insanity") || normalized.contains("insanity")) add(out, "insanity_resistance");
        if (msg.contains("wither") || id.contains("wither") || msg.contains("bad_respawn") || id.contains("bad_respawn")) add(out, "corrosion_resistance");
        if (msg.contains("paralysis") || id.contains("paralysis")) add(out, "paralysis_resistance");
        // An "indirect_magic" source also contains "magic", so it is counted as both abnormal
        // condition and magic.
        if (msg.contains("mob_effect") || id.contains("mob_effect") || msg.contains("indirect_magic") || id.contains("indirect_magic")) {
            add(out, "abnormal_condition_resistance");
        }

        if (msg.contains("fire") || msg.contains("lava") || msg.contains("burn") || msg.contains("on_fire") || id.contains("fire") || id.contains("lava") || id.contains("burn")) add(out, "flame_attack_resistance");
        if (msg.contains("hot") || id.contains("hot") || msg.contains("cactus") || id.contains("cactus")) add(out, "heat_resistance");
        if (msg.contains("freeze") || msg.contains("cold") || id.contains("freeze") || id.contains("cold")) add(out, "cold_resistance");
        if (msg.contains("lightning") || msg.contains("electric") || id.contains("lightning") || id.contains("electric")) add(out, "electricity_resistance");
        if (msg.contains("drown") || id.contains("drown") || msg.contains("water") || id.contains("water")) add(out, "water_attack_resistance");
        if (msg.contains("wind") || id.contains("wind")) add(out, "wind_attack_resistance");
        if (msg.contains("earth") || id.contains("earth") || msg.contains("stalagmite") || id.contains("stalagmite")) add(out, "earth_attack_resistance");
        if (msg.contains("dark") || id.contains("dark") || msg.contains("wither")) add(out, "darkness_attack_resistance");
        if (msg.replace("lightning", "").contains("light") || id.replace("lightning", "").contains("light")) add(out, "light_attack_resistance");
        if (msg.contains("holy") || id.contains("holy")) add(out, "holy_attack_resistance");
        if (msg.contains("gravity") || id.contains("gravity") || msg.contains("fall") || id.contains("fall")) add(out, "gravity_attack_resistance");
        if (msg.contains("thermal") || id.contains("thermal")) add(out, "thermal_fluctuation_resistance");
        if (msg.contains("spatial") || id.contains("spatial") || msg.contains("teleport") || id.contains("teleport") || msg.contains("out_of_world") || id.contains("out_of_world")) add(out, "spatial_attack_resistance");
        if (msg.contains("magic") || id.contains("magic") || msg.contains("indirectmagic") || id.contains("indirect_magic")) add(out, "magic_resistance");
        if (msg.contains("spiritual") || id.contains("spiritual") || msg.contains("spirit") || id.contains("spirit") || msg.contains("soul") || id.contains("soul") || normalized.contains("deadendrainbow") || (normalized.contains("deadend") && normalized.contains("rainbow"))) add(out, "spiritual_attack_resistance");
        if (msg.contains("pain") || id.contains("pain") || msg.contains("thorns") || id.contains("thorns")) add(out, "pain_resistance");

        if (msg.contains("explosion") || id.contains("explosion")) {
            add(out, "physical_attack_resistance");
            add(out, "pain_resistance");
        }
        // Player, mob, generic and trident sources count as physical in addition to anything
        // matched above.
        if (msg.contains("player") || msg.contains("mob") || msg.contains("generic") || msg.contains("trident")
                || id.contains("player") || id.contains("mob") || id.contains("generic") || id.contains("trident")) {
            add(out, "physical_attack_resistance");
        }
        if (out.isEmpty()) add(out, "physical_attack_resistance");
        return out;
    }

    /**
     * Lowercases and trims the input, turns spaces into underscores, rewrites a "_nullification"
     * suffix to "_resistance", and maps short aliases. Anything else is returned normalized for
     * callers to check against VALID_RESISTANCES: "Flame Attack Nullification" becomes
     * "flame_attack_resistance" through the default branch. A null input maps to physical.
     */
    private static String canonicalResistance(String type) {
        if (type == null) return "physical_attack_resistance";
        String t = type.toLowerCase(Locale.ROOT).trim().replace(' ', '_');
        if (t.endsWith("_nullification")) t = t.substring(0, t.length() - "_nullification".length()) + "_resistance";
        return switch (t) {
            case "physical", "physical_attack", "physical_resistance" -> "physical_attack_resistance";
            case "magic" -> "magic_resistance";
            case "poison" -> "poison_resistance";
            case "magicule_poisoning", "magicule_poison" -> "magicule_poisoning_resistance";
            case "insanity", "madness" -> "insanity_resistance";
            case "flame", "fire" -> "flame_attack_resistance";
            case "heat" -> "heat_resistance";
            case "cold", "freeze" -> "cold_resistance";
            case "water" -> "water_attack_resistance";
            case "wind" -> "wind_attack_resistance";
            case "earth" -> "earth_attack_resistance";
            case "electricity", "electric", "lightning" -> "electricity_resistance";
            case "darkness", "dark" -> "darkness_attack_resistance";
            case "light" -> "light_attack_resistance";
            case "holy" -> "holy_attack_resistance";
            case "gravity", "fall" -> "gravity_attack_resistance";
            case "spatial", "space" -> "spatial_attack_resistance";
            case "spiritual", "soul" -> "spiritual_attack_resistance";
            case "pain" -> "pain_resistance";
            case "pierce", "piercing", "arrow" -> "pierce_resistance";
            case "paralysis" -> "paralysis_resistance";
            case "corrosion", "wither" -> "corrosion_resistance";
            case "abnormal_condition", "abnormal" -> "abnormal_condition_resistance";
            case "thermal_fluctuation", "thermal" -> "thermal_fluctuation_resistance";
            default -> t;
        };
    }

    private static String toNullification(String resistance) {
        String r = canonicalResistance(resistance);
        return switch (r) {
            case "abnormal_condition_resistance" -> "abnormal_condition_nullification";
            case "cold_resistance" -> "cold_nullification";
            case "corrosion_resistance" -> "corrosion_nullification";
            case "darkness_attack_resistance" -> "darkness_attack_nullification";
            case "earth_attack_resistance" -> "earth_attack_nullification";
            case "electricity_resistance" -> "electricity_nullification";
            case "flame_attack_resistance" -> "flame_attack_nullification";
            case "gravity_attack_resistance" -> "gravity_attack_nullification";
            case "heat_resistance" -> "heat_nullification";
            case "holy_attack_resistance" -> "holy_attack_nullification";
            case "light_attack_resistance" -> "light_attack_nullification";
            case "magic_resistance" -> "magic_nullification";
            case "pain_resistance" -> "pain_nullification";
            case "paralysis_resistance" -> "paralysis_nullification";
            case "physical_attack_resistance" -> "physical_attack_nullification";
            case "pierce_resistance" -> "pierce_nullification";
            case "poison_resistance" -> "poison_nullification";
            case "magicule_poisoning_resistance" -> "magicule_poisoning_nullification";
            case "insanity_resistance" -> "insanity_nullification";
            case "spatial_attack_resistance" -> "spatial_attack_nullification";
            case "spiritual_attack_resistance" -> "spiritual_attack_nullification";
            case "thermal_fluctuation_resistance" -> "thermal_fluctuation_nullification";
            case "water_attack_resistance" -> "water_attack_nullification";
            case "wind_attack_resistance" -> "wind_attack_nullification";
            default -> r.replace("_resistance", "_nullification");
        };
    }

    /**
     * Keeps first-seen order and skips duplicates.
     */
    private static void add(List<String> list, String type) {
        if (!list.contains(type)) list.add(type);
    }

    // Lists are stored as a single pipe-separated string.
    private static List<String> readList(CompoundTag tag, String key) {
        String raw = tag.getString(key);
        List<String> out = new ArrayList<>();
        if (raw == null || raw.isBlank()) return out;
        // The -1 limit keeps empty pieces, which the blank check then skips along with duplicates,
        // so "|a||a|" reads as [a].
        for (String part : raw.split("\\|", -1)) {
            if (!part.isBlank() && !out.contains(part)) out.add(part);
        }
        return out;
    }

    /**
     * Values are joined with no escaping, so a value containing "|" would come back as two
     * entries.
     */
    private static void writeList(CompoundTag tag, String key, List<String> values) {
        tag.putString(key, String.join("|", values));
    }

    private static String prettyList(List<String> values) {
        List<String> pretty = new ArrayList<>();
        for (String value : values) pretty.add(pretty(value));
        return String.join(", ", pretty);
    }

    /**
     * Drops everything up to the first colon, turns underscores into spaces and capitalizes each
     * word: "minecraft:fire_resistance" gives "Fire Resistance". A string ending in its only colon
     * keeps that prefix.
     */
    private static String pretty(String type) {
        if (type == null) type = "unknown";
        int idx = type.indexOf(':');
        if (idx >= 0 && idx + 1 < type.length()) type = type.substring(idx + 1);
        type = type.replace('_', ' ');
        String[] words = type.split(" ");
        StringBuilder out = new StringBuilder();
        for (String word : words) {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.length() > 1 ? word.substring(1) : "");
        }
        return out.toString();
    }

    /**
     * Removes the same two keys that onTick clears on timeout, which stops the half-health
     * penalty.
     */
    private static void clearMenuLock(CompoundTag tag) {
        tag.remove(TAG_MENU_LOCK_UNTIL);
        tag.remove(TAG_MENU_ACTION);
    }

    /**
     * Takes nothing when the pool is short; otherwise it deducts the full amount and marks the
     * storage dirty.
     */
    private static boolean consumeMagicules(LivingEntity entity, double amount) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence.getMagicule() < amount) return false;
        existence.setMagicule(Math.max(0.0D, existence.getMagicule() - amount));
        existence.markDirty();
        return true;
    }

    /**
     * Adds a share of max health, capped at max health.
     */
    private static void healPercent(LivingEntity entity, float percent) {
        entity.setHealth(Math.min(entity.getMaxHealth(), entity.getHealth() + entity.getMaxHealth() * percent));
    }

    /**
     * Checking and starting the cooldown happen in one call: it returns true and starts a
     * 6000-tick (5 minutes at 20 TPS) cooldown only when none is running.
     */
    private static boolean tryAdaptationRevive(ManasSkillInstance instance, LivingEntity entity, long now) {
        CompoundTag tag = instance.getOrCreateTag();
        long until = tag.getLong(TAG_REVIVE_COOLDOWN_UNTIL);
        if (until > now) return false;
        tag.putLong(TAG_REVIVE_COOLDOWN_UNTIL, now + 20L * 60L * 5L);
        instance.markDirty();
        return true;
    }

    /**
     * Plays on the server at the entity's block position; a null entity or the client side does
     * nothing.
     */
    public static void playAdaptationSound(LivingEntity entity) {
        if (entity == null || entity.level().isClientSide()) return;
        entity.level().playSound(null, entity.blockPosition(), ModSounds.ADAPTATION_SPIN.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * With actionBarOnly the line appears as an overlay above the hotbar; otherwise it goes to
     * chat. Non-player entities receive nothing.
     */
    private static void send(LivingEntity entity, String message, ChatFormatting color, boolean actionBarOnly) {
        if (entity instanceof ServerPlayer player) {
            Component line = Component.literal(message).withStyle(color);
            if (actionBarOnly) player.displayClientMessage(line, true);
            else player.sendSystemMessage(line);
        }
    }
}
