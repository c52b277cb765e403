/*
 * Lets a sponsor player incarnate beside a linked incarnation player by possessing a bone golem
 * that copies the sponsor and is scaled down by grade. It can also summon an unpossessed 75% copy
 * that stays for a limited time. start records the original EP, health, grade, penalty rate, a
 * permitted Ultimate and the cooldowns of sealed Ultimates in the sponsor's constellation data,
 * then moves the sponsor into the golem. The skill listeners, tick and enforceUltimateRestrictions
 * read that data to keep Ultimates sealed while it is set. returnSafely, interceptDeath and tick
 * on a disabled feature go through returnToBody, which possesses the original body again, restores
 * cooldowns, may apply the EP penalty and wipes the data with clear.
 */
package com.jz.jeremistensura.constellation;

import com.jz.jeremistensura.command.RegressorCommand;
import com.jz.jeremistensura.config.FeatureConfig;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.intrinsic.PossessionSkill;
import io.github.manasmods.tensura.entity.human.golem.BoneGolemEntity;
import io.github.manasmods.tensura.entity.variant.BoneGolemVariant;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Player Constellation incarnation through Possession.
 *
 * <p>Incarnation summons a scaled bone golem copy beside the selected incarnation, applies
 * Tensura's possessed-body state, and restores the sponsor on safe return or vessel death.
 */
public final class ProjectionManager {
    /**
     * The keys from PD_ACTIVE to PD_ULTIMATE_COOLDOWNS live in the ConstellationData tag and are
     * wiped by clear. PD_LAST_ULTIMATE_DENIAL sits in the player's persistent data and
     * PD_MANIFESTATION_OF in the vessel's, so clear leaves both of them alone.
     */
    private static final String PD_ACTIVE = "JeremisConstellationProjectionActive";
    private static final String PD_ORIGINAL_EP = "JeremisConstellationProjectionOriginalEP";
    private static final String PD_ORIGINAL_HEALTH = "JeremisConstellationProjectionOriginalHealth";
    private static final String PD_PENALTY = "JeremisConstellationProjectionPenalty";
    private static final String PD_GRADE = "JeremisConstellationProjectionGrade";
    private static final String PD_ALLOWED_ULTIMATE = "JeremisConstellationProjectionAllowedUltimate";
    private static final String PD_ULTIMATE_COOLDOWNS = "JeremisConstellationProjectionUltimateCooldowns";
    private static final String PD_LAST_ULTIMATE_DENIAL = "JeremisConstellationProjectionLastUltimateDenial";
    private static final String PD_MANIFESTATION_OF = "JeremisConstellationManifestationOf";
    /**
     * Guards init so that a second call does not register both skill listeners again.
     */
    private static boolean initialized;

    private ProjectionManager() {
    }

    public static void init() {
        if (initialized) return;
        initialized = true;
        SkillEvents.ACTIVATE_SKILL.register(ProjectionManager::onSkillActivation);
        SkillEvents.TOGGLE_SKILL.register(ProjectionManager::onSkillToggle);
    }

    /**
     * Runs for every skill activation, but only blocks an Ultimate that the sponsor's incarnation
     * grade seals. The event is interrupted with a false result, and any other skill passes
     * through unchanged.
     */
    private static EventResult onSkillActivation(Changeable<ManasSkillInstance> selected, LivingEntity entity, int heldTicks, int mode) {
        if (!FeatureConfig.playerConstellationsEnabled()) return EventResult.pass();
        if (selected != null && !selected.isEmpty() && !isUltimateAllowed(entity, selected.get())) {
            denyUltimate(entity);
            return EventResult.interruptFalse();
        }
        return EventResult.pass();
    }

