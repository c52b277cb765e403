/*
 * One skill class serves eight Dokkaebi intrinsic abilities, and the Kind passed to the
 * constructor picks what each overridden hook does. onPressed first checks the caster's race
 * stage. A shift-press dismisses the caster's cages; any other press dispatches by kind to a
 * sensing scan, a targeted debuff or damage, or a barrier cage. Cages are hollow boxes of barrier
 * blocks. Each one records the block states it replaced in a static list shared by every instance,
 * and those states are written back when the cage is dismissed, expires or is cleared through the
 * public static helpers. Cage skills start their cooldown only when the cage is removed, while the
 * other kinds start it on a successful cast.
 */
package com.jz.jeremistensura.skill;

import com.jz.jeremistensura.block.DokkaebiBarrierBlock;
import com.jz.jeremistensura.constellation.ConstellationData;
import com.jz.jeremistensura.nebula.NebulaProtectionManager;
import com.jz.jeremistensura.npc.ConstellationManifestationEntity;
import com.jz.jeremistensura.npc.NpcSponsorManager;
import com.jz.jeremistensura.race.DokkaebiRace;
import com.jz.jeremistensura.registry.ModBlocks;
import com.jz.jeremistensura.registry.ModSkills;
import com.jz.jeremistensura.scenario.TheatreDungeonManager;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DokkaebiIntrinsicSkill extends Skill {
   /**
    * NBT key in the skill instance tag holding the last reported counts as
    * "ordinary|incarnations|constellations". Both toggle-off and release remove it, so the first
    * scan after re-enabling has nothing earlier to match and always reports.
    */
   private static final String TAG_LAST_SENSE = "DokkaebiLastSense";
   /**
    * Static and shared by every instance of every kind, held only in memory. Lookups filter by
    * owner UUID and CageType. Because entries are appended, the last match in list order is the
    * newest cage.
    */
   private static final ArrayList<Cage> ACTIVE_CAGES = new ArrayList<>();
   /**
    * Server the tracked cages belong to, compared by identity in ensureServer.
    */
   private static MinecraftServer activeServer;
   private final Kind kind;

   public DokkaebiIntrinsicSkill(Kind kind) {
      super(SkillType.INTRINSIC);
      this.kind = kind;
   }

   public double getDefaultAcquiringMagiculeCost() {
      return 0.0;
   }

   public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
      // The Cap's mode 1 (entrance control) is free. Every other mode costs the kind's mpCost,
      // e.g. 10000 for Probability Enforcement.
      return kind == Kind.DOKKAEBI_CAP && mode == 1 ? 0.0 : kind.mpCost;
   }

   public int getMaxMastery() {
      return 1000;
   }

   /** Whether a Dokkaebi of the stage holds this kind: from its required stage on. */
   public boolean heldAt(DokkaebiRace.Stage stage) {
      // Compares ordinals, so the declaration order of Stage defines rank and any stage declared
      // before the required one is refused.
      return stage.ordinal() >= kind.requiredStage.ordinal();
   }

   public ResourceLocation getSkillIcon() {
      return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/intrinsic/dokkaebi.png");
   }

   public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
      // Only the sense can be toggled, and its toggled state is what lets onTick scan
      // periodically.
      return kind == Kind.STAR_STREAM_SENSE;
   }

   public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
      return kind == Kind.STAR_STREAM_SENSE;
   }

   public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
      // Toggling on reports immediately with a forced message rather than waiting for the next
      // 10-tick boundary in onTick.
      if (kind != Kind.STAR_STREAM_SENSE || entity.level().isClientSide()) return;
      DokkaebiRace.Stage stage = DokkaebiRace.currentStage(entity);
      if (stage != null) starStreamSense(entity, stage, instance, true);
   }

   public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
      if (kind != Kind.STAR_STREAM_SENSE) return;
      // Clearing the stored counts makes the next unforced scan report whatever it finds.
      instance.getOrCreateTag().remove(TAG_LAST_SENSE);
      instance.markDirty();
   }

   public int getModes(ManasSkillInstance instance) {
      return kind == Kind.DOKKAEBI_CAP ? 2 : 1;
   }

   public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
      // floorMod keeps the Cap's mode in 0..1 when stepping backwards: from 0 in reverse, 0 - 1 =
      // -1 and floorMod(-1, 2) = 1.
      return kind != Kind.DOKKAEBI_CAP ? 0 : Math.floorMod(currentMode + (reverse ? -1 : 1), 2);
   }

   public String getModeId(ManasSkillInstance instance, int modeIndex) {
      return kind == Kind.DOKKAEBI_CAP && modeIndex == 1 ? "dokkaebi.dokkaebi_cap_entrance" : kind.modeId;
   }

   public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) {
      // Only the sense can be held, for up to 12000 ticks; onHeld drives the scans meanwhile.
      return kind == Kind.STAR_STREAM_SENSE ? 12000 : 0;
   }

   public void onPressed(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int modeIndex) {
      if (entity.level().isClientSide()) return;

      DokkaebiRace.Stage stage = DokkaebiRace.currentStage(entity);
      // Stage null means the caster is not a Dokkaebi. Both that case and a too-low rank get a
      // short cooldown of 5 so repeated presses are throttled.
      if (stage == null || !heldAt(stage)) {
         send(entity, "Your Dokkaebi rank is too low for this.", ChatFormatting.RED);
         instance.setCoolDown(5, 0);
         return;
      }

      // A press of the sense scans with a forced message and returns before the cooldown check,
      // mastery and cooldown handling below.
      if (kind == Kind.STAR_STREAM_SENSE) {
         starStreamSense(entity, stage, instance, true);
         return;
      }

      // Sneaking while pressing dismisses the caster's active cage instead of casting
      if (entity instanceof ServerPlayer player && player.isShiftKeyDown()) {
         if (kind == Kind.DOKKAEBI_CAP) {
            // In mode 1 only the entrance is sealed and the Cap stays. In mode 0 the whole Cap is
            // removed, which also starts its cooldown.
            if (modeIndex == 1) {
               closeCapEntrance(player);
            } else {
               removeOwnedCages(player, CageType.CAP, "Dokkaebi Cap dismissed.", true);
            }
            return;
         }
         if (kind == Kind.BUREAU_DETENTION) {
            removeOwnedCages(player, CageType.BUREAU, "Bureau Detention released.", true);
            return;
         }
         if (kind == Kind.EXECUTIVE_BUREAU_DETENTION) {
            removeOwnedCages(player, CageType.EXECUTIVE, "Executive Bureau Detention released.", true);
            return;
         }
      }

      // Checked after the dismissal branch, so shift-dismissal works even while the skill is
      // cooling down. Kinds without a dismissal fall through to a normal cast here.
      if (instance.onCoolDown(0)) return;

      // The STAR_STREAM_SENSE arm keeps the switch expression exhaustive over Kind. Cage kinds
      // cast by an entity that is not a ServerPlayer yield false.
      boolean success = switch (kind) {
         case STAR_STREAM_SENSE -> starStreamSense(entity, stage, instance, true);
         case DOKKAEBI_CAP -> entity instanceof ServerPlayer player
               && (modeIndex == 1 ? createCapEntrance(player) : dokkaebiCap(player));
         case PROBABILITY_ENFORCEMENT -> probabilityEnforcement(entity, stage);
         case ENFORCERS_PUNISHMENT -> enforcersPunishment(entity, stage);
         case PROBABILITY_JUDGMENT -> probabilityJudgment(entity, stage);
         case BUREAU_DETENTION -> entity instanceof ServerPlayer player && bureauDetention(player, false);
         case ROYAL_ENFORCEMENT -> royalEnforcement(entity);
         case EXECUTIVE_BUREAU_DETENTION -> entity instanceof ServerPlayer player && bureauDetention(player, true);
      };

      // On success, only non-cage kinds start their cooldown now, e.g. Probability Judgment for
      // 10. Cage kinds get theirs from applyCooldown once the cage is removed.
      if (success) {
         instance.addMasteryPoint(entity);
         if (startsCooldownImmediately(kind)) {
            instance.setCoolDown(kind.cooldown, 0);
         }
      } else if (failureStartsCooldown(kind)) {
         instance.setCoolDown(5, 0);
      }
   }

   public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int modeIndex) {
      if (entity.level().isClientSide() || kind != Kind.STAR_STREAM_SENSE) return true;
      DokkaebiRace.Stage stage = DokkaebiRace.currentStage(entity);
      if (stage == null) return true;

      // The message is forced only at the start of a hold (heldTicks 0 or 1). Later scans report
      // only when the counts change.
      boolean forceMessage = heldTicks <= 1;
      starStreamSense(entity, stage, instance, forceMessage);
      // One mastery point per 20 held ticks, at ticks 20, 40, 60 and so on.
      if (heldTicks > 0 && heldTicks % 20 == 0) {
         instance.addMasteryPoint(entity);
      }
      return true;
   }

   public void onTick(ManasSkillInstance instance, LivingEntity entity) {
      if (entity.level().isClientSide() || kind != Kind.STAR_STREAM_SENSE || !instance.isToggled()) return;
      DokkaebiRace.Stage stage = DokkaebiRace.currentStage(entity);
      if (stage == null) return;
      // Scans every 10 ticks of the entity's own tick counter, which keeps the 40-tick glow
      // refreshed. Mastery is granted every 20 ticks.
      if (entity.tickCount % 10 == 0) {
         starStreamSense(entity, stage, instance, false);
      }
      if (entity.tickCount % 20 == 0) {
         instance.addMasteryPoint(entity);
      }
   }

   public void onRelease(ManasSkillInstance instance, LivingEntity entity, int ticksHeld, int modeIndex, int maxHeldTime) {
      if (kind != Kind.STAR_STREAM_SENSE) return;
      instance.getOrCreateTag().remove(TAG_LAST_SENSE);
      instance.markDirty();
   }

   private static boolean starStreamSense(LivingEntity entity, DokkaebiRace.Stage stage, ManasSkillInstance instance, boolean forceMessage) {
      // A stage at or past GREAT scans 64 blocks, any lower stage 32. inflate grows the bounding
      // box on every side, so the area is a box, not a sphere.
      int radius = stage.ordinal() >= DokkaebiRace.Stage.GREAT.ordinal() ? 64 : 32;
      AABB area = entity.getBoundingBox().inflate(radius);
      int ordinary = 0;
      int incarnations = 0;
      int constellations = 0;
      for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, area, e -> e.isAlive() && e != entity)) {
         // A 40-tick glow with particles hidden and icon shown. With scans every 10 ticks, targets
         // keep glowing while the toggle is on.
         target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 40, 0, false, false, true));
         // The checks run in order: manifestation entities count as constellations, sponsored
         // server players as incarnations, and everything else, including unsponsored players, as
         // ordinary.
         if (target instanceof ConstellationManifestationEntity) {
            constellations++;
         } else if (target instanceof ServerPlayer player && NpcSponsorManager.hasSponsor(player)) {
            incarnations++;
         } else {
            ordinary++;
         }
      }
      // Only report again when the counts changed, unless a message is forced
      String counts = ordinary + "|" + incarnations + "|" + constellations;
      CompoundTag tag = instance.getOrCreateTag();
      if (forceMessage || !counts.equals(tag.getString(TAG_LAST_SENSE))) {
         send(entity, "Ordinary: " + ordinary + " | Incarnations: " + incarnations + " | Constellations: " + constellations, ChatFormatting.AQUA);
         tag.putString(TAG_LAST_SENSE, counts);
         instance.markDirty();
      }
      // Always succeeds, even when nothing is found.
      return true;
   }

   private static boolean dokkaebiCap(ServerPlayer player) {
      // One Cap per owner; a second press while one exists only reports.
      if (newestOwnedCage(player, CageType.CAP) != null) {
         return fail(player, "Your Dokkaebi Cap is already active. Shift-use to dismiss it.");
      }

      BlockPos center = player.blockPosition();
      // Radius 2 and height 3 around the player's block give a 5x5 footprint with a 3x3x3
      // interior, lasting 1200 ticks.
      Cage cage = buildCage(player, center, 2, 3, 1200L, CageType.CAP);
      // An empty record means no barrier could be placed, so the cage is not tracked. A partially
      // placed cage is still kept.
      if (cage.originalStates.isEmpty()) return fail(player, "Dokkaebi Cap could not form here.");
      ACTIVE_CAGES.add(cage);
      send(player, "Dokkaebi Cap formed.", ChatFormatting.LIGHT_PURPLE);
      return true;
   }

   private static boolean createCapEntrance(ServerPlayer player) {
      ensureServer(player.getServer());
      Cage cage = newestOwnedCage(player, CageType.CAP);
      if (cage == null) return fail(player, "No active Dokkaebi Cap found.");
      ServerLevel cageLevel = cage.level();
      // Entrances can be edited only while the player stands in the Cap's dimension and that level
      // is loaded.
      if (cageLevel == null || !player.level().dimension().equals(cage.dimension)) return fail(player, "Your Dokkaebi Cap is active in another dimension.");

      // Uses the horizontal part of the look vector. The vertical check keeps the result on a wall
      // direction.
      Direction facing = Direction.getNearest(player.getLookAngle().x, 0.0, player.getLookAngle().z);
      if (facing == Direction.UP || facing == Direction.DOWN) facing = player.getDirection();

      // Close any previous opening, then cut a two-block-high gap in the wall the player faces
      closeCapEntrance(player, false);
      // radius blocks from center along facing is the wall at floor level. E.g. radius 2 facing
      // north gives center.z - 2, and the block above it is cleared too.
      BlockPos base = cage.center.relative(facing, cage.radius);
      // removeBarrier leaves non-barrier blocks alone, so a wall spot the cage never took stays as
      // it is.
      removeBarrier(cageLevel, base);
      removeBarrier(cageLevel, base.above());
      send(player, "Entrance Permission opened.", ChatFormatting.AQUA);
      return true;
   }

   private static boolean closeCapEntrance(ServerPlayer player) {
      return closeCapEntrance(player, true);
   }

   /**
    * Re-seals every wall position the cage recorded, rows 0 to 2, that no longer holds a barrier,
    * however it was opened. Each one still has to pass the protection check.
    */
   private static boolean closeCapEntrance(ServerPlayer player, boolean notify) {
      ensureServer(player.getServer());
      Cage cage = newestOwnedCage(player, CageType.CAP);
      // Both error paths return false; with notify off the player sees nothing.
      if (cage == null) return notify && fail(player, "No active Dokkaebi Cap found.");
      ServerLevel cageLevel = cage.level();
      if (cageLevel == null || !player.level().dimension().equals(cage.dimension)) {
         return notify && fail(player, "Your Dokkaebi Cap is active in another dimension.");
      }

      boolean closed = false;
      for (BlockPos pos : cage.originalStates.keySet()) {
         if (!isCapWallOpening(cage, pos)) continue;
         if (cageLevel.getBlockState(pos).is(ModBlocks.DOKKAEBI_BARRIER.get())) continue;
         if (!NebulaProtectionManager.canAbilityModify(cageLevel, pos, player.getUUID())) continue;
         cageLevel.setBlock(pos, ModBlocks.DOKKAEBI_BARRIER.get().defaultBlockState(), Block.UPDATE_ALL);
         closed = true;
      }

      if (notify) {
         send(player, closed ? "Entrance Permission closed." : "No open Dokkaebi Cap entrance found.", closed ? ChatFormatting.AQUA : ChatFormatting.YELLOW);
      }
      return closed;
   }

   /**
    * Rows 0 to 2 match the Cap's wall height of 3, excluding floor (-1) and ceiling (3). Corners
    * match because either |dx| or |dz| equals the radius.
    */
   private static boolean isCapWallOpening(Cage cage, BlockPos pos) {
      if (cage.type != CageType.CAP) return false;
      int dy = pos.getY() - cage.center.getY();
      if (dy < 0 || dy > 2) return false;
      int dx = pos.getX() - cage.center.getX();
      int dz = pos.getZ() - cage.center.getZ();
      return Math.abs(dx) == cage.radius || Math.abs(dz) == cage.radius;
   }

   private static boolean probabilityEnforcement(LivingEntity user, DokkaebiRace.Stage stage) {
      LivingEntity target = findTarget(user, 24.0);
      if (target == null) return fail(user, "No target selected.");
      // Ten seconds (200 ticks) of Slowness V, Mining Fatigue IV, Weakness II and Glowing. Damage
      // is 5 plus the stage ordinal, so ordinal 3 deals 8.
      target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 200, 4, false, true, true));
      target.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 200, 3, false, true, true));
      target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 1, false, true, true));
      target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 200, 0, false, true, true));
      target.hurt(target.damageSources().magic(), 4.0F + stage.ordinal() + 1);
      send(user, "Probability Enforcement sealed " + target.getName().getString() + ".", ChatFormatting.GOLD);
      return true;
   }

   private static boolean enforcersPunishment(LivingEntity user, DokkaebiRace.Stage stage) {
      LivingEntity target = findTarget(user, 28.0);
      if (target == null) return fail(user, "No target selected.");
      // Non-players count as probability 0. The 1.4 multiplier applies only when the caster's
      // probability is strictly higher.
      double userProbability = user instanceof ServerPlayer player ? ConstellationData.probability(player) : 0.0;
      double targetProbability = target instanceof ServerPlayer player ? ConstellationData.probability(player) : 0.0;
      float multiplier = userProbability > targetProbability ? 1.4F : 1.0F;
      // At least 8, otherwise 12% of max health. E.g. max health 100 gives 12, times 1.4 = 16.8;
      // max health 40 gives 4.8, raised to 8.
      float damage = (float) Math.max(8.0, target.getMaxHealth() * 0.12) * multiplier;
      target.hurt(target.damageSources().magic(), damage);
      target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 2, false, true, true));
      target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 200, 0, false, true, true));
      send(user, "Enforcer's Punishment struck " + target.getName().getString() + ".", ChatFormatting.RED);
      return true;
   }

   private static boolean probabilityJudgment(LivingEntity user, DokkaebiRace.Stage stage) {
      LivingEntity target = findTarget(user, 32.0);
      if (target == null) return fail(user, "No target selected.");
      double probability = user instanceof ServerPlayer player ? ConstellationData.probability(player) : 0.0;
      // 0.0005 per point of probability, clamped to 6..80. E.g. 50,000 gives 25, 200,000 gives 100
      // capped to 80, and 0 gives 6.
      float bonusDamage = (float) Math.min(80.0, Math.max(6.0, probability * 0.0005));
      target.hurt(target.damageSources().magic(), bonusDamage);
      target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 120, 2, false, true, true));
      target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, 2, false, true, true));
      // The judgment consumes a tenth of the caster's probability, capped
      if (user instanceof ServerPlayer player && probability > 0.0) {
         // Damage is computed from the probability read before this deduction. E.g. 2,000,000
         // would cost 200,000, capped to 100,000.
         ConstellationData.addProbability(player, -Math.min(probability * 0.10, 100000.0));
      }
      send(user, "Probability Judgment punished " + target.getName().getString() + ".", ChatFormatting.DARK_PURPLE);
      return true;
   }

   private static boolean bureauDetention(ServerPlayer player, boolean executive) {
      // Executive reaches 32 blocks, the ordinary form 24.
      LivingEntity target = findTarget(player, executive ? 32.0 : 24.0);
      if (target == null) return fail(player, "No target selected.");

      CageType type = executive ? CageType.EXECUTIVE : CageType.BUREAU;
      // One cage per type per owner; a repeat cast fails until the existing one is released or
      // expires.
      if (newestOwnedCage(player, type) != null) {
         return fail(player, type.displayName + " is already active. Shift-use to release it.");
      }

      // Centred on the target's block but built in the caster's level. Bureau uses radius 1 and
      // height 3 (a 1x1x3 interior) for 2400 ticks. Executive uses radius 2 and height 4 (3x3x4)
      // for 4800 ticks.
      Cage cage = buildCage(player, target.blockPosition(), executive ? 2 : 1, executive ? 4 : 3, executive ? 4800L : 2400L, type);
      if (cage.originalStates.isEmpty()) return fail(player, "Bureau Detention could not form here.");
      ACTIVE_CAGES.add(cage);
      // The effects last 600 or 1200 ticks, shorter than the cage itself.
      target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, executive ? 1200 : 600, 9, false, true, true));
      target.addEffect(new MobEffectInstance(MobEffects.JUMP, executive ? 1200 : 600, 128, false, true, true));
      target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, executive ? 1200 : 600, executive ? 5 : 4, false, true, true));
      target.addEffect(new MobEffectInstance(MobEffects.GLOWING, executive ? 1200 : 600, 0, false, true, true));
      send(player, (executive ? "Executive Bureau Detention sealed " : "Bureau Detention imprisoned ") + target.getName().getString() + ".",
            executive ? ChatFormatting.DARK_BLUE : ChatFormatting.BLUE);
      return true;
   }

   private static boolean royalEnforcement(LivingEntity user) {
      // Effects only, no damage: a full minute (1200 ticks) of glow, Weakness III and Slowness II.
      LivingEntity target = findTarget(user, 32.0);
      if (target == null) return fail(user, "No target selected.");
      target.addEffect(new MobEffectInstance(MobEffects.GLOWING, 1200, 0, false, true, true));
      target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 1200, 2, false, true, true));
      target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 1200, 1, false, true, true));
      send(user, "Royal Enforcement marked " + target.getName().getString() + " as a Star Stream violator.", ChatFormatting.GOLD);
      return true;
   }

   // Picks the closest living entity within range inside a narrow cone in front of the user's eyes
   private static LivingEntity findTarget(LivingEntity user, double range) {
      Vec3 eye = user.getEyePosition();
      Vec3 look = user.getLookAngle().normalize();
      LivingEntity best = null;
      // Starts at range squared, so anything farther than range from eye to eye is skipped. Each
      // accepted candidate tightens the bound, which leaves the closest one.
      double bestDistance = range * range;
      for (LivingEntity candidate : user.level().getEntitiesOfClass(LivingEntity.class, user.getBoundingBox().inflate(range), e -> e.isAlive() && e != user)) {
         Vec3 to = candidate.getEyePosition().subtract(eye);
         double distance = to.lengthSqr();
         if (distance > bestDistance) continue;
         Vec3 direction = to.normalize();
         // A dot product of at least 0.75 keeps candidates within about 41 degrees of the look
         // direction.
         if (look.dot(direction) < 0.75) continue;
         best = candidate;
         bestDistance = distance;
      }
      return best;
   }

   // Builds a hollow box of barriers: floor one below center, walls, and a ceiling at the given height
   private static Cage buildCage(ServerPlayer owner, BlockPos center, int radius, int height, long durationTicks, CageType type) {
      ensureServer(owner.getServer());
      // Expiry is absolute: the owner's level game time plus the duration.
      Cage cage = new Cage(owner.getServer(), owner.level().dimension(), owner.getUUID(), center.immutable(), radius, owner.level().getGameTime() + durationTicks, type);
      // Radius 2 and height 3 visit 25 floor, 25 ceiling and 16 wall positions in each of 3 rows,
      // 98 in total.
      for (int dx = -radius; dx <= radius; dx++) {
         for (int dz = -radius; dz <= radius; dz++) {
            for (int dy = -1; dy <= height; dy++) {
               boolean floor = dy == -1;
               boolean ceiling = dy == height;
               boolean wall = dy >= 0 && (Math.abs(dx) == radius || Math.abs(dz) == radius);
               if (!floor && !ceiling && !wall) continue;
               BlockPos pos = center.offset(dx, dy, dz).immutable();
               placeBarrier(owner.level(), pos, cage);
            }
         }
      }
      return cage;
   }

   private static boolean placeBarrier(Level level, BlockPos pos, Cage cage) {
      // Refuses theatre dimensions, protected areas and unbreakable blocks (negative destroy
      // speed).
      if (TheatreDungeonManager.isTheatreDimension(level)) return false;
      if (!NebulaProtectionManager.canAbilityModify(level, pos, cage.owner)) return false;
      BlockState state = level.getBlockState(pos);
      float destroySpeed = state.getDestroySpeed(level, pos);
      if (destroySpeed < 0.0F) return false;
      // A solid block that holds fluid is kept. Replaceable blocks, fluids included, are taken
      // over.
      if (!state.canBeReplaced() && !state.getFluidState().isEmpty()) return false;
      // A block that keeps contents (a chest, a furnace) stays, since only its bare state could be restored
      if (level.getBlockEntity(pos) != null) return false;
      // putIfAbsent keeps the first recorded state, so a repeated position never records a barrier
      // as its original.
      cage.originalStates.putIfAbsent(pos.immutable(), state);
      level.setBlock(pos, ModBlocks.DOKKAEBI_BARRIER.get().defaultBlockState(), Block.UPDATE_ALL);
      return true;
   }

   private static void removeBarrier(Level level, BlockPos pos) {
      // Only barrier blocks are removed, so a block a player put in the gap survives.
      if (level.getBlockState(pos).is(ModBlocks.DOKKAEBI_BARRIER.get())) {
         level.removeBlock(pos, false);
      }
   }

   private static void restoreOriginal(Level level, BlockPos pos, BlockState original) {
      // A null original clears the position instead of restoring.
      if (original == null) {
         level.removeBlock(pos, false);
      } else {
         level.setBlock(pos, original, Block.UPDATE_ALL);
      }
   }

   // Cages tracked for a previous server instance are dropped when a different server is seen
   private static void ensureServer(MinecraftServer server) {
      // A null server leaves the list untouched. A different server instance empties it before any
      // lookup, without restoring blocks.
      if (server == null || activeServer == server) return;
      ACTIVE_CAGES.clear();
      activeServer = server;
   }

   private static void removeOwnedCages(ServerPlayer player, CageType type, String message, boolean applyCooldown) {
      ensureServer(player.getServer());
      boolean removed = false;
      Iterator<Cage> iterator = ACTIVE_CAGES.iterator();
      while (iterator.hasNext()) {
         Cage cage = iterator.next();
         // Every matching cage of the owner is removed, not just the newest, and the cooldown is
         // applied once.
         if (!cage.owner.equals(player.getUUID()) || cage.type != type) continue;
         removeCage(cage);
         iterator.remove();
         removed = true;
      }
      if (removed && applyCooldown) {
         applyCooldown(player, type.skillKind);
      }
      // A null message removes silently.
      if (message != null) {
         send(player, removed ? message : "No active " + type.displayName + " found.", removed ? ChatFormatting.GRAY : ChatFormatting.YELLOW);
      }
   }

   /**
    * Removes every cage type the player owns, with no cooldown and no message.
    */
   public static void removeAllOwnedCages(ServerPlayer player) {
      if (player == null) return;
      ensureServer(player.getServer());
      Iterator<Cage> iterator = ACTIVE_CAGES.iterator();
      while (iterator.hasNext()) {
         Cage cage = iterator.next();
         if (!cage.owner.equals(player.getUUID())) continue;
         removeCage(cage);
         iterator.remove();
      }
   }

   // True when the player stands inside someone else's detention cage (Dokkaebi Caps do not count)
   public static boolean isDetained(ServerPlayer player) {
      if (player == null || player.getServer() == null) return false;
      ensureServer(player.getServer());
      for (Cage cage : ACTIVE_CAGES) {
         // Skips Caps, the player's own cages and cages on another server or in another dimension.
         if (cage.type == CageType.CAP || cage.owner.equals(player.getUUID()) || cage.server != player.getServer() || !cage.dimension.equals(player.level().dimension())) continue;
         BlockPos pos = player.blockPosition();
         if (Math.abs(pos.getX() - cage.center.getX()) > cage.radius) continue;
         if (Math.abs(pos.getZ() - cage.center.getZ()) > cage.radius) continue;
         // The vertical span is from the centre row up to height - 1, using the build heights 4
         // for Executive and 3 for Bureau, so floor and ceiling rows do not count.
         if (pos.getY() < cage.center.getY() || pos.getY() >= cage.center.getY() + (cage.type == CageType.EXECUTIVE ? 4 : 3)) continue;
         return true;
      }
      return false;
   }

   /**
    * Returns the last match in list order, which is the most recently added cage.
    */
   private static Cage newestOwnedCage(ServerPlayer player, CageType type) {
      ensureServer(player.getServer());
      Cage newest = null;
      for (Cage cage : ACTIVE_CAGES) {
         if (cage.server == player.getServer() && cage.owner.equals(player.getUUID()) && cage.type == type) {
            newest = cage;
         }
      }
      return newest;
   }

   /**
    * Handles only this player's cages, so expiry depends on this being called for the owner.
    */
   public static void tickOwnedCages(ServerPlayer player) {
      if (player == null || player.getServer() == null) return;
      ensureServer(player.getServer());
      Iterator<Cage> iterator = ACTIVE_CAGES.iterator();
      while (iterator.hasNext()) {
         Cage cage = iterator.next();
         if (!cage.owner.equals(player.getUUID())) continue;
         ServerLevel level = cage.level();
         // A cage whose level is no longer loaded is dropped without restoring its blocks.
         if (level == null) {
            iterator.remove();
         } else if (level.getGameTime() >= cage.expireTick) {
            removeCage(cage);
            iterator.remove();
            // Expiry starts the same cooldown as a manual dismissal.
            applyCooldown(player, cage.type.skillKind);
         }
      }
   }

   private static void removeCage(Cage cage) {
      ServerLevel level = cage == null ? null : cage.level();
      if (level != null) {
         for (Map.Entry<BlockPos, BlockState> entry : cage.originalStates.entrySet()) {
            restoreOriginal(level, entry.getKey(), entry.getValue());
         }
      }
      // Clearing the record makes a second removal of the same cage do nothing.
      if (cage != null) cage.originalStates.clear();
   }

   /**
    * Maps the cage kind to its registered skill and sets the cooldown on the owner's instance of
    * that skill: Cap 60, Bureau 300, Executive 600. Other kinds do nothing.
    */
   private static void applyCooldown(ServerPlayer player, Kind skillKind) {
      if (skillKind == null) return;
      ResourceLocation id = switch (skillKind) {
         case DOKKAEBI_CAP -> ModSkills.DOKKAEBI_CAP.get().getRegistryName();
         case BUREAU_DETENTION -> ModSkills.DOKKAEBI_BUREAU_DETENTION.get().getRegistryName();
         case EXECUTIVE_BUREAU_DETENTION -> ModSkills.DOKKAEBI_EXECUTIVE_BUREAU_DETENTION.get().getRegistryName();
         default -> null;
      };
      if (id == null) return;
      SkillAPI.getSkillsFrom(player).getSkill(id).ifPresent(instance -> instance.setCoolDown(skillKind.cooldown, 0));
   }

   // Cage skills start their cooldown only once the cage is dismissed or expires
   private static boolean startsCooldownImmediately(Kind kind) {
      return kind != Kind.STAR_STREAM_SENSE
            && kind != Kind.DOKKAEBI_CAP
            && kind != Kind.BUREAU_DETENTION
            && kind != Kind.EXECUTIVE_BUREAU_DETENTION;
   }

   /**
    * The Cap is a cage kind yet still gets the 5 failure cooldown, which the detentions skip.
    */
   private static boolean failureStartsCooldown(Kind kind) {
      return kind != Kind.STAR_STREAM_SENSE
            && kind != Kind.BUREAU_DETENTION
            && kind != Kind.EXECUTIVE_BUREAU_DETENTION;
   }

   /**
    * Always returns false, so callers can write return fail(...).
    */
   private static boolean fail(LivingEntity entity, String message) {
      send(entity, message, ChatFormatting.YELLOW);
      return false;
   }

   /**
    * The second argument true shows the text on the action bar. Non-player entities receive
    * nothing.
    */
   private static void send(LivingEntity entity, String message, ChatFormatting color) {
      if (entity instanceof Player player) {
         player.displayClientMessage(Component.literal(message).withStyle(color), true);
      }
   }

   /**
    * Per-kind settings: mode id, minimum race stage, magicule cost and cooldown used on success or
    * cage removal.
    */
   public enum Kind {
      STAR_STREAM_SENSE("dokkaebi.star_stream_sense", DokkaebiRace.Stage.EGG, 0.0D, 0),
      DOKKAEBI_CAP("dokkaebi.dokkaebi_cap", DokkaebiRace.Stage.LOW, 0.0D, 60),
      PROBABILITY_ENFORCEMENT("dokkaebi.probability_enforcement", DokkaebiRace.Stage.SEMI_ADVANCED, 10000.0D, 120),
      ENFORCERS_PUNISHMENT("dokkaebi.enforcers_punishment", DokkaebiRace.Stage.ADVANCED, 25000.0D, 80),
      PROBABILITY_JUDGMENT("dokkaebi.probability_judgment", DokkaebiRace.Stage.GREAT, 0.0D, 10),
      BUREAU_DETENTION("dokkaebi.bureau_detention", DokkaebiRace.Stage.GREAT, 100000.0D, 300),
      ROYAL_ENFORCEMENT("dokkaebi.royal_enforcement", DokkaebiRace.Stage.KING, 250000.0D, 120),
      EXECUTIVE_BUREAU_DETENTION("dokkaebi.executive_bureau_detention", DokkaebiRace.Stage.KING, 500000.0D, 600);

      private final String modeId;
      private final DokkaebiRace.Stage requiredStage;
      private final double mpCost;
      private final int cooldown;

      Kind(String modeId, DokkaebiRace.Stage requiredStage, double mpCost, int cooldown) {
         this.modeId = modeId;
         this.requiredStage = requiredStage;
         this.mpCost = mpCost;
         this.cooldown = cooldown;
      }
   }

   /**
    * Ties each cage to the Kind whose cooldown starts when the cage is removed, plus the name
    * shown in messages.
    */
   private enum CageType {
      CAP("Dokkaebi Cap", Kind.DOKKAEBI_CAP),
      BUREAU("Bureau Detention", Kind.BUREAU_DETENTION),
      EXECUTIVE("Executive Bureau Detention", Kind.EXECUTIVE_BUREAU_DETENTION);

      private final String displayName;
      private final Kind skillKind;

      CageType(String displayName, Kind skillKind) {
         this.displayName = displayName;
         this.skillKind = skillKind;
      }
   }

   /**
    * A tracked cage: where it stands, who owns it, when it expires, and the block states it
    * replaced.
    */
   private static final class Cage {
      private final MinecraftServer server;
      private final ResourceKey<Level> dimension;
      private final UUID owner;
      private final BlockPos center;
      private final int radius;
      private final long expireTick;
      private final CageType type;
      /**
       * Insertion order keeps restoration and entrance sealing in build order. Only positions
       * actually replaced are recorded.
       */
      private final LinkedHashMap<BlockPos, BlockState> originalStates = new LinkedHashMap<>();

      private Cage(MinecraftServer server, ResourceKey<Level> dimension, UUID owner, BlockPos center, int radius, long expireTick, CageType type) {
         this.server = server;
         this.dimension = dimension;
         this.owner = owner;
         this.center = center;
         this.radius = radius;
         this.expireTick = expireTick;
         this.type = type;
      }

      /**
       * Null when the server is gone or the dimension is not loaded. Callers treat that as a cage
       * that cannot be restored.
       */
      private ServerLevel level() {
         return server == null ? null : server.getLevel(dimension);
      }
   }
}
