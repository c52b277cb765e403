/*
 * Implements an eight-mode ultimate skill whose state lives almost entirely in the instance's NBT
 * tag as game-time deadlines, which onTick compares with the current game time to start, refresh
 * and end each effect. Key presses and holds on the server start modes, and damage, effect, death
 * and hit hooks read the same deadlines to cancel damage, block harmful effects, cancel death or
 * boost outgoing hits. Bookmark and Dream Rewrite open a skill-creation menu, and the chosen skill
 * arrives through onCreateAbility or the static select methods, which swap out the previously
 * stored skill id. Ownership is kept in the world's unique-skill storage plus two persistent-data
 * flags, and a holder who fails those checks on learn or on tick loses the skill and is killed or
 * discarded. Most hooks only act while PaidServiceManager reports the server as active.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.starstream.PaidServiceManager;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.IAbilityCreator;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;

public class TheOldestDreamSkill extends ReaderSkill implements IAbilityCreator {
    /**
     * Mode indices run from 0 to 7 and match the count returned by getModes, so nextMode can wrap
     * around them with modular arithmetic and the repaired cooldown list holds one slot per index.
     */
    public static final int MODE_PRESENCE_DETECTION = 0;
    public static final int MODE_STOP_READING = 1;
    public static final int MODE_BOOKMARK = 2;
    public static final int MODE_DREAM_REWRITE = 3;
    public static final int MODE_WORLDS_PROTEST = 4;
    public static final int MODE_GIANT_STORY = 5;
    public static final int MODE_STAGE_TRANSFORMATION = 6;
    public static final int MODE_THE_OLDEST_DREAM = 7;

    /**
     * Registry id checked against the unique-storage owner table, passed to forgetSkill when a
     * holder is removed, and also matched by isProtectedSkill.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "the_oldest_dream");
    /**
     * Persistent-data flag that allows acquiring the skill; once ownership is confirmed it is
     * removed and LEGITIMATE_HOLDER_TAG takes its place.
     */
    public static final String AUTH_TAG = "JeremisOldestDreamAuthorized";
    public static final String LEGITIMATE_HOLDER_TAG = "JeremisOldestDreamLegitimateHolder";

    /**
     * Keys inside the skill instance's tag. The *_UNTIL and *_COOLDOWN entries hold absolute game
     * times, so a missing key reads as 0 and counts as expired.
     */
    private static final String TAG_DREAMER_COOLDOWN = "OldestDreamDreamerCooldown";
    private static final String TAG_FOURTH_WALL_COOLDOWN = "OldestDreamFourthWallCooldown";
    private static final String TAG_STOP_READING_ACTIVE = "OldestDreamStopReadingActive";
    private static final String TAG_BOOKMARKED_SKILL = "OldestDreamBookmarkedSkill";
    private static final String TAG_REWRITE_UNTIL = "OldestDreamRewriteUntil";
    private static final String TAG_REWRITE_SKILL = "OldestDreamRewriteSkill";
    private static final String TAG_CREATOR_PURPOSE = "OldestDreamCreatorPurpose";
    private static final String TAG_PROTEST_UNTIL = "OldestDreamProtestUntil";
    private static final String TAG_OLDEST_ACTIVE_UNTIL = "OldestDreamActiveUntil";
    private static final String TAG_SLEEP_UNTIL = "OldestDreamSleepUntil";
    private static final String TAG_RECENT_ATTACKERS = "OldestDreamRecentAttackers";
    private static final String TAG_RECENT_ATTACK_TIME = "OldestDreamRecentAttackTime";

    public TheOldestDreamSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/the_oldest_dream.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        // Acquisition cost of 10,000,000 magicule, which checkAcquiringRequirement ignores: only
        // the authorization flag decides.
        return 10_000_000.0D;
    }

    @Override
    public int getMaxMastery() {
        return 100;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 8;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // floorMod keeps the result in 0..7 when stepping backwards, e.g. mode 0 in reverse gives
        // -1 mod 8 = 7, and mode 7 forwards gives 0.
        return Math.floorMod(currentMode + (reverse ? -1 : 1), this.getModes(instance));
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Each known mode maps to a translation key under the_oldest_dream; any other index falls
        // back to the parent's key.
        return switch (mode) {
            case MODE_PRESENCE_DETECTION -> "the_oldest_dream.presence_detection";
            case MODE_STOP_READING -> "the_oldest_dream.stop_reading";
            case MODE_BOOKMARK -> "the_oldest_dream.bookmark";
            case MODE_DREAM_REWRITE -> "the_oldest_dream.dream_rewrite";
            case MODE_WORLDS_PROTEST -> "the_oldest_dream.worlds_protest";
            case MODE_GIANT_STORY -> "the_oldest_dream.giant_story";
            case MODE_STAGE_TRANSFORMATION -> "the_oldest_dream.stage_transformation";
            case MODE_THE_OLDEST_DREAM -> "the_oldest_dream.the_oldest_dream";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // While the awakened dream is running every mode costs nothing; otherwise only Bookmark,
        // Giant Story and Stage Transformation cost magicule.
        if (this.isDreamActive(instance, entity)) {
            return 0.0D;
        }
        return switch (mode) {
            // Bookmark drops from 1,000,000 to 250,000 during the first minute of Giant Story, the
            // same window in which usePermanentBookmark skips its cooldown.
            case MODE_BOOKMARK -> this.isGiantStoryFirstMinute(instance, entity) ? 250_000.0D : 1_000_000.0D;
            case MODE_GIANT_STORY -> 500_000.0D;
            case MODE_STAGE_TRANSFORMATION -> 1_000_000.0D;
            default -> 0.0D;
        };
    }

    /**
     * The magicule argument is not consulted: acquisition depends only on AUTH_TAG being true in
     * the player's persistent data.
     */
    public boolean checkAcquiringRequirement(Player player, double magicule) {
        return player.getPersistentData().getBoolean(AUTH_TAG);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The client only mirrors the learn; ownership is decided on the server, where the unique
        // storage exists.
        if (entity.level().isClientSide()) {
            super.onLearnSkill(instance, entity);
            return;
        }
        // A learn that DawnOfCreationManager both authorizes and marks as admin-created skips the
        // ownership table entirely and is only flagged as legitimate.
        if (DawnOfCreationManager.isAuthorized(entity) && DawnOfCreationManager.isAdminCreated(instance)) {
            entity.getPersistentData().putBoolean(LEGITIMATE_HOLDER_TAG, true);
            super.onLearnSkill(instance, entity);
            return;
        }
        // Looks up the world-wide unique storage, which is null on the client or if neither the
        // current level nor the overworld supplies one.
        ITrulyUnique storage = getUniqueStorageSafely(entity);
        boolean authorized = entity.getPersistentData().getBoolean(AUTH_TAG);
        if (storage == null) {
            /*
             * Unique storage is unavailable: keep the grant marker; later ticks
             * enforce ownership once storage is available.
             */
            entity.getPersistentData().putBoolean(AUTH_TAG, authorized);
            super.onLearnSkill(instance, entity);
            return;
        }
        UUID owner = storage.getOwner(ID);
        // Rejects the learner when another UUID already owns the skill, or when nobody owns it and
        // the learner lacks AUTH_TAG; e.g. owner A, learner B → erased regardless of
        // authorization.
        if ((owner != null && !owner.equals(entity.getUUID())) || (!authorized && owner == null)) {
            eraseIllegitimateRecipient(entity);
            return;
        }
        // First authorized learner claims the unowned skill; an existing owner who relearns keeps
        // the existing entry.
        if (owner == null) {
            storage.addSkill(ID, entity.getUUID());
            storage.markDirty();
        }
        // The one-time authorization is swapped for the holder flag, so a later forget and relearn
        // needs either ownership or a fresh grant.
        entity.getPersistentData().putBoolean(LEGITIMATE_HOLDER_TAG, true);
        entity.getPersistentData().remove(AUTH_TAG);
        super.onLearnSkill(instance, entity);
    }


    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Ownership cleanup is done in relinquish, not here.
        super.onForgetSkill(instance, entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Runs on both sides before anything else, so a changed remove time or a cooldown list of
        // the wrong size is repaired even on the client.
        repairExternalTimingEdits(instance);
        super.onTick(instance, entity);
        if (entity.level().isClientSide()) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();

        // Only holders that the admin-created path did not set up are re-checked against unique
        // storage each tick; this may erase the holder.
        if (!DawnOfCreationManager.isAuthorized(entity) || !DawnOfCreationManager.isAdminCreated(instance)) {
            this.enforceLegitimateHolder(entity);
        }
        // Re-applied every tick, but it only adds the attribute modifiers when they are missing.
        this.applyPermanentAnalysis(entity);
        // During the awakened dream every mode's cooldown is zeroed except the dream's own, which
        // is read first and written back, so the 1,800 cooldown set on activation survives.
        if (this.isDreamActive(instance, entity)) {
            int dreamCoolDown = instance.getCoolDown(MODE_THE_OLDEST_DREAM);
            instance.setCoolDowns(0);
            instance.setCoolDown(dreamCoolDown, MODE_THE_OLDEST_DREAM);
            this.restoreAll(entity);
            // Ten-tick glowing is refreshed each tick, so it lasts exactly as long as the dream.
            entity.addEffect(new MobEffectInstance(MobEffects.GLOWING, 10, 0, false, false, false));
        }
        // While asleep the holder is pinned in place each tick with amplifier-10 slowness and an
        // amplifier-10 damage-reducing effect.
        if (tag.getLong(TAG_SLEEP_UNTIL) > now) {
            entity.setDeltaMovement(0.0D, 0.0D, 0.0D);
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 10, false, false, false));
            entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 10, 10, false, false, false));
        }
        // When the 300-tick dream deadline passes it is replaced by a 200-tick sleep; because the
        // sleep check above already ran, the pinning starts on the next tick.
        long activeUntil = tag.getLong(TAG_OLDEST_ACTIVE_UNTIL);
        if (activeUntil > 0L && now >= activeUntil) {
            tag.remove(TAG_OLDEST_ACTIVE_UNTIL);
            tag.putLong(TAG_SLEEP_UNTIL, now + 200L);
            instance.markDirty();
        }
        // Clearing the expired sleep key keeps isSleeping and the check above from reading a stale
        // time.
        long sleepUntil = tag.getLong(TAG_SLEEP_UNTIL);
        if (sleepUntil > 0L && now >= sleepUntil) {
            tag.remove(TAG_SLEEP_UNTIL);
            instance.markDirty();
        }
        // The Probability drain runs once every 20 entity ticks, i.e. about once per second, for
        // as long as the rewrite window is open.
        if (tag.getLong(TAG_REWRITE_UNTIL) > now && entity.tickCount % 20 == 0) {
            this.drainRewriteProbability(instance, entity);
        }
        // Ends the rewrite once its deadline passes, even if the Probability drain never reached
        // zero.
        if (tag.getLong(TAG_REWRITE_UNTIL) > 0L && now >= tag.getLong(TAG_REWRITE_UNTIL)) {
            this.endRewrite(instance, entity);
        }
    }

    /**
     * Resets any changed remove time to -1 and re-sizes the cooldown list to
     * one entry per mode.
     */
    public static void repairExternalTimingEdits(ManasSkillInstance instance) {
        // Null instances are ignored so static callers can pass the result of a lookup directly.
        if (instance == null) {
            return;
        }
        boolean changed = false;
        // Any remove time other than -1 is forced back to -1 on every call.
        if (instance.getRemoveTime() != -1) {
            instance.setRemoveTime(-1);
            changed = true;
        }
        List<Integer> current = instance.getCooldownList();
        // Only a missing list or one whose size is not 8 is rebuilt; a list of exactly 8 keeps its
        // values, negative ones included.
        if (current == null || current.size() != 8) {
            List<Integer> repaired = new ArrayList<>(Collections.nCopies(8, 0));
            if (current != null) {
                // Copies up to the first 8 entries, turning null into 0 and clamping negatives to
                // 0; e.g. [3, null, -2] becomes [3, 0, 0, 0, 0, 0, 0, 0], and a list of 10 loses
                // its last two.
                for (int i = 0; i < Math.min(8, current.size()); i++) {
                    repaired.set(i, Math.max(0, current.get(i) == null ? 0 : current.get(i)));
                }
            }
            instance.setCoolDownList(repaired);
            changed = true;
        }
        // markDirty is called only when something was actually rewritten.
        if (changed) {
            instance.markDirty();
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) {
            return;
        }
        // All mode actions run only on the server; the client returns earlier.
        switch (mode) {
            case MODE_PRESENCE_DETECTION -> {
                // For Presence Detection a plain press does nothing; only a sneaking press cycles
                // the detection mode, and the scan itself runs from onHeld.
                if (entity.isShiftKeyDown()) this.cycleDetectionMode(instance, entity);
            }
            case MODE_BOOKMARK -> this.usePermanentBookmark(instance, entity);
            case MODE_DREAM_REWRITE -> this.useDreamRewrite(instance, entity);
            case MODE_WORLDS_PROTEST -> this.useWorldsProtest(instance, entity);
            case MODE_GIANT_STORY -> this.useOldestGiantStory(instance, entity);
            case MODE_STAGE_TRANSFORMATION -> this.useOldestStage(instance, entity);
            case MODE_THE_OLDEST_DREAM -> this.useOldestDreamTransformation(instance, entity);
            // Stop Reading only latches its flag on press; the freeze itself is applied from
            // onHeld and the latch is cleared in onRelease.
            case MODE_STOP_READING -> instance.getOrCreateTag().putBoolean(TAG_STOP_READING_ACTIVE, true);
            default -> {
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) {
            return true;
        }
        if (mode == MODE_PRESENCE_DETECTION) {
            // Scans every 10 held ticks; the 15-tick glow it applies outlasts that interval, so
            // marked entities stay lit while the key is held.
            if (heldTicks % 10 == 0) {
                this.runPresenceDetection(instance, entity);
            }
            return true;
        }
        // Freeze effects last 10 ticks and are reapplied on every held tick, so the freeze lasts
        // only while the key stays down.
        if (mode == MODE_STOP_READING) {
            this.freezeStoryAround(entity);
            instance.getOrCreateTag().putBoolean(TAG_STOP_READING_ACTIVE, true);
            return true;
        }
        return true;
    }

    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, int keyNumber) {
        if (entity.level().isClientSide()) {
            return;
        }
        if (mode == MODE_STOP_READING) {
            // 冻结效果会自然按 10 tick 过期；只有真正完成松手后才清除锁存与冷却/熟练度。
            instance.getOrCreateTag().remove(TAG_STOP_READING_ACTIVE);
            instance.setCoolDown(120, MODE_STOP_READING);
            instance.addMasteryPoint(entity);
            instance.markDirty();
        }
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source,
                                 Changeable<Float> amount) {
        // Damage is left unchanged on the client and whenever the paid-service check fails.
        if (entity.level().isClientSide() || !PaidServiceManager.isActive(entity.level().getServer())) {
            return true;
        }

        // The source entity is recorded before any cancellation, so hits that are fully negated
        // still count for the death response.
        this.rememberAttacker(instance, source);
        // Awake dream or sleep cancels the hit completely.
        if (this.isDreamActive(instance, entity) || this.isSleeping(instance, entity)) {
            amount.set(0.0F);
            return false;
        }
        // A projectile passes the dodge roll every time, since nextInt(100) is always below 100;
        // any other hit is dodged on 99 of 100 rolls.
        boolean projectile = source.getDirectEntity() instanceof Projectile;
        int dodgeChance = projectile ? 100 : 99;
        if (entity.getRandom().nextInt(100) < dodgeChance) {
            amount.set(0.0F);
            return false;
        }
        // A hit that survives the dodge roll is still cancelled on a coin flip, so a
        // non-projectile hit lands 1 time in 200.
        if (entity.getRandom().nextBoolean()) {
            amount.set(0.0F);
            return false;
        }
        // Only a hit that lands reaches the reflection, which checks its own 50% health crossing
        // and cooldown.
        this.triggerFourthWallReflection(instance, entity, amount.get());
        return true;
    }

    @Override
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, Entity source,
                                 Changeable<MobEffectInstance> effect) {
        // When the paid-service check passes, every effect whose type is not flagged beneficial is
        // replaced by null and refused; beneficial ones pass unchanged.
        if (!PaidServiceManager.isActive(entity.level().getServer())) return true;
        MobEffectInstance incoming = effect.get();
        if (incoming == null) return true;
        if (!incoming.getEffect().value().isBeneficial()) {
            effect.set(null);
            return false;
        }
        return true;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity user, LivingEntity target,
                                  DamageSource source, Changeable<Float> amount) {
        if (user.level().isClientSide() || !PaidServiceManager.isActive(user.level().getServer())) return true;
        CompoundTag tag = instance.getOrCreateTag();
        long now = user.level().getGameTime();
        // During Giant Story damage is multiplied by one plus the stored kill count for the
        // target's comprehension key; e.g. 3 kills turn 10 damage into 40, and 0 kills leave it
        // alone.
        if (tag.getLong(TAG_GIANT_UNTIL) > now) {
            int kills = getKillCount(instance, comprehensionKey(target));
            if (kills > 0) amount.set((float) (amount.get() * (1.0D + kills)));
        }
        // Stage Transformation applies after Giant Story, so the 1.5× stacks on it: 10 damage with
        // 1 kill becomes 20, then 30.
        if (tag.getLong(TAG_STAGE_UNTIL) > now) {
            amount.set(amount.get() * 1.50F);
            clearBarrier(target);
            // Only the first hit after activation lowers the target's max health, by the final
            // boosted amount; the flag then stays false until Stage Transformation is used again.
            if (tag.getBoolean(TAG_STAGE_REDUCE_NEXT)) {
                reduceMaxHealth(target, amount.get());
                tag.putBoolean(TAG_STAGE_REDUCE_NEXT, false);
            }
        }
        return true;
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        // Outside the paid-service state, or on the client, death is handled entirely by the
        // parent skill.
        if (entity.level().isClientSide() || !PaidServiceManager.isActive(entity.level().getServer())) {
            return super.onDeath(instance, entity, source);
        }

        long now = entity.level().getGameTime();
        CompoundTag tag = instance.getOrCreateTag();
        // Death can be cancelled only once per 6,000 ticks; during the cooldown the parent skill
        // decides.
        if (tag.getLong(TAG_DREAMER_COOLDOWN) > now) {
            return super.onDeath(instance, entity, source);
        }

        // Health and energy are restored before the response runs, and returning false reports the
        // death as cancelled.
        this.restoreAll(entity);
        this.resolveDreamerConsequences(instance, entity, source);
        tag.putLong(TAG_DREAMER_COOLDOWN, now + 6_000L);
        instance.markDirty();
        this.sendAction(entity, "Death cancelled.", ChatFormatting.GOLD);
        return false;
    }

    @Override
    protected void runPresenceDetection(ManasSkillInstance instance, LivingEntity entity) {
        // Only server players are scanned, since the block highlight needs a ServerPlayer.
        if (!(entity.level() instanceof ServerLevel level) || !(entity instanceof ServerPlayer)) {
            return;
        }
        int mode = instance.getOrCreateTag().getInt(TAG_DETECTION_MODE);
        AABB area = entity.getBoundingBox().inflate(100.0D);
        // Marks every other living entity within 100 blocks of the holder's bounding box with a
        // short glow.
        for (LivingEntity nearby : level.getEntitiesOfClass(LivingEntity.class, area, e -> e != entity && e.isAlive())) {
            nearby.addEffect(new MobEffectInstance(MobEffects.GLOWING, 15, 0, false, false, false));
        }
        // Detection modes 2 and 3 add a block highlight within 50 blocks; mode 3 passes true as
        // the extra flag, mode 2 passes false.
        if (mode == 2 || mode == 3) {
            this.highlightBlocks(level, (ServerPlayer) entity, mode == 3, 50);
        }
    }

    protected void usePermanentBookmark(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) return;
        // A successful wiki inspection within 100 blocks consumes the press, so the bookmark menu
        // opens only when that returns false.
        if (this.tryWikiInspection(instance, entity, 100.0D)) return;
        boolean giantStoryEmpowered = this.isGiantStoryFirstMinute(instance, entity);
        // The cooldown is ignored during the first minute of Giant Story.
        if (!giantStoryEmpowered && instance.onCoolDown(MODE_BOOKMARK)) return;
        // 5,000 Probability is only checked here; it is deducted in onCreateAbility once a skill
        // is actually chosen.
        if (this.getProbability(instance) < 5_000.0D) {
            this.sendAction(entity, "Bookmark requires 5,000 Probability.", ChatFormatting.RED);
            return;
        }
        // Offers every registered skill that is not protected, sorted by id string so the menu
        // order is stable.
        List<ResourceLocation> choices = new ArrayList<>();
        for (ResourceLocation id : SkillAPI.getSkillRegistry().getIds()) {
            if (!isProtectedSkill(id) && SkillAPI.getSkillRegistry().get(id) != null) choices.add(id);
        }
        choices.sort(Comparator.comparing(ResourceLocation::toString));
        if (choices.isEmpty()) {
            this.sendAction(entity, "Bookmark found no copyable Skills.", ChatFormatting.RED);
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        String previous = tag.getString(TAG_BOOKMARKED_SKILL);
        // CreatedSkill is preset to the current bookmark, or to minecraft:empty when there is
        // none, before the menu opens.
        tag.putString("CreatedSkill", previous.isBlank() ? "minecraft:empty" : previous);
        tag.putString(TAG_CREATOR_PURPOSE, "bookmark");
        // In the first minute of Giant Story the Bookmark cooldown is cleared.
        if (giantStoryEmpowered) instance.setCoolDown(0, MODE_BOOKMARK);
        instance.markDirty();
        // The purpose tag set above tells onCreateAbility to take the bookmark branch when the
        // player confirms a choice.
        this.openSkillCreationMenu(instance, player, MODE_BOOKMARK, choices);
    }

    /**
     * Rewrite creations use a 150 cooldown and all others 300, matching the cooldowns the two
     * modes set themselves.
     */
    public int getCreationCooldown(ManasSkillInstance instance, Player player) {
        return "rewrite".equals(instance.getOrCreateTag().getString(TAG_CREATOR_PURPOSE)) ? 150 : 300;
    }

    /**
     * Returning -1 gives created skills no timer here; rewrite copies get their own remove time in
     * onCreateAbility.
     */
    public int getCreatedSkillTimer(ManasSkillInstance instance, Player player) {
        return -1;
    }

    public void onGainingCreatingMastery(ManasSkillInstance instance, Player player) {
        instance.addMasteryPoint(player);
    }

    /**
     * Completes a menu choice: with the purpose tag set to rewrite the pick becomes a temporary
     * skill, otherwise it becomes the permanent bookmark. Null or protected picks leave the tag
     * untouched.
     */
    public void onCreateAbility(ManasSkillInstance instance, Player player, ManasSkillInstance created) {
        ResourceLocation selected = created == null ? null : created.getSkillId();
        if (selected == null || isProtectedSkill(selected)) return;
        CompoundTag tag = instance.getOrCreateTag();
        if ("rewrite".equals(tag.getString(TAG_CREATOR_PURPOSE))) {
            // The temporary skill expires with the rewrite window, but never in fewer than 20
            // ticks; e.g. 1,200 ticks left gives a remove time of 1,200.
            long remaining = Math.max(20L, tag.getLong(TAG_REWRITE_UNTIL) - player.level().getGameTime());
            String previous = tag.getString(TAG_REWRITE_SKILL);
            // Picking a different skill forgets the previous rewrite copy, so only one is held at
            // a time; re-picking the same id keeps it.
            if (!previous.isBlank() && !previous.equals(selected.toString())) {
                ResourceLocation previousId = ResourceLocation.tryParse(previous);
                if (previousId != null) SkillAPI.getSkillsFrom(player).forgetSkill(previousId, Component.literal("Dream Rewrite replaced"));
            }
            created.setRemoveTime((int) Math.min(Integer.MAX_VALUE, remaining));
            tag.putString(TAG_REWRITE_SKILL, selected.toString());
            tag.putString("CreatedSkill", selected.toString());
            tag.remove(TAG_CREATOR_PURPOSE);
            instance.markDirty();
            return;
        }
        // Players flagged JeremisOldestDreamNaturalSkillLocked keep their previous bookmarked
        // skill when bookmarking a new one.
        boolean contractLockedSponsor = player instanceof ServerPlayer serverPlayer
                && serverPlayer.getPersistentData().getBoolean("JeremisOldestDreamNaturalSkillLocked");
        String previous = tag.getString(TAG_BOOKMARKED_SKILL);
        if (!contractLockedSponsor && !previous.isBlank() && !previous.equals(selected.toString())) {
            ResourceLocation previousId = ResourceLocation.tryParse(previous);
            if (previousId != null) SkillAPI.getSkillsFrom(player).forgetSkill(previousId, Component.literal("Bookmark replaced"));
        }
        // The bookmark is permanent: remove time -1, unlike the rewrite branch.
        created.setRemoveTime(-1);
        tag.putString(TAG_BOOKMARKED_SKILL, selected.toString());
        tag.remove(TAG_CREATOR_PURPOSE);
        // This is where the 5,000 Probability checked in usePermanentBookmark is deducted.
        this.addProbability(instance, -5_000.0D);
        if (contractLockedSponsor && player instanceof ServerPlayer serverPlayer) {
            RegressorSkill.allowSponsorBookmark(serverPlayer, selected);
        }
        instance.markDirty();
    }

    /**
     * Always false, so the creation menu never grants a skill the player already has.
     */
    public boolean allowToCreateDuplicateAbility(ManasSkillInstance instance, Player player, ManasSkill skill) {
        return false;
    }

    protected void useDreamRewrite(ManasSkillInstance instance, LivingEntity entity) {
        // Only server players can open the menu, and the Dream Rewrite cooldown is checked before
        // anything else.
        if (!(entity instanceof ServerPlayer player) || instance.onCoolDown(MODE_DREAM_REWRITE)) return;
        List<ResourceLocation> choices = new ArrayList<>();
        for (ResourceLocation id : SkillAPI.getSkillRegistry().getIds()) {
            if (!isProtectedSkill(id) && SkillAPI.getSkillRegistry().get(id) != null) choices.add(id);
        }
        choices.sort(Comparator.comparing(ResourceLocation::toString));
        if (choices.isEmpty()) {
            this.sendAction(entity, "Dream Rewrite found no writable Skills.", ChatFormatting.RED);
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // The rewrite window lasts 1,200 ticks from now. onTick drains Probability during it and
        // ends it at the deadline, and selectRewriteSkill refuses once it has closed.
        tag.putLong(TAG_REWRITE_UNTIL, entity.level().getGameTime() + 1_200L);
        tag.putString(TAG_CREATOR_PURPOSE, "rewrite");
        String previous = tag.getString(TAG_REWRITE_SKILL);
        tag.putString("CreatedSkill", previous.isBlank() ? "minecraft:empty" : previous);
        // The cooldown and mastery are applied when the menu opens, even if the player never picks
        // a skill.
        instance.setCoolDown(150, MODE_DREAM_REWRITE);
        instance.addMasteryPoint(entity);
        instance.markDirty();
        this.openSkillCreationMenu(instance, player, MODE_DREAM_REWRITE, choices);
        this.sendAction(entity, "Dream Rewrite: pick a temporary Skill.", ChatFormatting.LIGHT_PURPLE);
    }

    /**
     * World's Protest only stores a 600-tick deadline; isWorldProtestProtecting reads it to keep
     * entities within 50 blocks of the holder alive.
     */
    protected void useWorldsProtest(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_WORLDS_PROTEST)) return;
        instance.getOrCreateTag().putLong(TAG_PROTEST_UNTIL, entity.level().getGameTime() + 600L);
        instance.setCoolDown(120, MODE_WORLDS_PROTEST);
        instance.addMasteryPoint(entity);
        instance.markDirty();
        this.sendAction(entity, "World's Protest: nobody within 50 blocks can die.", ChatFormatting.GOLD);
    }

    /**
     * Giant Story lasts 4,800 ticks; its first 1,200 ticks are the window checked by
     * isGiantStoryFirstMinute.
     */
    protected void useOldestGiantStory(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_GIANT_STORY)) return;
        instance.getOrCreateTag().putLong(TAG_GIANT_UNTIL, entity.level().getGameTime() + 4_800L);
        instance.setCoolDown(600, MODE_GIANT_STORY);
        instance.addMasteryPoint(entity);
        instance.markDirty();
        this.sendAction(entity, "Giant Story: ON", ChatFormatting.GOLD);
    }

    protected void useOldestStage(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_STAGE_TRANSFORMATION)) return;
        // At least 100 Probability is required, but none is deducted here.
        if (this.getProbability(instance) < 100.0D) {
            this.sendAction(entity, "Not enough Probability.", ChatFormatting.RED);
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // Stage Transformation lasts 6,000 ticks and arms the one-time max-health reduction used
        // in onDamageEntity.
        tag.putLong(TAG_STAGE_UNTIL, entity.level().getGameTime() + 6_000L);
        tag.putBoolean(TAG_STAGE_REDUCE_NEXT, true);
        instance.setCoolDown(600, MODE_STAGE_TRANSFORMATION);
        instance.addMasteryPoint(entity);
        instance.markDirty();
    }

    protected void useOldestDreamTransformation(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_THE_OLDEST_DREAM)) return;
        // Health must be at most 10% of max, e.g. at most 2 for a max of 20.
        if (entity.getHealth() > entity.getMaxHealth() * 0.10F) {
            this.sendAction(entity, "The Oldest Dream can only awaken below 10% HP.", ChatFormatting.RED);
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // Runs for 300 ticks; when that expires onTick starts the 200-tick sleep.
        tag.putLong(TAG_OLDEST_ACTIVE_UNTIL, entity.level().getGameTime() + 300L);
        instance.setCoolDown(1_800, MODE_THE_OLDEST_DREAM);
        instance.addMasteryPoint(entity);
        instance.markDirty();
        this.sendAction(entity, "If I awaken... this world disappears.", ChatFormatting.DARK_PURPLE);
    }

    /** Stop Reading freezes nearby entities, projectiles and the entities' skill cooldowns. */
    protected void freezeStoryAround(LivingEntity user) {
        // Called on every held tick of Stop Reading, so the 10-tick effects and zeroed motion are
        // renewed continuously.
        if (!(user.level() instanceof ServerLevel level)) return;
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, user.getBoundingBox().inflate(100.0D),
                target -> target != user && target.isAlive());
        for (LivingEntity target : targets) {
            target.setDeltaMovement(0.0D, 0.0D, 0.0D);
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 10, false, false, false));
            target.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 10, 10, false, false, false));
            target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 10, 10, false, false, false));
            target.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 10, 0, false, false, false));
            // Adds 1 to each running cooldown only on ticks where the target's tickCount is a
            // multiple of 20, once per 20 of the target's ticks; zero cooldowns are left as they
            // are.
            for (ManasSkillInstance skill : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
                List<Integer> current = new ArrayList<>(skill.getCooldownList());
                for (int i = 0; i < current.size(); i++) {
                    if (current.get(i) > 0 && target.tickCount % 20 == 0) current.set(i, current.get(i) + 1);
                }
                skill.setCoolDownList(current);
            }
        }
        AABB box = user.getBoundingBox().inflate(100.0D);
        // Every projectile in the same 100-block box is stopped, whoever fired it.
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class, box)) {
            projectile.setDeltaMovement(0.0D, 0.0D, 0.0D);
        }
        // The holder gets a mild amplifier-0 slow while freezing others.
        user.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 0, false, false, false));
    }

    /**
     * Reflects a hit that takes the holder from at or above half health to below it. Nearby
     * entities then lose the same fraction of their max health that the hit removed from the
     * holder.
     */
    protected void triggerFourthWallReflection(ManasSkillInstance instance, LivingEntity user, float incoming) {
        long now = user.level().getGameTime();
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.getLong(TAG_FOURTH_WALL_COOLDOWN) > now) return;
        float threshold = user.getMaxHealth() * 0.50F;
        // Example: max 100, health 60, incoming 20 → 40 is below 50, so it fires; health 45
        // (already below) or incoming 5 (55 stays above) does not.
        if (user.getHealth() < threshold || user.getHealth() - incoming >= threshold) return;
        // The fraction is capped at 1, so a hit larger than the holder's max health removes at
        // most each target's full max health.
        float fraction = Math.min(1.0F, incoming / user.getMaxHealth());
        if (user.level() instanceof ServerLevel level) {
            // Targets every other living entity within 10 blocks, setting health directly instead
            // of dealing damage.
            for (LivingEntity other : level.getEntitiesOfClass(LivingEntity.class, user.getBoundingBox().inflate(10.0D), e -> e != user && e.isAlive())) {
                other.setHealth(Math.max(0.0F, other.getHealth() - other.getMaxHealth() * fraction));
            }
        }
        // The reflection is then locked for 6,000 ticks.
        tag.putLong(TAG_FOURTH_WALL_COOLDOWN, now + 6_000L);
        instance.markDirty();
    }

    /**
     * Applies a random response to each remembered damage source plus the entity behind the fatal
     * source, then clears the remembered list.
     */
    protected void resolveDreamerConsequences(ManasSkillInstance instance, LivingEntity user, DamageSource fatalSource) {
        if (!(user.level() instanceof ServerLevel level)) return;
        Set<UUID> attackers = readAttackerSet(instance.getOrCreateTag());
        // The set removes duplicates, so the fatal source entity is handled once even if it was
        // already remembered.
        if (fatalSource.getEntity() != null) attackers.add(fatalSource.getEntity().getUUID());
        for (UUID uuid : attackers) {
            Entity raw = level.getEntity(uuid);
            if (!(raw instanceof LivingEntity attacker)) continue;
            // Each entity rolls separately: 0–49 (50%) is pushed 100 blocks away, 50–79 (30%) is
            // pushed 200 blocks and debuffed, 80–99 (20%) loses its held item or a skill.
            int roll = user.getRandom().nextInt(100);
            if (roll < 50) {
                this.teleportAway(user, attacker, 100.0D);
            } else if (roll < 80) {
                this.teleportAway(user, attacker, 200.0D);
                attacker.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 1_200, 0));
                attacker.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 1_200, 10));
                attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 1_200, 4));
                // Sets every mode cooldown of every skill the entity knows to 60.
                SkillAPI.getSkillsFrom(attacker).getLearnedSkills().forEach(s -> s.setCoolDowns(60));
            } else {
                this.eraseFatalCause(attacker, fatalSource);
            }
        }
        // Clearing here means the next cancelled death starts with an empty list.
        instance.getOrCreateTag().remove(TAG_RECENT_ATTACKERS);
    }

    protected void eraseFatalCause(LivingEntity attacker, DamageSource source) {
        // A held main-hand item is reduced by one and nothing else is taken; a skill is erased
        // only when the main hand is empty.
        if (!attacker.getMainHandItem().isEmpty()) {
            attacker.getMainHandItem().shrink(1);
            return;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(attacker);
        // Iterates a copy of the learned skills and stops after the first unprotected one, so at
        // most one skill is forgotten.
        for (ManasSkillInstance learned : new ArrayList<>(storage.getLearnedSkills())) {
            if (!isProtectedSkill(learned.getSkillId())) {
                storage.forgetSkill(learned.getSkillId(), Component.literal("Erased From the Story"));
                storage.markDirty();
                break;
            }
        }
    }

    /**
     * Damage with no source entity is not remembered.
     */
    protected void rememberAttacker(ManasSkillInstance instance, DamageSource source) {
        if (source.getEntity() == null) return;
        CompoundTag tag = instance.getOrCreateTag();
        Set<UUID> attackers = readAttackerSet(tag);
        // Rebuilds the whole list from a set, so repeated hits by the same entity keep one entry;
        // the stored order is not preserved.
        attackers.add(source.getEntity().getUUID());
        ListTag list = new ListTag();
        for (UUID uuid : attackers) list.add(StringTag.valueOf(uuid.toString()));
        tag.put(TAG_RECENT_ATTACKERS, list);
        // Stores the time of the most recent remembered hit.
        tag.putLong(TAG_RECENT_ATTACK_TIME, source.getEntity().level().getGameTime());
        instance.markDirty();
    }

    protected Set<UUID> readAttackerSet(CompoundTag tag) {
        Set<UUID> result = new HashSet<>();
        ListTag list = tag.getList(TAG_RECENT_ATTACKERS, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            // Entries that do not parse as UUIDs are skipped instead of failing the whole read.
            try { result.add(UUID.fromString(list.getString(i))); } catch (IllegalArgumentException ignored) { }
        }
        return result;
    }

    /**
     * Moves the target along the horizontal line from origin to target so it ends up the given
     * distance from the origin, keeping its own Y.
     */
    protected void teleportAway(LivingEntity origin, LivingEntity target, double distance) {
        double dx = target.getX() - origin.getX();
        double dz = target.getZ() - origin.getZ();
        // The 0.001 floor avoids dividing by zero when both share an X/Z column; then dx and dz
        // are 0 and the target lands on the origin's X/Z. Example: offset (3, 4) has length 5, and
        // distance 100 places it at origin + (60, 80).
        double length = Math.max(0.001D, Math.sqrt(dx * dx + dz * dz));
        target.teleportTo(origin.getX() + dx / length * distance, target.getY(), origin.getZ() + dz / length * distance);
    }

    /**
     * Refills health, spiritual health (only if the entity has that attribute), magicule and aura
     * to their maximums.
     */
    protected void restoreAll(LivingEntity entity) {
        entity.setHealth(entity.getMaxHealth());
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        AttributeInstance spiritualMax = entity.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        // The existence storage is used without a null check.
        if (spiritualMax != null) existence.setSpiritualHealth(spiritualMax.getValue());
        existence.setMagicule(EnergyHelper.getMaxMagicule(entity));
        existence.setAura(EnergyHelper.getMaxAura(entity));
        existence.markDirty();
    }

    /**
     * Adds +100 analysis level and +256 analysis distance as permanent modifiers with fixed ids.
     */
    protected void applyPermanentAnalysis(LivingEntity entity) {
        AttributeInstance level = entity.getAttribute(TensuraAttributes.ANALYSIS_LEVEL);
        AttributeInstance distance = entity.getAttribute(TensuraAttributes.ANALYSIS_DISTANCE);
        ResourceLocation levelId = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "oldest_dream_analysis_level");
        ResourceLocation distanceId = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "oldest_dream_analysis_distance");
        // Checking for the modifier first keeps the per-tick call from replacing it on every tick.
        if (level != null && level.getModifier(levelId) == null) {
            level.addOrReplacePermanentModifier(new AttributeModifier(levelId, 100.0D, AttributeModifier.Operation.ADD_VALUE));
        }
        if (distance != null && distance.getModifier(distanceId) == null) {
            distance.addOrReplacePermanentModifier(new AttributeModifier(distanceId, 256.0D, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * Runs each tick for holders not set up through the admin-created path, checking them against
     * the unique-storage owner.
     */
    protected void enforceLegitimateHolder(LivingEntity entity) {
        ITrulyUnique storage = getUniqueStorageSafely(entity);
        if (storage == null) return;
        UUID owner = storage.getOwner(ID);
        boolean authorized = entity.getPersistentData().getBoolean(AUTH_TAG);
        boolean knownLegitimate = entity.getPersistentData().getBoolean(LEGITIMATE_HOLDER_TAG);
        // With no storage the check is skipped entirely, so the holder is kept until storage can
        // be read.
        if (owner == null && (authorized || knownLegitimate)) {
            // No owner recorded yet: claim ownership for an authorized or known holder.
            storage.addSkill(ID, entity.getUUID());
            storage.markDirty();
            entity.getPersistentData().putBoolean(LEGITIMATE_HOLDER_TAG, true);
            entity.getPersistentData().remove(AUTH_TAG);
            return;
        }
        // The recorded owner is confirmed: the holder flag is set and any leftover authorization
        // is dropped.
        if (owner != null && owner.equals(entity.getUUID())) {
            entity.getPersistentData().putBoolean(LEGITIMATE_HOLDER_TAG, true);
            entity.getPersistentData().remove(AUTH_TAG);
            return;
        }
        // Covers the remaining cases: no owner and no flag at all, or another UUID recorded as
        // owner.
        if ((owner == null && !authorized && !knownLegitimate)
                || (owner != null && !owner.equals(entity.getUUID()))) {
            eraseIllegitimateRecipient(entity);
        }
    }


    /**
     * Returns null on the client, for a null entity or level, or when neither lookup yields
     * storage.
     */
    public static ITrulyUnique getUniqueStorageSafely(LivingEntity entity) {
        if (entity == null || entity.level() == null || entity.level().isClientSide()) {
            return null;
        }
        // Exceptions from the current-level lookup are swallowed so the overworld lookup can still
        // be tried.
        try {
            ITrulyUnique storage = TensuraStorages.getUniqueStorageFrom(entity.level());
            if (storage != null) {
                return storage;
            }
        } catch (Throwable ignored) {
            // Fall through to the overworld lookup below.
        }
        // Falls back to the overworld's storage, for entities in levels whose own lookup failed or
        // returned null.
        if (entity.level() instanceof ServerLevel serverLevel && serverLevel.getServer() != null) {
            try {
                ServerLevel overworld = serverLevel.getServer().overworld();
                return overworld == null ? null : TensuraStorages.getUniqueStorageFrom(overworld);
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Forgets the skill by id. A player is then killed and messaged, and any other entity is
     * removed from the world.
     */
    protected void eraseIllegitimateRecipient(LivingEntity entity) {
        SkillAPI.getSkillsFrom(entity).forgetSkill(ID);
        if (entity instanceof ServerPlayer player) {
            player.kill();
            player.sendSystemMessage(Component.literal("The Oldest Dream was removed from an invalid owner.")
                    .withStyle(ChatFormatting.DARK_RED));
        } else {
            entity.discard();
        }
    }

    /**
     * True while the 300-tick awakened dream deadline lies ahead; a missing key reads 0 and gives
     * false.
     */
    protected boolean isDreamActive(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getOrCreateTag().getLong(TAG_OLDEST_ACTIVE_UNTIL) > entity.level().getGameTime();
    }

    protected boolean isSleeping(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getOrCreateTag().getLong(TAG_SLEEP_UNTIL) > entity.level().getGameTime();
    }

    /**
     * Giant Story runs 4,800 ticks, so more than 3,600 remaining means fewer than 1,200 have
     * passed; with no Giant Story stored the value is negative and this is false.
     */
    protected boolean isGiantStoryFirstMinute(ManasSkillInstance instance, LivingEntity entity) {
        long until = instance.getOrCreateTag().getLong(TAG_GIANT_UNTIL);
        long remaining = until - entity.level().getGameTime();
        /* Free = first 60 seconds, i.e. remaining duration > 3,600 ticks. */
        return remaining > 3_600L;
    }

    /**
     * Drains Probability per call (once a second from onTick) in proportion to the rewritten
     * skill's acquisition cost.
     */
    protected void drainRewriteProbability(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        String idString = tag.getString(TAG_REWRITE_SKILL);
        double drain = 100.0D;
        ResourceLocation id = ResourceLocation.tryParse(idString);
        if (id != null) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            if (skill instanceof Skill tensuraSkill) {
                // The drain is cost/1,000 with a floor of 100: a 500,000 cost drains 500, a 50,000
                // cost drains 100, and unknown or non-Tensura skills also drain 100.
                drain = Math.max(100.0D, tensuraSkill.getDefaultAcquiringMagiculeCost() / 1_000.0D);
            }
        }
        this.addProbability(instance, -drain);
        // Running out of Probability ends the rewrite early, before its deadline.
        if (this.getProbability(instance) <= 0.0D) this.endRewrite(instance, entity);
    }

    /**
     * Forgets the temporary skill and clears both rewrite keys, so onTick stops draining and
     * selectRewriteSkill refuses further picks.
     */
    protected void endRewrite(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        String copied = tag.getString(TAG_REWRITE_SKILL);
        if (!copied.isEmpty()) {
            ResourceLocation id = ResourceLocation.tryParse(copied);
            if (id != null) SkillAPI.getSkillsFrom(entity).forgetSkill(id, Component.literal("Dream Rewrite ended"));
        }
        tag.remove(TAG_REWRITE_SKILL);
        tag.remove(TAG_REWRITE_UNTIL);
        instance.markDirty();
    }

    /**
     * Removes the skill from a player and releases its unique ownership; the return value reports
     * whether the player actually had the skill.
     */
    public static boolean relinquish(ServerPlayer player, Component reason) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        // Ownership is released below even when the player no longer has the skill.
        boolean hadSkill = storage.getSkill(ModSkills.THE_OLDEST_DREAM.get()).isPresent();
        if (hadSkill) {
            // The Unique ownership entry is cleared only after the forget call.
            storage.forgetSkill(ModSkills.THE_OLDEST_DREAM.get().getRegistryName(), reason.copy());
        }
        // Only an ownership entry for this player's UUID is removed; an entry for another owner is
        // left in place.
        ITrulyUnique uniqueStorage = getUniqueStorageSafely(player);
        if (uniqueStorage != null) {
            UUID owner = uniqueStorage.getOwner(ID);
            if (owner != null && owner.equals(player.getUUID())) {
                uniqueStorage.removeSkill(ID);
                uniqueStorage.markDirty();
            }
        }
        // Both persistent flags are cleared, so reacquiring needs a new authorization.
        player.getPersistentData().remove(AUTH_TAG);
        player.getPersistentData().remove(LEGITIMATE_HOLDER_TAG);
        if (hadSkill) storage.markDirty();
        return hadSkill;
    }

    /**
     * Returns true only when a new bookmark was actually installed.
     */
    public static boolean selectPermanentBookmark(ServerPlayer player, ResourceLocation skillId) {
        // Server-side route that learns the bookmark directly instead of through the creation
        // menu; without the skill, with a protected id or with under 5,000 Probability it returns
        // false and changes nothing.
        Optional<ManasSkillInstance> maybe = SkillAPI.getSkillsFrom(player).getSkill(ModSkills.THE_OLDEST_DREAM.get());
        if (maybe.isEmpty() || isProtectedSkill(skillId)
                || getProbability(maybe.get()) < 5_000.0D) return false;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null) return false;
        ManasSkillInstance oldest = maybe.get();
        CompoundTag tag = oldest.getOrCreateTag();
        boolean contractLockedSponsor = player.getPersistentData().getBoolean("JeremisOldestDreamNaturalSkillLocked");
        String previous = tag.getString(TAG_BOOKMARKED_SKILL);
        ManasSkillInstance copy = skill.createDefaultInstance();
        SkillCopyRuleManager.applyToCopiedSkill(player, copy);
        // The copy, adjusted by SkillCopyRuleManager, must be learned first; if learning fails
        // nothing else is changed and the old bookmark stays.
        if (!SkillAPI.getSkillsFrom(player).learnSkill(copy, Component.literal("The Oldest Dream Bookmark"))) return false;
        // The previous bookmark is forgotten only after the new one is learned, and players
        // flagged JeremisOldestDreamNaturalSkillLocked keep it.
        if (!contractLockedSponsor && !previous.isEmpty() && !previous.equals(skillId.toString())) {
            ResourceLocation previousId = ResourceLocation.tryParse(previous);
            if (previousId != null) SkillAPI.getSkillsFrom(player).forgetSkill(previousId, Component.literal("Bookmark replaced"));
        }
        tag.putString(TAG_BOOKMARKED_SKILL, skillId.toString());
        if (contractLockedSponsor) RegressorSkill.allowSponsorBookmark(player, skillId);
        addProbability(oldest, -5_000.0D);
        // Unlike the menu path, this sets the 300 Bookmark cooldown itself.
        oldest.setCoolDown(300, MODE_BOOKMARK);
        oldest.addMasteryPoint(player);
        oldest.markDirty();
        return true;
    }

    public static boolean selectRewriteSkill(ServerPlayer player, ResourceLocation skillId) {
        // Picks a temporary skill during an open rewrite window; it fails for a protected id, an
        // unknown skill, a closed window or a failed learn.
        Optional<ManasSkillInstance> maybe = SkillAPI.getSkillsFrom(player).getSkill(ModSkills.THE_OLDEST_DREAM.get());
        if (maybe.isEmpty() || isProtectedSkill(skillId)) return false;
        ManasSkillInstance oldest = maybe.get();
        CompoundTag tag = oldest.getOrCreateTag();
        if (tag.getLong(TAG_REWRITE_UNTIL) <= player.level().getGameTime()) return false;
        String previous = tag.getString(TAG_REWRITE_SKILL);
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null) return false;
        ManasSkillInstance copy = skill.createDefaultInstance();
        // The copy expires with the window, with a floor of 20 ticks.
        copy.setRemoveTime((int) Math.max(20L, tag.getLong(TAG_REWRITE_UNTIL) - player.level().getGameTime()));
        if (!SkillAPI.getSkillsFrom(player).learnSkill(copy, Component.literal("Dream Rewrite"))) return false;
        // The previous rewrite skill is forgotten only after the new copy is learned, and only
        // when the id differs.
        if (!previous.isEmpty() && !previous.equals(skillId.toString())) {
            ResourceLocation previousId = ResourceLocation.tryParse(previous);
            if (previousId != null) SkillAPI.getSkillsFrom(player).forgetSkill(previousId, Component.literal("Dream Rewrite replaced"));
        }
        tag.putString(TAG_REWRITE_SKILL, skillId.toString());
        oldest.markDirty();
        return true;
    }

    public static void showGlobalSkillList(ServerPlayer player, String action, String query) {
        // A null query becomes empty, which matches every unprotected skill.
        String normalized = query == null ? "" : query.toLowerCase(Locale.ROOT);
        List<ResourceLocation> ids = new ArrayList<>(SkillAPI.getSkillRegistry().getIds());
        ids.sort(Comparator.comparing(ResourceLocation::toString));
        player.sendSystemMessage(Component.literal("Skills matching '" + normalized + "':").withStyle(ChatFormatting.AQUA));
        int shown = 0;
        for (ResourceLocation id : ids) {
            if (isProtectedSkill(id)) continue;
            // Matching is a case-insensitive substring test on the full id string, e.g. the query
            // stop matches any id containing stop.
            if (!normalized.isEmpty() && !id.toString().toLowerCase(Locale.ROOT).contains(normalized)) continue;
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            if (skill == null) continue;
            // Each line runs /jeremistensura oldest with the given action and id when clicked.
            String command = "/jeremistensura oldest " + action + " " + id;
            Component line = Component.literal(skill.getName().getString() + " [" + id + "]")
                    .withStyle(style -> style.withColor(ChatFormatting.GOLD)
                            .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command)));
            player.sendSystemMessage(line);
            // Output stops after 20 matching skills, in id order.
            if (++shown >= 20) break;
        }
        if (shown == 0) player.sendSystemMessage(Component.literal("No matching Skills.").withStyle(ChatFormatting.GRAY));
    }

    /**
     * Protected ids are the listed jeremis_tensura paths and any path starting with stigma_; ids
     * in other namespaces never match, and null gives false.
     */
    public static boolean isProtectedSkill(ResourceLocation id) {
        return id != null && id.getNamespace().equals("jeremis_tensura")
                && (id.getPath().equals("the_oldest_dream")
                || id.getPath().equals("regressor")
                || id.getPath().equals("return_by_death")
                || id.getPath().equals("returner")
                || id.getPath().equals("dawn_of_creation")
                || id.getPath().equals("one_for_all")
                || id.getPath().startsWith("stigma_"));
    }

    /**
     * Returns true if any player in this level has an unexpired protest and stands within 50
     * blocks of the entity; distances are compared squared (2,500) to skip the square root.
     */
    public static boolean isWorldProtestProtecting(ServerLevel level, LivingEntity entity) {
        for (ServerPlayer player : level.players()) {
            Optional<ManasSkillInstance> maybe = SkillAPI.getSkillsFrom(player).getSkill(ModSkills.THE_OLDEST_DREAM.get());
            if (maybe.isEmpty()) continue;
            long until = maybe.get().getOrCreateTag().getLong(TAG_PROTEST_UNTIL);
            if (until > level.getGameTime() && player.distanceToSqr(entity) <= 50.0D * 50.0D) return true;
        }
        return false;
    }
}