    /**
     * Applies the same seal as onSkillActivation to toggles, so a sealed Ultimate cannot be
     * switched on instead of activated.
     */
    private static EventResult onSkillToggle(Changeable<ManasSkillInstance> selected, LivingEntity entity) {
        if (!FeatureConfig.playerConstellationsEnabled()) return EventResult.pass();
        if (selected != null && !selected.isEmpty() && !isUltimateAllowed(entity, selected.get())) {
            denyUltimate(entity);
            return EventResult.interruptFalse();
        }
        return EventResult.pass();
    }

    /**
     * Allowed unless the entity is a sponsor with an active incarnation and the skill is an
     * Ultimate. Grade 3 or higher permits every Ultimate, grade 2 only the stored id, and any
     * lower grade permits none. For example, at grade 2 with "a:x" stored, activating "a:y"
     * returns false.
     */
    private static boolean isUltimateAllowed(LivingEntity entity, ManasSkillInstance instance) {
        if (!(entity instanceof ServerPlayer sponsor) || !isActive(sponsor)) return true;
        ResourceLocation id = instance.getSkillId();
        if (id == null || !RegressorCommand.isUltimateAbility(id)) return true;
        CompoundTag data = ConstellationData.data(sponsor);
        int grade = data.getInt(PD_GRADE);
        if (grade >= 3) return true;
        return grade == 2 && id.toString().equals(data.getString(PD_ALLOWED_ULTIMATE));
    }

    private static void denyUltimate(LivingEntity entity) {
        if (!(entity instanceof ServerPlayer sponsor)) return;
        long now = sponsor.level().getGameTime();
        // Limits the sealed message to once per 20 game ticks. A missing key reads as 0, so the
        // first denial after tick 20 shows it. If a denial at tick 100 shows it, one at 110 stays
        // silent and one at 120 shows it again.
        if (sponsor.getPersistentData().getLong(PD_LAST_ULTIMATE_DENIAL) + 20 <= now) {
            sponsor.getPersistentData().putLong(PD_LAST_ULTIMATE_DENIAL, now);
            sponsor.displayClientMessage(Component.literal("That Ultimate Skill is sealed.")
                    .withStyle(ChatFormatting.RED), true);
        }
    }

