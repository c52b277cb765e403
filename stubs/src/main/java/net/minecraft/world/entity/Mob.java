// Stand-in for Minecraft (net.minecraft.world.entity), written for this project.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

/** A mob: it attacks its target when within reach, once a second, unless its AI is off. */
public abstract class Mob extends LivingEntity {
    private final PathNavigation navigation = new PathNavigation();
    private LivingEntity target;
    private boolean noAi;
    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /** A mob's attributes; here every attribute already exists at its default. */
    public static AttributeSupplier.Builder createMobAttributes() { return AttributeSupplier.builder(); }

    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity value) { target = value; }
    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean value) { noAi = value; }
    public PathNavigation getNavigation() { return navigation; }
    public void setPersistenceRequired() { persistenceRequired = true; }
    public boolean isPersistenceRequired() { return persistenceRequired; }

    public boolean doHurtTarget(Entity other) {
        return other.hurt(damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    @Override
    public void tick() {
        super.tick();
        if (noAi || !isAlive()) return;
        if (target != null && (!target.isAlive() || target.level() != level())) target = null;
        if (target != null && tickCount % 20 == 0 && distanceToSqr(target) <= 9.0D) doHurtTarget(target);
    }
}
