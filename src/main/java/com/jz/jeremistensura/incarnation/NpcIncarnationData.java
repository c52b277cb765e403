package com.jz.jeremistensura.incarnation;

import com.jz.jeremistensura.scenario.WorldScenarioManager;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Generation rules and scenario eligibility of NPC Incarnations. */
public final class NpcIncarnationData {
    public enum ScenarioScope { GLOBAL, REGIONAL }

    private static final List<String> NAMES = List.of("AshenWarden", "N1GHTV3IL", "Kyrgios Rodgraim");
    private static final double MINIMUM_EP = 1_000_000.0D;
    private static final double MINIMUM_HEALTH = 500.0D;
    private static final double MINIMUM_SPIRITUAL_HEALTH = 2_500.0D;

    private NpcIncarnationData() {}

    /** Every generated Incarnation has at least 1,000,000 EP, so it may take part in a scenario of any grade. */
    public static boolean canJoinScenario(WorldScenarioManager.Grade grade) {
        return grade != null;
    }

    /** Rolls a name and stronger stats above the Incarnation minimums. */
    public static void generate(NpcIncarnationEntity npc, RandomSource random) {
        npc.setCustomName(Component.literal(NAMES.get(random.nextInt(NAMES.size()))));
        double roll = 1.0D + random.nextDouble();
        setStats(npc, MINIMUM_EP * roll, MINIMUM_HEALTH * roll, MINIMUM_SPIRITUAL_HEALTH * roll);
    }

    /** Sets maximum and current health, EP and spiritual health. */
    public static void setStats(LivingEntity entity, double ep, double health, double spiritualHealth) {
        entity.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
        entity.setHealth(entity.getMaxHealth());
        entity.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH).setBaseValue(spiritualHealth);
        EnergyHelper.setBaseMaxEP(entity, ep);
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setEP(ep);
        existence.setSpiritualHealth(spiritualHealth);
        existence.markDirty();
    }
}
