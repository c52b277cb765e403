/*
 * Implements a skill that holds a few timed blessings in its instance NBT tag and turns them into
 * status effects and damage reduction. Shared state is three tag entries: the TAG_ACTIVE list of
 * occupied slots, the TAG_ENABLED list of blessings that take effect, and the TAG_EXPIRE compound
 * that maps each blessing to an absolute game-time expiry, where -1 means permanent. Each server
 * tick migrates old relative expiries, prunes expired blessings, grants blessings from ongoing
 * harm and reapplies effects. Damage taken can grant a blessing, reduce the hit and count fatal
 * survivals. Four pressed modes roll a random blessing, purge effects, open a management menu, or
 * open a menu that creates a temporary skill.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.config.FeatureConfig;
import com.jz.jeremistensura.registry.ModSkills;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.IAbilityCreator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DivineBlessingSkill extends Skill implements IAbilityCreator {
    /**
     * Mode indices 0 to 3 are cycled by nextMode and dispatched by onPressed, getMagiculeCost and
     * getModeId; getModes returns 4 to match.
     */
    public static final int MODE_DIVINE_PRAYER = 0;
    public static final int MODE_MIRACLE = 1;
    public static final int MODE_BLESSING_MANAGEMENT = 2;
    public static final int MODE_DIVINE_INSPIRATION = 3;

    /**
     * Keys inside the instance tag. TAG_ABSOLUTE_EXPIRY marks that TAG_EXPIRE values are game-time
     * stamps rather than remaining ticks.
     */
    protected static final String TAG_ACTIVE = "DivineBlessingsActive";
    protected static final String TAG_ENABLED = "DivineBlessingsEnabled";
    protected static final String TAG_EXPIRE = "DivineBlessingsExpire";
    protected static final String TAG_ABSOLUTE_EXPIRY = "DivineBlessingsUseAbsoluteExpiry";
    protected static final String TAG_CURSOR = "DivineBlessingsCursor";
    protected static final String TAG_TEMP_SKILLS = "DivineBlessingsTempSkills";
    /**
     * Counters read through the static getters below: fatal survivals are raised by onTakenDamage,
     * seed kills by recordDemonLordSeedKill.
     */
    public static final String TAG_FATAL_SURVIVALS = "DivineBlessingFatalSurvivals";
    public static final String TAG_DEMON_LORD_SEED_KILLS = "DivineBlessingDemonLordSeedKills";

    /**
     * Picks left in the current inspiration session, decremented by onCreateAbility;
     * TAG_FULL_NOTICE holds the game time of the latest refusal for full slots.
     */
    private static final String TAG_INSPIRATION_PICKS = "DivineInspirationPicksRemaining";
    private static final String TAG_FULL_NOTICE = "DivineBlessingsFullNotice";

    /**
     * Divine Prayer draws only from these names, and applyBlessingEffects maps each one to an
     * effect. divine_inspiration is granted by onCreateAbility but is not in this pool and has no
     * effect case.
     */
    protected static final List<String> BLESSING_POOL = List.of(
            "fire_resistance",
            "poison_resistance",
            "night_vision",
            "fall_resistance",
            "speed",
            "explosion_resistance",
            "gravity_resistance",
            "spatial_resistance",
            "holy_resistance",
            "cold_resistance",
            "water_breathing",
            "damage_resistance",
            "jump_boost",
            "luck",
            "strength",
            "haste",
            "health_boost"
    );

    /**
     * The public constructor registers the skill as UNIQUE; the protected one lets a subclass pick
     * another type.
     */
    public DivineBlessingSkill() {
        this(Skill.SkillType.UNIQUE);
    }

    protected DivineBlessingSkill(Skill.SkillType type) {
        super(type);
    }

    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/unique/divine_blessing.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return 100000.0;
    }

    /**
     * Magicule cost per pressed mode; any mode outside 0 to 3 costs nothing.
     */
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_DIVINE_PRAYER -> 12000.0;
            case MODE_MIRACLE -> 25000.0;
            case MODE_BLESSING_MANAGEMENT -> 500.0;
            case MODE_DIVINE_INSPIRATION -> 40000.0;
            default -> 0.0;
        };
    }

    public int getMaxMastery() {
        return 1000;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return false;
    }

    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    /**
     * floorMod keeps the result in 0 to 3 when going backwards: from mode 0 reversed, 0 - 1 = -1
     * and floorMod(-1, 4) = 3; forward from 3 gives 0.
     */
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        return Math.floorMod(currentMode + (reverse ? -1 : 1), 4);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_DIVINE_PRAYER -> "divine_blessing.divine_prayer";
            case MODE_MIRACLE -> "divine_blessing.miracle";
            case MODE_BLESSING_MANAGEMENT -> "divine_blessing.blessing_management";
            case MODE_DIVINE_INSPIRATION -> "divine_blessing.divine_inspiration";
            default -> super.getModeId(instance, mode);
        };
    }

    /**
     * Tuning hooks that subclasses can override. blessingDuration is in ticks (6000 is five
     * minutes at 20 ticks per second); a value of zero or less makes refreshBlessing store -1 and
     * onTick skip pruning, so blessings then never expire.
     */
    protected int maxBlessingSlots() {
        return 3;
    }

    protected long blessingDuration() {
        return 6000L;
    }

    /**
     * inspirationSkillCount is the number of menu picks per inspiration session;
     * inspirationDurationSeconds is the lifetime of each created skill.
     */
    protected int inspirationSkillCount() {
        return 1;
    }

    protected int inspirationDurationSeconds() {
        return 45;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    /**
     * The order matters: migration runs before pruning so that old remaining-tick values are not
     * read as timestamps. For example, a remaining 600 at game time 100000 would otherwise count
     * as long expired. Phenomena are checked before effects so that a blessing granted this tick
     * applies at once.
     */
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;

        CompoundTag tag = instance.getOrCreateTag();
        long now = entity.level().getGameTime();
        migrateExpiryToGameTime(tag, now);
        if (pruneExpired(tag, now, blessingDuration() <= 0L)) {
            instance.markDirty();
        }

        detectPhenomena(instance, entity, tag);
        applyBlessingEffects(entity, tag);

        if (entity.getHealth() >= entity.getMaxHealth() * 0.9f) {
            applyShortEffect(entity, MobEffects.DAMAGE_BOOST, 40, 0);
            applyShortEffect(entity, MobEffects.MOVEMENT_SPEED, 40, 0);
            applyShortEffect(entity, MobEffects.LUCK, 40, 0);
        }

        // Every 40 ticks players with at least one blessing see the slot count on the action bar,
        // because the second argument is true.
        if (entity.tickCount % 40 == 0 && entity instanceof ServerPlayer player) {
            List<String> active = readStringList(tag, TAG_ACTIVE);
            if (!active.isEmpty()) {
                player.displayClientMessage(Component.literal("Blessings: " + active.size() + "/" + maxBlessingSlots())
                        .withStyle(ChatFormatting.GOLD), true);
            }
        }
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (entity.level().isClientSide()) return;

        switch (mode) {
            case MODE_DIVINE_PRAYER -> useDivinePrayer(instance, entity);
            case MODE_MIRACLE -> useMiracle(instance, entity);
            case MODE_BLESSING_MANAGEMENT -> useBlessingManagement(instance, entity);
            case MODE_DIVINE_INSPIRATION -> useDivineInspiration(instance, entity);
            default -> {
            }
        }
    }

    /**
     * Classification runs first, so a blessing granted by this very hit already reduces it. A hit
     * already blessed only refreshes its expiry.
     */
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (entity.level().isClientSide()) return true;

        CompoundTag tag = instance.getOrCreateTag();
        String classified = classifyBlessingFromDamage(source);
        if (classified != null) {
            tryGrantBlessing(instance, entity, classified, false);
        }

        float originalDamage = amount.get();

        // An enabled matching blessing zeroes hits below half of max health and halves larger
        // ones: with max health 20, a hit of 8 becomes 0 and a hit of 30 becomes 15.
        if (classified != null && isBlessingEnabled(tag, classified)) {
            float maxHp = entity.getMaxHealth();
            if (amount.get() < maxHp * 0.50f) {
                amount.set(0.0f);
            } else {
                amount.set(amount.get() * 0.50f);
            }
        }

        // A fatal survival counts when the unreduced hit would have reached current health but the
        // reduced one does not. For example, with health 12 and max 20, a hit of 14 is halved to 7
        // and counts.
        if (originalDamage >= entity.getHealth() && amount.get() < entity.getHealth()) {
            tag.putInt(TAG_FATAL_SURVIVALS, tag.getInt(TAG_FATAL_SURVIVALS) + 1);
            instance.markDirty();
        }
        return true;
    }

    /**
     * Active blessings are removed from the candidates so that a roll never only refreshes one.
     * With every pooled blessing active, the short 15 cooldown applies and no mastery is gained.
     * When the grant is refused because slots are full, neither cooldown nor mastery applies.
     */
    protected void useDivinePrayer(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_DIVINE_PRAYER)) return;
        List<String> available = new ArrayList<>(BLESSING_POOL);
        available.removeAll(readStringList(instance.getOrCreateTag(), TAG_ACTIVE));
        if (available.isEmpty()) {
            send(entity, "Divine Prayer found no new blessing.", ChatFormatting.YELLOW);
            instance.setCoolDown(15, MODE_DIVINE_PRAYER);
            return;
        }
        String blessing = available.get(entity.getRandom().nextInt(available.size()));
        if (tryGrantBlessing(instance, entity, blessing, false)) {
            instance.addMasteryPoint(entity);
            instance.setCoolDown(45, MODE_DIVINE_PRAYER);
        }
    }

    /**
     * removeAllEffects also strips beneficial effects, including ones that blessings reapply on
     * the next tick, before Regeneration III (amplifier 2) runs for 200 ticks.
     */
    protected void useMiracle(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(MODE_MIRACLE)) return;
        entity.removeAllEffects();
        applyShortEffect(entity, MobEffects.REGENERATION, 200, 2);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(120, MODE_MIRACLE);
        send(entity, "Miracle purged all negativity.", ChatFormatting.AQUA);
    }

    /**
     * Only server players get the menu; for other entities the press does nothing.
     */
    protected void useBlessingManagement(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            DivineBlessingMenus.open(player);
            instance.setCoolDown(1, MODE_BLESSING_MANAGEMENT);
        }
    }

    /**
     * Cooldowns use inspirationMode() because the OdLaguna subclass has its own index for this
     * mode. That subclass also skips the free-slot check, since it never takes a slot for the
     * inspiration blessing.
     */
    protected void useDivineInspiration(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(inspirationMode())) return;
        if (!(entity instanceof ServerPlayer player)) return;

        CompoundTag tag = instance.getOrCreateTag();
        if (!(this instanceof OdLagunaLordOfDivineProtectionSkill) && !hasFreeSlot(tag)) {
            send(entity, "No Blessing Slot is free for Divine Inspiration.", ChatFormatting.RED);
            instance.setCoolDown(30, inspirationMode());
            return;
        }

        // The pick counter is reset before the menu opens, so onCreateAbility can count down the
        // picks of this session.
        tag.putInt(TAG_INSPIRATION_PICKS, inspirationSkillCount());
        List<ResourceLocation> choices = uniqueSkillPool().stream()
                .filter(Objects::nonNull)
                .map(ManasSkill::getRegistryName)
                .filter(Objects::nonNull)
                .toList();
        if (choices.isEmpty()) {
            send(entity, "Divine Inspiration found no suitable skill.", ChatFormatting.YELLOW);
            instance.setCoolDown(30, inspirationMode());
            return;
        }

        openSkillCreationMenu(instance, player, inspirationMode(), choices);
    }

    /**
     * Picks the mode index under which inspiration cooldowns are stored for this class or the
     * OdLaguna subclass.
     */
    private int inspirationMode() {
        return this instanceof OdLagunaLordOfDivineProtectionSkill ? OdLagunaLordOfDivineProtectionSkill.MODE_DIVINE_INSPIRATION : MODE_DIVINE_INSPIRATION;
    }

    /**
     * The base skill waits 180 between creations; the OdLaguna subclass waits 300 until the
     * instance is mastered.
     */
    public int getCreationCooldown(ManasSkillInstance instance, Player player) {
        if (this instanceof OdLagunaLordOfDivineProtectionSkill) {
            return instance.isMastered(player) ? 180 : 300;
        }
        return 180;
    }

    /**
     * Converts seconds to ticks: the default 45 seconds gives 900 ticks.
     */
    public int getCreatedSkillTimer(ManasSkillInstance instance, Player player) {
        return inspirationDurationSeconds() * 20;
    }

    public void onGainingCreatingMastery(ManasSkillInstance instance, Player player) {
        addMasteryPoint(instance, player);
    }

    /**
     * The created skill is set to be removed after the inspiration lifetime in ticks.
     */
    public void onCreateAbility(ManasSkillInstance instance, Player player, ManasSkillInstance created) {
        CompoundTag tag = instance.getOrCreateTag();
        created.setRemoveTime(inspirationDurationSeconds() * 20);

        // For the base skill, the divine_inspiration blessing takes a slot. Its expiry is then
        // overwritten with the created skill's lifetime instead of blessingDuration, so the
        // blessing and the skill end together: at game time 10000 with 45 seconds, both expire at
        // 10900.
        if (!(this instanceof OdLagunaLordOfDivineProtectionSkill)) {
            tryGrantBlessing(instance, player, "divine_inspiration", false);
            CompoundTag expire = tag.getCompound(TAG_EXPIRE);
            expire.putLong("divine_inspiration", player.level().getGameTime() + inspirationDurationSeconds() * 20L);
            tag.put(TAG_EXPIRE, expire);
            tag.putBoolean(TAG_ABSOLUTE_EXPIRY, true);
        }

        // The count is clamped so that it cannot go negative when no session started the counter.
        int remaining = Math.max(0, tag.getInt(TAG_INSPIRATION_PICKS) - 1);
        tag.putInt(TAG_INSPIRATION_PICKS, remaining);
        if (this instanceof OdLagunaLordOfDivineProtectionSkill) {
            tag.remove("CreatedSkill");
        }
        instance.markDirty();

        // When picks remain, the cooldown is cleared and the menu reopens through the server's
        // task queue rather than inside this callback. With the default count of 1, remaining is 0
        // and no menu reopens.
        if (remaining > 0 && player instanceof ServerPlayer serverPlayer) {
            instance.setCoolDown(0, inspirationMode());
            serverPlayer.getServer().execute(() -> {
                List<ResourceLocation> choices = uniqueSkillPool().stream()
                        .filter(Objects::nonNull)
                        .map(ManasSkill::getRegistryName)
                        .filter(Objects::nonNull)
                        .toList();
                openSkillCreationMenu(instance, serverPlayer, inspirationMode(), choices);
            });
        }
    }

    public boolean allowToCreateDuplicateAbility(ManasSkillInstance instance, Player player, ManasSkill skill) {
        return false;
    }

    /**
     * Builds the candidate list from the whole skill registry. Null entries, skills turned off in
     * FeatureConfig and RETURN_BY_DEATH are skipped. Magic and Battlewill entries qualify, and
     * Skill entries qualify only as COMMON, EXTRA, INTRINSIC or UNIQUE. Sorting by registry name
     * gives the menu a fixed order whatever order the registry iterates in.
     */
    protected List<ManasSkill> uniqueSkillPool() {
        List<ManasSkill> pool = new ArrayList<>();
        for (ResourceLocation id : SkillAPI.getSkillRegistry().getIds()) {
            ManasSkill candidate = SkillAPI.getSkillRegistry().get(id);
            if (candidate == null || id == null || !FeatureConfig.skillEnabled(id)) continue;
            if (id.equals(ModSkills.RETURN_BY_DEATH.get().getRegistryName())) continue;
            boolean eligible = candidate instanceof Magic || candidate instanceof Battlewill;
            if (candidate instanceof Skill skill) {
                eligible = switch (skill.getType()) {
                    case COMMON, EXTRA, INTRINSIC, UNIQUE -> true;
                    default -> false;
                };
            }
            if (eligible) pool.add(candidate);
        }
        pool.sort(Comparator.comparing(skill -> skill.getRegistryName().toString()));
        return pool;
    }

    /**
     * Returns true only when a new slot is filled. A blessing that is already active gets its
     * expiry refreshed and returns false, so callers such as Divine Prayer do not award mastery
     * for it.
     */
    protected boolean tryGrantBlessing(ManasSkillInstance instance, LivingEntity entity, String blessing, boolean permanent) {
        CompoundTag tag = instance.getOrCreateTag();
        migrateExpiryToGameTime(tag, entity.level().getGameTime());
        List<String> active = readStringList(tag, TAG_ACTIVE);
        if (active.contains(blessing)) {
            refreshBlessing(tag, blessing, permanent, entity.level().getGameTime());
            instance.markDirty();
            return false;
        }
        if (active.size() >= maxBlessingSlots()) {
            // Said when a refusal begins, not again each tick while a phenomenon lasts
            if (entity.level().getGameTime() - tag.getLong(TAG_FULL_NOTICE) > 1L) send(entity, "All Blessing Slots are occupied.", ChatFormatting.RED);
            // The timestamp is written on every refusal, even when the message is held back, so
            // the gap stays at one tick while refusals repeat on consecutive ticks.
            tag.putLong(TAG_FULL_NOTICE, entity.level().getGameTime());
            return false;
        }
        active.add(blessing);
        writeStringList(tag, TAG_ACTIVE, active);

        // A slot can be active without being enabled. Granting it enables it, and the check keeps
        // the list free of duplicates.
        List<String> enabled = readStringList(tag, TAG_ENABLED);
        if (!enabled.contains(blessing)) enabled.add(blessing);
        writeStringList(tag, TAG_ENABLED, enabled);
        refreshBlessing(tag, blessing, permanent, entity.level().getGameTime());
        instance.markDirty();
        send(entity, "Received Divine Blessing: " + pretty(blessing), ChatFormatting.GOLD);
        return true;
    }

    /**
     * Stores -1 for permanent blessings; otherwise it stores now plus the duration, so at game
     * time 24000 the default duration gives 30000. The absolute flag is set so that migration will
     * not add now a second time.
     */
    protected void refreshBlessing(CompoundTag tag, String blessing, boolean permanent, long now) {
        CompoundTag expire = tag.getCompound(TAG_EXPIRE);
        expire.putLong(blessing, permanent || blessingDuration() <= 0L ? -1L : now + blessingDuration());
        tag.put(TAG_EXPIRE, expire);
        tag.putBoolean(TAG_ABSOLUTE_EXPIRY, true);
    }

    /**
     * Runs once per tag: while the flag is absent, positive values are taken as remaining ticks,
     * and 1200 at game time 50000 becomes 51200. Zero and negative values are left as they are.
     */
    protected static void migrateExpiryToGameTime(CompoundTag tag, long now) {
        if (tag.getBoolean(TAG_ABSOLUTE_EXPIRY)) return;
        CompoundTag expire = tag.getCompound(TAG_EXPIRE);
        for (String blessing : expire.getAllKeys()) {
            long remaining = expire.getLong(blessing);
            if (remaining > 0L) expire.putLong(blessing, now + remaining);
        }
        tag.put(TAG_EXPIRE, expire);
        tag.putBoolean(TAG_ABSOLUTE_EXPIRY, true);
    }

    /**
     * A blessing is pruned once its stamp is reached, so 30000 goes at game time 30000. Stamps of
     * zero or less never expire, which covers the -1 of permanent blessings and the 0 that getLong
     * gives for a missing key. Expired blessings are removed from all three entries at once.
     */
    protected boolean pruneExpired(CompoundTag tag, long now, boolean permanentMode) {
        if (permanentMode) return false;
        List<String> active = readStringList(tag, TAG_ACTIVE);
        List<String> enabled = readStringList(tag, TAG_ENABLED);
        CompoundTag expire = tag.getCompound(TAG_EXPIRE);
        boolean changed = false;
        for (Iterator<String> it = active.iterator(); it.hasNext(); ) {
            String blessing = it.next();
            long expiry = expire.getLong(blessing);
            if (expiry > 0L && expiry <= now) {
                it.remove();
                enabled.remove(blessing);
                expire.remove(blessing);
                changed = true;
            }
        }
        if (changed) {
            writeStringList(tag, TAG_ACTIVE, active);
            writeStringList(tag, TAG_ENABLED, enabled);
            tag.put(TAG_EXPIRE, expire);
        }
        return changed;
    }

    /**
     * Returns -1 for permanent blessings and otherwise the ticks left, never below zero: an expiry
     * of 30000 at time 29000 gives 1000, and a missing entry gives 0.
     */
    protected static long remainingBlessingTicks(CompoundTag tag, String blessing, long now) {
        migrateExpiryToGameTime(tag, now);
        long expiry = tag.getCompound(TAG_EXPIRE).getLong(blessing);
        return expiry < 0L ? -1L : Math.max(0L, expiry - now);
    }

    /**
     * Checked every tick, so while a condition lasts an active blessing has its expiry pushed
     * forward each tick. Fall resistance is granted mid-fall once fall distance passes 4, before
     * the landing damage.
     */
    protected void detectPhenomena(ManasSkillInstance instance, LivingEntity entity, CompoundTag tag) {
        if (entity.isOnFire()) tryGrantBlessing(instance, entity, "fire_resistance", false);
        if (entity.hasEffect(MobEffects.POISON)) tryGrantBlessing(instance, entity, "poison_resistance", false);
        if (entity.hasEffect(MobEffects.BLINDNESS)) tryGrantBlessing(instance, entity, "night_vision", false);
        if (entity.hasEffect(MobEffects.MOVEMENT_SLOWDOWN)) tryGrantBlessing(instance, entity, "speed", false);
        if (entity.fallDistance > 4.0f) tryGrantBlessing(instance, entity, "fall_resistance", false);
    }

    protected void applyBlessingEffects(LivingEntity entity, CompoundTag tag) {
        List<String> enabled = readStringList(tag, TAG_ENABLED);
        for (String blessing : enabled) {
            switch (blessing) {
                case "fire_resistance" -> applyShortEffect(entity, MobEffects.FIRE_RESISTANCE, 40, 0);
                case "poison_resistance" -> {
                    if (entity.hasEffect(MobEffects.POISON)) entity.removeEffect(MobEffects.POISON);
                }
                case "night_vision" -> applyShortEffect(entity, MobEffects.NIGHT_VISION, 240, 0);
                case "fall_resistance", "jump_boost" -> applyShortEffect(entity, MobEffects.JUMP, 40, 1);
                case "speed" -> applyShortEffect(entity, MobEffects.MOVEMENT_SPEED, 40, 1);
                case "damage_resistance", "explosion_resistance", "gravity_resistance", "spatial_resistance",
                     "holy_resistance", "cold_resistance" -> applyShortEffect(entity, MobEffects.DAMAGE_RESISTANCE, 40, 0);
                case "water_breathing" -> applyShortEffect(entity, MobEffects.WATER_BREATHING, 40, 0);
                case "strength" -> applyShortEffect(entity, MobEffects.DAMAGE_BOOST, 40, 1);
                case "luck" -> applyShortEffect(entity, MobEffects.LUCK, 40, 1);
                case "haste" -> applyShortEffect(entity, MobEffects.DIG_SPEED, 40, 1);
                case "health_boost" -> applyShortEffect(entity, MobEffects.HEALTH_BOOST, 40, 1);
                default -> {
                }
            }
        }
    }

    /**
     * Matches substrings of the lower-cased damage message id, and the first test that matches
     * wins. A null id becomes empty and yields null. Any id that contains fall, such as
     * fallingBlock, maps to fall resistance, and any that contains magic, such as indirectMagic,
     * maps to holy resistance.
     */
    protected String classifyBlessingFromDamage(DamageSource source) {
        String msg = source.getMsgId() == null ? "" : source.getMsgId().toLowerCase(Locale.ROOT);
        if (msg.contains("infire") || msg.contains("onfire") || msg.contains("lava") || msg.contains("hotfloor")) return "fire_resistance";
        if (msg.contains("fall")) return "fall_resistance";
        if (msg.contains("explosion")) return "explosion_resistance";
        if (msg.contains("magic")) return "holy_resistance";
        if (msg.contains("freeze") || msg.contains("cold")) return "cold_resistance";
        if (msg.contains("gravity")) return "gravity_resistance";
        if (msg.contains("spatial") || msg.contains("world_cutting")) return "spatial_resistance";
        return null;
    }

    /**
     * getTag is used instead of getOrCreateTag, so reading a count never creates a tag; a null
     * instance or tag gives 0.
     */
    public static int getFatalSurvivalCount(ManasSkillInstance instance) {
        return instance == null || instance.getTag() == null ? 0 : instance.getTag().getInt(TAG_FATAL_SURVIVALS);
    }

    public static int getDemonLordSeedKillCount(ManasSkillInstance instance) {
        return instance == null || instance.getTag() == null ? 0 : instance.getTag().getInt(TAG_DEMON_LORD_SEED_KILLS);
    }

    public static void recordDemonLordSeedKill(ManasSkillInstance instance) {
        if (instance == null) return;
        CompoundTag tag = instance.getOrCreateTag();
        tag.putInt(TAG_DEMON_LORD_SEED_KILLS, tag.getInt(TAG_DEMON_LORD_SEED_KILLS) + 1);
        instance.markDirty();
    }

    protected boolean hasFreeSlot(CompoundTag tag) {
        return readStringList(tag, TAG_ACTIVE).size() < maxBlessingSlots();
    }

    protected boolean isBlessingEnabled(CompoundTag tag, String blessing) {
        return readStringList(tag, TAG_ENABLED).contains(blessing);
    }

    /**
     * Removes the blessing from the active list, the enabled list and the expiry map, and clears
     * the OdLaguna nullification keys when they name the same blessing. It writes back and marks
     * the instance dirty only when something changed, and it returns whether that happened; null
     * or blank names are refused.
     */
    protected static boolean removeStoredBlessing(ManasSkillInstance instance, String blessing) {
        if (instance == null || blessing == null || blessing.isBlank()) return false;
        CompoundTag tag = instance.getOrCreateTag();
        List<String> active = readStringList(tag, TAG_ACTIVE);
        List<String> enabled = readStringList(tag, TAG_ENABLED);
        boolean changed = active.remove(blessing);
        changed |= enabled.remove(blessing);
        CompoundTag expire = tag.getCompound(TAG_EXPIRE);
        if (expire.contains(blessing)) {
            expire.remove(blessing);
            changed = true;
        }
        if (blessing.equals(tag.getString("OdLagunaNullification"))) {
            tag.remove("OdLagunaNullification");
            tag.remove("OdLagunaNullificationUntil");
            changed = true;
        }
        if (changed) {
            writeStringList(tag, TAG_ACTIVE, active);
            writeStringList(tag, TAG_ENABLED, enabled);
            tag.put(TAG_EXPIRE, expire);
            instance.markDirty();
        }
        return changed;
    }

    /**
     * Replaces the whole list under the key with the given values in order.
     */
    protected static void writeStringList(CompoundTag tag, String key, List<String> values) {
        ListTag list = new ListTag();
        for (String value : values) list.add(StringTag.valueOf(value));
        tag.put(key, list);
    }

    /**
     * Returns a new mutable list. A missing key, or one that holds a non-string list, reads as
     * empty because getList filters by element type.
     */
    protected static List<String> readStringList(CompoundTag tag, String key) {
        List<String> out = new ArrayList<>();
        ListTag list = tag.getList(key, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) out.add(list.getString(i));
        return out;
    }

    /**
     * The three false flags make the effect non-ambient and hide both its particles and its icon.
     */
    protected static void applyShortEffect(LivingEntity entity, Holder<MobEffect> effect, int duration, int amp) {
        entity.addEffect(new MobEffectInstance(effect, duration, amp, false, false, false));
    }

    /**
     * Title-cases each underscore-separated word, so fire_resistance becomes Fire Resistance.
     */
    protected static String pretty(String key) {
        String[] parts = key.split("_");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString();
    }

    /**
     * Only server players receive chat text; for any other entity the message is dropped.
     */
    protected static void send(LivingEntity entity, String text, ChatFormatting color) {
        if (entity instanceof ServerPlayer player) {
            player.sendSystemMessage(Component.literal(text).withStyle(color));
        }
    }
}
