// Stand-in for NeoForge (net.neoforged), written for this project.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class MobEffectEvent extends LivingEvent {
    protected MobEffectEvent(LivingEntity entity) {
        super(entity);
    }

    /** Fired before an effect is added; cancelling it, or setting no effect, refuses the effect. */
    public static class Applicable extends MobEffectEvent implements ICancellableEvent {
        private MobEffectInstance effect;
        private final Entity source;

        public Applicable(LivingEntity entity, MobEffectInstance effect, Entity source) {
            super(entity);
            this.effect = effect;
            this.source = source;
        }

        public MobEffectInstance getEffectInstance() { return effect; }
        public void setEffectInstance(MobEffectInstance value) { effect = value; }
        public Entity getEffectSource() { return source; }
    }
}
