// Stand-in for Tensura: Reincarnated (io.github.manasmods.tensura), written for this project.
package io.github.manasmods.tensura.race.template;

import com.mojang.datafixers.util.Pair;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** A race with configured base stats: setting it applies the base health, spiritual health and energy maxima. */
public abstract class DefaultRace extends TensuraRace {
    protected DefaultRace(Difficulty difficulty) {
        super(difficulty);
    }

    public abstract RaceConfig.Default getDefaultConfig();
    public abstract Pair<Double, Double> getBaseAuraRange();
    public abstract Pair<Double, Double> getBaseMagiculeRange();

    @Override
    public void onRaceSet(ManasRaceInstance instance, LivingEntity entity) {
        RaceConfig.Default config = getDefaultConfig();
        entity.getAttribute(Attributes.MAX_HEALTH).addOrReplacePermanentModifier(new AttributeModifier(DEFAULT_RACE_ID,
                config.getMaxHealth() - Attributes.MAX_HEALTH.value().getDefaultValue(), AttributeModifier.Operation.ADD_VALUE));
        entity.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH).addOrReplacePermanentModifier(new AttributeModifier(DEFAULT_RACE_ID,
                config.getMaxSpiritualHealth() - TensuraAttributes.MAX_SPIRITUAL_HEALTH.value().getDefaultValue(), AttributeModifier.Operation.ADD_VALUE));
        EnergyHelper.setMaxMagicule(entity, getBaseMagiculeRange().getFirst());
        EnergyHelper.setMaxAura(entity, getBaseAuraRange().getFirst());
    }
}
