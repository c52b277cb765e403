// Stand-in for Minecraft (net.minecraft.world.entity), written for this project.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

/**
 * An entity with health, attributes, mob effects and equipment. Damage goes through LivingIncomingDamageEvent, healing
 * through LivingHealEvent and death through LivingDeathEvent (cancelling it keeps the entity alive).
 */
public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float lastHurt;
    private LivingEntity lastHurtByMob;
    private boolean dead;
    public int invulnerableTime;
    public float xxa;
    public float yya;
    public float zza;
    public int hurtTime;
    public int deathTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        if (supplier == null) throw new IllegalStateException("Entity " + EntityType.getKey(type) + " has no attributes");
        supplier.baseValues().forEach((attribute, value) -> getAttribute(attribute).setBaseValue(value));
        health = getMaxHealth();
    }

    /** Every attribute in the registry exists on every living entity, at its default until changed. */
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        // An attribute the type's supplier lacks is made here at its default, where Minecraft's
        // getAttribute returns null for it.
        return attributes.computeIfAbsent(BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attribute.value()), AttributeInstance::new);
    }

    public double getAttributeValue(Holder<Attribute> attribute) { return getAttribute(attribute).getValue(); }
    public double getAttributeBaseValue(Holder<Attribute> attribute) { return getAttribute(attribute).getBaseValue(); }
    public Collection<AttributeInstance> attributeInstances() { return attributes.values(); }

    public float getHealth() { return health; }
    public void setHealth(float value) { health = Math.max(0.0F, Math.min(getMaxHealth(), value)); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public boolean isDeadOrDying() { return health <= 0.0F; }
    public boolean isDead() { return dead; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0.0F; }
    public float getScale() { return (float) getAttributeValue(Attributes.SCALE); }
    public int getArmorValue() { return (int) getAttributeValue(Attributes.ARMOR); }
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public void setLastHurtByMob(LivingEntity mob) { lastHurtByMob = mob; }
    public LivingEntity getKillCredit() { return lastHurtByMob; }

    public Collection<MobEffectInstance> getActiveEffects() { return effects.values(); }
    public Map<MobEffect, MobEffectInstance> getActiveEffectsMap() { return effects; }
    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect.value()); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect.value()); }

    public boolean addEffect(MobEffectInstance instance) { return addEffect(instance, null); }

    /** Adds the effect unless a stronger one of its kind is on, or a listener refuses it (or replaces it). */
    public boolean addEffect(MobEffectInstance instance, Entity source) {
        MobEffectEvent.Applicable event = NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(this, instance, source));
        if (event.isCanceled() || event.getEffectInstance() == null) return false;
        instance = event.getEffectInstance();
        MobEffectInstance current = effects.get(instance.getEffect().value());
        // A weaker effect is refused and an equal or stronger one replaces the current instance,
        // even if shorter; Minecraft updates the current one instead, keeping the higher amplifier
        // and, at equal amplifier, the longer duration.
        if (current != null && current.getAmplifier() > instance.getAmplifier()) return false;
        effects.put(instance.getEffect().value(), instance);
        return true;
    }

    public void forceAddEffect(MobEffectInstance instance, Entity source) { effects.put(instance.getEffect().value(), instance); }
    public boolean removeEffect(Holder<MobEffect> effect) { return effects.remove(effect.value()) != null; }

    public boolean removeAllEffects() {
        boolean any = !effects.isEmpty();
        // Clears without posting MobEffectEvent.Remove, which NeoForge posts for each effect
        // removed this way.
        effects.clear();
        return any;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.EMPTY : stack); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }
    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }
    public Iterable<ItemStack> getArmorSlots() {
        return new ArrayList<>(java.util.List.of(getItemBySlot(EquipmentSlot.FEET), getItemBySlot(EquipmentSlot.LEGS), getItemBySlot(EquipmentSlot.CHEST), getItemBySlot(EquipmentSlot.HEAD)));
    }

    /**
     * Fixed answers here; in Minecraft these follow item use, shield blocking and sleep, and swing
     * plays the arm animation.
     */
    public boolean isUsingItem() { return false; }
    public void stopUsingItem() {}
    public boolean isBlocking() { return false; }
    public boolean isSleeping() { return false; }
    public void swing(InteractionHand hand) {}

    /** Pushed away from the point (x, z) seen from this entity, with the given strength less the knockback resistance. */
    public void knockback(double strength, double x, double z) {
        strength *= 1.0D - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0) return;
        double length = Math.sqrt(x * x + z * z);
        if (length < 1.0E-5D) return;
        // Adds the push to the current motion; Minecraft halves the current horizontal motion
        // first and, on the ground, sets the vertical speed to at most 0.4 instead of adding 0.4.
        setDeltaMovement(getDeltaMovement().add(-x / length * strength, onGround() ? 0.4D : 0.0D, -z / length * strength));
        hurtMarked = true;
    }

    /** A ray from eye to eye that no block with collision stops. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        return level().clip(new ClipContext(getEyePosition(), other.getEyePosition(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    public boolean isInvulnerableTo(DamageSource source) {
        return isInvulnerable() && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || isRemoved() || isDeadOrDying()) return false;
        LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount));
        if (event.isCanceled()) return false;
        amount = event.getAmount();
        if (invulnerableTime > 10 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            if (amount <= lastHurt) return false;
            float extra = amount - lastHurt;
            lastHurt = amount;
            amount = extra;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
        }
        if (amount <= 0.0F) return false;
        if (source.getEntity() instanceof LivingEntity attacker) lastHurtByMob = attacker;
        hurtTime = 10;
        // The full amount comes off health; Minecraft first lowers it for armor, the Resistance
        // effect, enchantments and absorption.
        setHealth(health - amount);
        if (isDeadOrDying()) die(source);
        return true;
    }

    @Override
    public void kill() {
        hurt(damageSources().genericKill(), Float.MAX_VALUE);
    }

    /** Death: listeners may cancel it (and must then restore health); otherwise the entity is dead. */
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
        onDeath(source);
    }

    /** What happens once death is final: mobs leave the level. */
    protected void onDeath(DamageSource source) {
        // Removed at once; in Minecraft a dead mob drops its loot and stays through a 20-tick
        // death animation before removal.
        discard();
    }

    public void heal(float amount) {
        LivingHealEvent event = NeoForge.EVENT_BUS.post(new LivingHealEvent(this, amount));
        if (event.isCanceled() || event.getAmount() <= 0) return;
        if (health > 0) setHealth(health + event.getAmount());
    }

    @Override
    public void tick() {
        super.tick();
        if (invulnerableTime > 0) invulnerableTime--;
        if (hurtTime > 0) hurtTime--;
        for (MobEffectInstance instance : new ArrayList<>(effects.values())) {
            MobEffect effect = instance.getEffect().value();
            boolean keep = !effect.shouldApplyEffectTickThisTick(instance.getDuration(), instance.getAmplifier())
                    || effect.applyEffectTick(this, instance.getAmplifier());
            if (!keep || !instance.tick()) effects.remove(effect);
        }
        if (isDeadOrDying() && !dead && !isRemoved() && ++deathTime >= 20) die(damageSources().generic());
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) health = tag.getFloat("Health");
    }
}
