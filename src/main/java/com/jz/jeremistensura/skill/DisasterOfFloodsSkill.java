/*
 * Adds four press modes, damage reduction and a per-tick routine to a beast-taming ultimate skill.
 * Once per second, the routine marks weak nearby beasts as owned and moves badly hurt owned beasts
 * into a list kept on the player. Each stored beast is an NBT entry holding its entity type key,
 * its saved entity data, a group number and a general flag, kept under the player's persistent
 * data. The rescue pass appends entries to the end of the list, and the Flood mode pops them from
 * the end to release them. Ownership is the player's UUID written into the beast's persistent
 * data, set both when a beast submits and when it is released.
 */
package com.jz.jeremistensura.skill;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class DisasterOfFloodsSkill extends BeastTamerSkill {
    public static final int MODE_POLYMERISATION = 1;
    public static final int MODE_FLOOD_MANAGEMENT = 2;
    public static final int MODE_FLOOD = 3;
    /**
     * openFlood stores in this key the game tick 6000 ticks after a beast is summoned.
     */
    private static final String FLOOD_UNTIL = "JeremisFloodUntil";

    public DisasterOfFloodsSkill() { super(Skill.SkillType.ULTIMATE, 3.0, 1024); }

    public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/skill/ultimate/disaster_of_floods.png"); }

    public double getDefaultAcquiringMagiculeCost() { return 2000000.0; }

    public int getMaxMastery() { return 2000; }

    public String getModeId(ManasSkillInstance instance, int mode) {
        // Mode 0 is taming, and any value not matched here falls back to the parent's id.
        return switch (mode) {
            case 0 -> "disaster_of_floods.taming";
            case MODE_POLYMERISATION -> "disaster_of_floods.beast_polymerisation";
            case MODE_FLOOD_MANAGEMENT -> "disaster_of_floods.flood_management";
            case MODE_FLOOD -> "disaster_of_floods.flood";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // The damage source is classified by a substring match on its lowercased message id, so an
        // id such as "indirectMagic" counts as magical.
        String kind = source.getMsgId().toLowerCase(Locale.ROOT);
        boolean magical = kind.contains("magic") || kind.contains("indirect") || kind.contains("fireball");
        // Magical damage keeps 75% and all other damage keeps 50%: a 20-point magic hit becomes
        // 15, a 20-point melee hit becomes 10.
        amount.set(amount.get() * (magical ? 0.75F : 0.50F));
        return true;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Presses have an effect only on the server and only for players.
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return;
        // Mode values outside 0 to 3 match no branch and do nothing.
        if (mode == 0) tame(instance, player);
        else if (mode == MODE_POLYMERISATION) fuse(instance, player);
        else if (mode == MODE_FLOOD_MANAGEMENT) storage(instance, player);
        else if (mode == MODE_FLOOD) openFlood(instance, player);
    }

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player) || entity.level().isClientSide()) return;
        // These two calls run every tick, ahead of the once-per-second gate below.
        neutralizeNearby(player);
        tickOwnedBeasts(player);
        // A tick count divisible by 20 lets the scan and the rescue run once every 20 ticks.
        if (player.tickCount % 20 != 0) return;
        // Beasts far weaker than the player submit automatically.
        for (LivingEntity beast : player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(24.0), BeastTamerSkill::isBeast)) {
            // Beasts that already have an owner are skipped, so this loop never replaces an
            // existing owner.
            if (beast.getPersistentData().hasUUID("JeremisBeastOwner")) continue;
            // The threshold is 1% of the player's maximum EP, so a player with 1,000,000 tames
            // beasts below 10,000. Bosses are excluded.
            if (EnergyHelper.getMaxEP(beast) < EnergyHelper.getMaxEP(player) * 0.01 && !isBoss(beast)) {
                beast.getPersistentData().putUUID("JeremisBeastOwner", player.getUUID());
                beast.getPersistentData().putBoolean("JeremisTamedBeast", true);
                // Clearing the target ends the mob's current attack, and requiring persistence
                // keeps it from despawning.
                if (beast instanceof Mob mob) { mob.setTarget(null); mob.setPersistenceRequired(); }
            }
        }
        rescueCriticalBeasts(player);
    }

    private void rescueCriticalBeasts(ServerPlayer player) {
        ListTag stored = player.getPersistentData().getList("JeremisBeastStorage", Tag.TAG_COMPOUND);
        // Owned beasts at or below 5% health are pulled into storage with some health restored.
        for (LivingEntity beast : player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(64.0), e -> ownedBy(e, player))) {
            // A beast with 40 max health qualifies at 2 health or less. Once the storage limit is
            // reached, the remaining beasts are skipped, not stored.
            if (beast.getHealth() > beast.getMaxHealth() * 0.05F || stored.size() >= storageLimit) continue;
            CompoundTag entry = new CompoundTag();
            entry.putString("Type", EntityType.getKey(beast.getType()).toString());
            CompoundTag entityTag = new CompoundTag();
            // The saved data has no entity id, so the type is recorded separately under "Type" for
            // recreation.
            beast.saveWithoutId(entityTag);
            // The stored health overrides the saved value so the beast returns at 10% of its max
            // health, but at least 1: 40 max gives 4, 5 max gives 1.
            entityTag.putFloat("Health", Math.max(1.0F, beast.getMaxHealth() * 0.10F));
            entry.put("Entity", entityTag);
            entry.putInt("Group", beast.getPersistentData().getInt("JeremisFloodGroup"));
            entry.putBoolean("General", beast.getPersistentData().getBoolean("JeremisFloodGeneral"));
            stored.add(entry);
            // Once the beast is discarded, the stored entry is the only copy of it.
            beast.discard();
        }
        // The list is written back because getList returns a new, unattached empty list when the
        // key is absent.
        player.getPersistentData().put("JeremisBeastStorage", stored);
    }

    private void openFlood(ManasSkillInstance instance, ServerPlayer player) {
        if (instance.onCoolDown(MODE_FLOOD)) return;
        ListTag stored = player.getPersistentData().getList("JeremisBeastStorage", Tag.TAG_COMPOUND);
        if (stored.isEmpty()) { NewSkillSupport.send(player, "The Flood contains no stored beasts.", ChatFormatting.RED); return; }
        if (!(player.level() instanceof ServerLevel level)) return;
        // The size is captured before the loop because each pass shrinks the list, so the loop
        // drains every entry.
        int summon = stored.size();
        for (int i = 0; i < summon; i++) {
            // Entries are taken from the end, so the most recently rescued beast is released
            // first.
            CompoundTag entry = stored.getCompound(stored.size() - 1);
            stored.remove(stored.size() - 1);
            ResourceLocation id = ResourceLocation.tryParse(entry.getString("Type"));
            // Entries with an unparseable or unknown type, or a non-living type, are still removed
            // and are lost. They are still counted in the message.
            if (id == null) continue;
            EntityType.byString(id.toString()).ifPresent(type -> {
                Entity created = type.create(level);
                if (!(created instanceof LivingEntity living)) return;
                // Loading restores the saved state, including the reduced health written at
                // rescue.
                living.load(entry.getCompound("Entity"));
                // Each group takes one of three positions around the player.
                int group = Math.floorMod(entry.getInt("Group"), 3);
                // The groups sit 120 degrees apart on a circle of radius 6. Group 1 lands at an
                // offset of about (-3, 5.2), at the player's own height.
                double angle = group * Math.PI * 2.0 / 3.0;
                living.moveTo(player.getX() + Math.cos(angle) * 6.0, player.getY(), player.getZ() + Math.sin(angle) * 6.0, player.getYRot(), 0.0F);
                living.getPersistentData().putUUID("JeremisBeastOwner", player.getUUID());
                // 6000 ticks is 5 minutes at 20 ticks per second, matching the chat message.
                living.getPersistentData().putLong(FLOOD_UNTIL, level.getGameTime() + 6000L);
                level.addFreshEntity(living);
            });
        }
        player.getPersistentData().put("JeremisBeastStorage", stored);
        instance.setCoolDown(600, MODE_FLOOD);
        // Mastery is gained once per release, however many beasts come out.
        instance.addMasteryPoint(player);
        NewSkillSupport.send(player, "Flood Gates: " + summon + " beasts summoned for 5 minutes.", ChatFormatting.DARK_AQUA);
    }
}