    /**
     * Returns 1 on success and 0 through fail. The checks run in order: feature enabled, sponsor
     * link, grade at least 1, no active incarnation, and Possession learned. None of them changes
     * any state.
     */
    public static int start(ServerPlayer sponsor, ServerPlayer incarnation) {
        if (!FeatureConfig.playerConstellationsEnabled()) {
            return fail(sponsor, "Player Constellations are disabled by server config.");
        }
        if (!RegressorCommand.isSponsorOf(sponsor, incarnation)) {
            return fail(sponsor, "That player is not your incarnation.");
        }
        int grade = RegressorCommand.constellationGrade(sponsor);
        if (grade < 1) {
            return fail(sponsor, "Incarnation requires Historical-grade or higher.");
        }
        CompoundTag data = ConstellationData.data(sponsor);
        if (data.getBoolean(PD_ACTIVE)) {
            return fail(sponsor, "You already have an active incarnation.");
        }
        ManasSkillInstance possession = SkillAPI.getSkillsFrom(sponsor)
                .getSkill(IntrinsicSkills.POSSESSION.get())
                .orElse(null);
        if (possession == null) {
            return fail(sponsor, "The Historical-grade Possession authority is missing.");
        }

        double statRatio = statRatio(grade);
        ServerLevel destination = incarnation.serverLevel();
        BoneGolemEntity golem = new BoneGolemEntity(HumanEntityTypes.BONE_GOLEM.get(), destination);
        golem.setVariant(grade >= 3 ? BoneGolemVariant.HIHIIROKANE
                : grade == 2 ? BoneGolemVariant.ORICHALCUM : BoneGolemVariant.DEFAULT);
        golem.moveTo(incarnation.getX() + 2.0, incarnation.getY(), incarnation.getZ() + 2.0,
                incarnation.getYRot(), incarnation.getXRot());
        // Apply Tensura's copy first, then reduce the whole vessel.
        golem.copyStatAndRace(sponsor);
        scaleVessel(golem, sponsor, statRatio);
        // The golem is added to the level only after scaling, so it enters the world with reduced
        // stats and full health.
        destination.addFreshEntity(golem);

        // These values are saved before Possession moves the sponsor, so returnToBody can restore
        // the health and base the penalty on the pre-incarnation EP.
        IExistence existence = TensuraStorages.getExistenceFrom(sponsor);
        double originalEp = existence.getEP();
        data.putBoolean(PD_ACTIVE, true);
        data.putDouble(PD_ORIGINAL_EP, originalEp);
        data.putFloat(PD_ORIGINAL_HEALTH, sponsor.getHealth());
        // The death penalty rate rises with grade: 20% at grade 3 or higher, 10% at grade 2 and 5%
        // otherwise.
        data.putDouble(PD_PENALTY, grade >= 3 ? 0.20D : grade == 2 ? 0.10D : 0.05D);
        data.putInt(PD_GRADE, grade);
        String allowedUltimate = chooseAllowedUltimate(sponsor, grade);
        // A blank result means no Ultimate is permitted, so the key is removed rather than stored
        // empty.
        if (allowedUltimate.isBlank()) {
            data.remove(PD_ALLOWED_ULTIMATE);
        } else {
            data.putString(PD_ALLOWED_ULTIMATE, allowedUltimate);
        }
        // The sealed Ultimates' cooldowns are recorded before enforceUltimateRestrictions
        // overwrites them, so restoreUltimateCooldowns can put them back on return.
        data.putString(PD_ULTIMATE_COOLDOWNS,
                snapshotBlockedUltimateCooldowns(sponsor, grade, allowedUltimate));
        // The data is saved before possession begins, so isActive and the skill listeners already
        // see the incarnation as active.
        ConstellationData.save(sponsor, data);

        // summonBody runs before the teleport and possess. returnToBody later finds the original
        // body through the "OriginalBody" UUID in this Possession skill's tag.
        PossessionSkill.summonBody(possession, sponsor, existence.getMagicule(), -1);
        sponsor.teleportTo(destination, golem.getX(), golem.getY(), golem.getZ(),
                golem.getYRot(), golem.getXRot());
        // The scaled golem's attack damage and max health cap the possessed stats.
        double attackCap = Math.max(1.0, golem.getAttributeValue(Attributes.ATTACK_DAMAGE));
        double healthCap = Math.max(1.0, golem.getMaxHealth());
        PossessionSkill.possess(possession, sponsor, existence, golem, attackCap, healthCap);
        // Sealing here, not just in tick, switches off Ultimates already toggled before the
        // incarnation right away.
        enforceUltimateRestrictions(sponsor);

        // Grade 1 reads Historical, grade 2 Narrative and anything else Mythical. At grade 2 the
        // ratio 0.40 prints as "40%".
        String gradeText = grade == 1 ? "Historical-grade" : grade == 2 ? "Narrative-grade" : "Mythical-grade";
        String vesselText = grade >= 3 ? "hihiirokane"
                : grade == 2 ? "orichalcum" : "bone";
        sponsor.sendSystemMessage(Component.literal("You incarnated beside "
                + incarnation.getGameProfile().getName() + " through a " + vesselText + " vessel. "
                + gradeText + " incarnation uses "
                        + Math.round(statRatio * 100.0D) + "% of your normal combat stats. "
                        + ultimateRestrictionText(grade, allowedUltimate)
                        + " Use /jeremistensura projection return to withdraw safely.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        incarnation.sendSystemMessage(Component.literal(RegressorCommand.sponsorDisplay(sponsor)
                + " has incarnated through a vessel beside you.").withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    /**
     * Returns 1 on success and 0 through fail. Unlike start, it sets no incarnation data and does
     * not possess the vessel. It is marked as summoned by the sponsor for 300 seconds, which is
     * the 5 minutes in the message.
     */
    public static int manifest(ServerPlayer sponsor, ServerPlayer incarnation) {
        if (!FeatureConfig.playerConstellationsEnabled()) {
            return fail(sponsor, "Player Constellations are disabled by server config.");
        }
        if (!RegressorCommand.isMythical(sponsor)) {
            return fail(sponsor, "Temporary manifestation requires Mythical-grade.");
        }
        if (!RegressorCommand.isSponsorOf(sponsor, incarnation)) {
            return fail(sponsor, "That player is not your incarnation.");
        }
        // The EP cost is the last check, so a sponsor who fails an earlier requirement pays
        // nothing.
        if (!RegressorCommand.deductSponsorEp(sponsor, 250_000.0D)) {
            return fail(sponsor, "Temporary manifestation costs 250,000 EP.");
        }

        ServerLevel destination = incarnation.serverLevel();
        BoneGolemEntity vessel = new BoneGolemEntity(HumanEntityTypes.BONE_GOLEM.get(), destination);
        vessel.setVariant(BoneGolemVariant.HIHIIROKANE);
        vessel.moveTo(incarnation.getX() + 2.0D, incarnation.getY(), incarnation.getZ() + 2.0D,
                incarnation.getYRot(), incarnation.getXRot());
        vessel.copyStatAndRace(sponsor);
        // The manifestation is an unpossessed, summoned 75% copy of the sponsor.
        scaleVessel(vessel, sponsor, 0.75D);
        vessel.setCustomName(Component.literal(RegressorCommand.sponsorDisplay(sponsor)
                + " — Manifestation"));
        vessel.setCustomNameVisible(true);
        IExistence vesselExistence = TensuraStorages.getExistenceFrom(vessel);
        vesselExistence.setSummoner(sponsor.getUUID());
        vesselExistence.setSummonedSecond(300);
        vesselExistence.markDirty();
        // This tag lets manifestedConstellation map the vessel back to its sponsor.
        vessel.getPersistentData().putUUID(PD_MANIFESTATION_OF, sponsor.getUUID());
        destination.addFreshEntity(vessel);
        sponsor.sendSystemMessage(Component.literal("A 75% hihiirokane copy will stay with your incarnation for 5 minutes.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        incarnation.sendSystemMessage(Component.literal(RegressorCommand.sponsorDisplay(sponsor)
                + " has temporarily manifested beside you.").withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    /**
     * A voluntary return never applies the EP penalty. It returns 1 only when the original body
     * was found and possessed again.
     */
    public static int returnSafely(ServerPlayer sponsor) {
        if (!isActive(sponsor)) {
            return fail(sponsor, "You do not have an active incarnation.");
        }
        return returnToBody(sponsor, false) ? 1 : 0;
    }

    /**
     * Returns false when no incarnation is active or the original body cannot be reached. In that
     * case the incarnation state is still cleared whenever it was active.
     */
    public static boolean interceptDeath(ServerPlayer sponsor) {
        if (!isActive(sponsor)) return false;
        return returnToBody(sponsor, true);
    }

    /** The online Constellation whose temporary manifestation the entity is, or null. */
    public static ServerPlayer manifestedConstellation(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        // Gives null when the tag is absent or the sponsor is not online.
        return data.hasUUID(PD_MANIFESTATION_OF) ? entity.getServer().getPlayerList().getPlayer(data.getUUID(PD_MANIFESTATION_OF)) : null;
    }

    public static boolean isActive(ServerPlayer sponsor) {
        return ConstellationData.data(sponsor).getBoolean(PD_ACTIVE);
    }

    /**
     * If the feature is disabled mid-incarnation, the sponsor is returned without penalty.
     * Otherwise the seal is reapplied on every call, which keeps the sealed cooldowns held at 20.
     */
    public static void tick(ServerPlayer sponsor) {
        if (!FeatureConfig.playerConstellationsEnabled()) {
            if (isActive(sponsor)) returnToBody(sponsor, false);
            return;
        }
        if (isActive(sponsor)) enforceUltimateRestrictions(sponsor);
    }

    /**
     * Each failure branch still restores cooldowns and clears the data, so a missing body ends the
     * incarnation rather than leaving it stuck. The method returns true only after the original
     * body is possessed again.
     */
    private static boolean returnToBody(ServerPlayer sponsor, boolean applyPenalty) {
        CompoundTag data = ConstellationData.data(sponsor);
        ManasSkillInstance possession = SkillAPI.getSkillsFrom(sponsor)
                .getSkill(IntrinsicSkills.POSSESSION.get())
                .orElse(null);
        if (possession == null || possession.getTag() == null
                || !possession.getTag().hasUUID("OriginalBody")) {
            restoreUltimateCooldowns(sponsor, data);
            clear(sponsor);
            sponsor.sendSystemMessage(Component.literal("Incarnation ended, but your original body could not be found.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }

        UUID bodyId = possession.getTag().getUUID("OriginalBody");
        Entity body = null;
        // The body may be in a different dimension from the sponsor, so every loaded level is
        // searched until one holds the UUID.
        for (ServerLevel level : sponsor.getServer().getAllLevels()) {
            body = level.getEntity(bodyId);
            if (body != null) break;
        }
        if (!(body instanceof LivingEntity livingBody)) {
            restoreUltimateCooldowns(sponsor, data);
            clear(sponsor);
            return false;
        }

        double originalEp = data.getDouble(PD_ORIGINAL_EP);
        // Falls back to max health if no health was recorded.
        float originalHealth = data.contains(PD_ORIGINAL_HEALTH)
                ? data.getFloat(PD_ORIGINAL_HEALTH) : sponsor.getMaxHealth();
        double penaltyRate = data.getDouble(PD_PENALTY);
        IExistence existence = TensuraStorages.getExistenceFrom(sponsor);

        // Heal fully before re-possessing the original body.
        sponsor.setHealth(Math.max(1.0F, sponsor.getMaxHealth()));
        if (!(livingBody.level() instanceof ServerLevel bodyLevel)) {
            // The original body cannot be reached; end the incarnation without an EP penalty.
            restoreUltimateCooldowns(sponsor, data);
            clear(sponsor);
            return false;
        }
        sponsor.teleportTo(bodyLevel, livingBody.getX(), livingBody.getY(), livingBody.getZ(),
                livingBody.getYRot(), livingBody.getXRot());
        // Unlike the golem, the original body gets effectively unlimited caps, so its own stats
        // are not reduced.
        PossessionSkill.possess(possession, sponsor, existence, livingBody,
                Double.MAX_VALUE, Double.MAX_VALUE);
        // Keeps the restored health between 1 and the current max health.
        sponsor.setHealth(Math.max(1.0F, Math.min(sponsor.getMaxHealth(), originalHealth)));
        restoreUltimateCooldowns(sponsor, data);

        if (applyPenalty) {
            // The loss uses the EP recorded at start, not the current EP, and EP cannot drop below
            // 0. For example, 100,000 original EP at a 0.10 rate loses 10,000.
            double loss = originalEp * penaltyRate;
            existence.setEP(Math.max(0.0D, existence.getEP() - loss));
            existence.markDirty();
            sponsor.sendSystemMessage(Component.literal("Your incarnation vessel was destroyed. You returned to your body and lost "
                    + Math.round(loss) + " EP.").withStyle(ChatFormatting.RED));
        } else {
            sponsor.sendSystemMessage(Component.literal("Incarnation ended. No EP penalty.")
                    .withStyle(ChatFormatting.GREEN));
        }
        clear(sponsor);
        return true;
    }

    /**
     * Each stat in Possession's list is multiplied by the ratio from its current total value,
     * including modifiers, and written as the new base. The race modifier is removed so it is not
     * added again on top of the scaled base. With a value of 20 and a ratio of 0.40, the base
     * becomes 8.
     */
    private static void scaleVessel(BoneGolemEntity vessel, ServerPlayer sponsor, double ratio) {
        for (Holder<Attribute> attribute : PossessionSkill.getStatList()) {
            AttributeInstance instance = vessel.getAttribute(attribute);
            if (instance == null) continue;
            double scaled = instance.getValue() * ratio;
            AttributeModifier raceModifier = instance.getModifier(TensuraRace.DEFAULT_RACE_ID);
            if (raceModifier != null) instance.removeModifier(TensuraRace.DEFAULT_RACE_ID);
            try {
                instance.setBaseValue(scaled);
            } catch (IllegalArgumentException ignored) {
                instance.setBaseValue(Math.max(0.0D, scaled));
            }
        }
        IExistence source = TensuraStorages.getExistenceFrom(sponsor);
        IExistence target = TensuraStorages.getExistenceFrom(vessel);
        // EP has a floor of 1, while magicule, aura and spiritual health have a floor of 0.
        target.setEP(Math.max(1.0D, source.getEP() * ratio));
        target.setMagicule(Math.max(0.0D, source.getMagicule() * ratio));
        target.setAura(Math.max(0.0D, source.getAura() * ratio));
        target.setSpiritualHealth(Math.max(0.0D, source.getSpiritualHealth() * ratio));
        target.markDirty();
        // Health is reset after the scaling because the max health has just changed.
        vessel.setHealth(vessel.getMaxHealth());
    }

    private static double statRatio(int grade) {
        // Any grade of 1 or lower maps to 0.20, although start rejects grades below 1.
        return grade >= 3 ? 0.75D : grade == 2 ? 0.40D : 0.20D;
    }

    /**
     * Only grade 2 keeps one Ultimate. It is picked uniformly at random from the learned
     * Ultimates, and "" is returned when the sponsor has none.
     */
    private static String chooseAllowedUltimate(ServerPlayer sponsor, int grade) {
        if (grade != 2) return "";
        List<ResourceLocation> ultimates = new ArrayList<>();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(sponsor).getLearnedSkills()) {
            ResourceLocation id = instance.getSkillId();
            if (id != null && RegressorCommand.isUltimateAbility(id)) ultimates.add(id);
        }
        if (ultimates.isEmpty()) return "";
        return ultimates.get(sponsor.getRandom().nextInt(ultimates.size())).toString();
    }

    /**
     * Builds entries of the form "id|c1,c2" joined by ';', with negative cooldowns clamped to 0.
     * Skills "a:x" with cooldowns [5,0] and "a:y" with none give "a:x|5,0;a:y|". Grade 3 or higher
     * seals nothing, so it records nothing.
     */
    private static String snapshotBlockedUltimateCooldowns(
            ServerPlayer sponsor, int grade, String allowedUltimate
    ) {
        if (grade >= 3) return "";
        StringBuilder out = new StringBuilder();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(sponsor).getLearnedSkills()) {
            ResourceLocation id = instance.getSkillId();
            if (id == null || !RegressorCommand.isUltimateAbility(id)
                    || (grade == 2 && id.toString().equals(allowedUltimate))) continue;
            if (!out.isEmpty()) out.append(';');
            out.append(id).append('|');
            List<Integer> cooldowns = instance.getCooldownList();
            for (int i = 0; i < cooldowns.size(); i++) {
                if (i > 0) out.append(',');
                out.append(Math.max(0, cooldowns.get(i)));
            }
        }
        return out.toString();
    }

    /**
     * Reverses snapshotBlockedUltimateCooldowns. Entries with no id before '|', an unparsable id
     * or a skill that is no longer learned are skipped. A malformed number becomes 0, and an empty
     * value list sets an empty cooldown list.
     */
    private static void restoreUltimateCooldowns(ServerPlayer sponsor, CompoundTag data) {
        String snapshot = data.getString(PD_ULTIMATE_COOLDOWNS);
        if (snapshot.isBlank()) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(sponsor);
        for (String entry : snapshot.split(";")) {
            int separator = entry.indexOf('|');
            if (separator <= 0) continue;
            ResourceLocation id = ResourceLocation.tryParse(entry.substring(0, separator));
            if (id == null) continue;
            ManasSkillInstance instance = storage.getSkill(id).orElse(null);
            if (instance == null) continue;
            List<Integer> cooldowns = new ArrayList<>();
            String values = entry.substring(separator + 1);
            if (!values.isBlank()) {
                for (String value : values.split(",")) {
                    try {
                        cooldowns.add(Math.max(0, Integer.parseInt(value)));
                    } catch (NumberFormatException ignored) {
                        cooldowns.add(0);
                    }
                }
            }
            instance.setCoolDownList(cooldowns);
            instance.markDirty();
        }
        storage.markDirty();
    }

    /**
     * Each sealed Ultimate is switched off if toggled and its cooldowns are set to 20 on every
     * call. Because tick calls this repeatedly, the cooldown never runs out while the incarnation
     * lasts.
     */
    private static void enforceUltimateRestrictions(ServerPlayer sponsor) {
        CompoundTag data = ConstellationData.data(sponsor);
        int grade = data.getInt(PD_GRADE);
        if (grade >= 3) return;
        String allowed = data.getString(PD_ALLOWED_ULTIMATE);
        SkillStorage storage = SkillAPI.getSkillsFrom(sponsor);
        boolean changed = false;
        for (ManasSkillInstance instance : storage.getLearnedSkills()) {
            ResourceLocation id = instance.getSkillId();
            if (id == null || !RegressorCommand.isUltimateAbility(id)) continue;
            if (grade == 2 && id.toString().equals(allowed)) continue;
            if (instance.isToggled()) {
                try {
                    instance.onToggleOff(sponsor);
                } catch (RuntimeException ignored) {
                    // Still seal the skill if toggling it off fails.
                }
                instance.setToggled(false);
            }
            instance.setCoolDowns(20);
            instance.markDirty();
            changed = true;
        }
        // The storage is marked dirty only when at least one skill was sealed.
        if (changed) storage.markDirty();
    }

    /**
     * For the grade 2 text, the skill's path is shown with underscores as spaces, so
     * "ns:some_skill" appears as "some skill". An id that cannot be parsed is shown as it is.
     */
    private static String ultimateRestrictionText(int grade, String allowedUltimate) {
        if (grade <= 1) return "All Ultimate Skills are sealed while incarnating.";
        if (grade == 2) {
            if (allowedUltimate == null || allowedUltimate.isBlank()) {
                return "You possess no Ultimate Skill to retain in this incarnation.";
            }
            ResourceLocation id = ResourceLocation.tryParse(allowedUltimate);
            String name = id == null ? allowedUltimate
                    : id.getPath().replace('_', ' ');
            return "Only the randomly selected Ultimate " + name + " remains usable; every other Ultimate is sealed.";
        }
        return "All of your Ultimate Skills remain usable.";
    }

    /**
     * Removes every per-incarnation key and saves, which makes isActive false. The cooldown
     * snapshot is removed here, so each caller restores it beforehand.
     */
    private static void clear(ServerPlayer sponsor) {
        CompoundTag data = ConstellationData.data(sponsor);
        data.remove(PD_ACTIVE);
        data.remove(PD_ORIGINAL_EP);
        data.remove(PD_ORIGINAL_HEALTH);
        data.remove(PD_PENALTY);
        data.remove(PD_GRADE);
        data.remove(PD_ALLOWED_ULTIMATE);
        data.remove(PD_ULTIMATE_COOLDOWNS);
        ConstellationData.save(sponsor, data);
    }

    /**
     * Sends the message in red and returns 0 as the failure result of the command.
     */
    private static int fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }
}
