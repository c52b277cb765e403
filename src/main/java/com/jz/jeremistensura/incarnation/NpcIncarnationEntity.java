/*
 * A pathfinding mob that carries a preset id and an optional binding to one world scenario, and
 * keeps both across saves. The binding is made only through bindToScenario, which sets grade,
 * scope and id together; a non-null scenario id is what marks the mob as bound. Saving writes the
 * grade and scope only beside a bound id, and loading restores the binding only when that id is
 * present, so the three values are always saved or restored as a set.
 */
package com.jz.jeremistensura.incarnation;

import com.jz.jeremistensura.scenario.WorldScenarioManager;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/** A humanoid NPC Incarnation. */
public class NpcIncarnationEntity extends PathfinderMob {
    /**
     * The empty string stands for "no preset"; the setter turns null into it, so this field is
     * never null.
     */
    private String customPresetId = "";
    /**
     * Null while unbound; callers read it through scenarioId() as an Optional.
     */
    private UUID scenarioId;
    private WorldScenarioManager.Grade scenarioGrade;
    private NpcIncarnationData.ScenarioScope scenarioScope;

    public NpcIncarnationEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    /** A mob's attributes and attack damage, as an Incarnation fights (Kyrgios his student). */
    public static AttributeSupplier.Builder createAttributes() {
        // The standard mob attributes plus attack damage at its default base value.
        return Mob.createMobAttributes().add(Attributes.ATTACK_DAMAGE);
    }

    public String customPresetId() {
        return customPresetId;
    }

    public void customPresetId(String id) {
        customPresetId = id == null ? "" : id;
    }

    public Optional<UUID> scenarioId() {
        return Optional.ofNullable(scenarioId);
    }

    /**
     * Grade and scope must be non-null whenever the id is non-null, because saving calls name() on
     * both.
     */
    public void bindToScenario(WorldScenarioManager.Grade grade, NpcIncarnationData.ScenarioScope scope, UUID scenarioId) {
        this.scenarioGrade = grade;
        this.scenarioScope = scope;
        this.scenarioId = scenarioId;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("CustomPresetId", customPresetId);
        // An unbound mob saves only its preset id.
        if (scenarioId == null) return;
        tag.putUUID("ScenarioId", scenarioId);
        tag.putString("ScenarioGrade", scenarioGrade.name());
        tag.putString("ScenarioScope", scenarioScope.name());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        customPresetId(tag.getString("CustomPresetId"));
        // valueOf throws IllegalArgumentException when the saved grade or scope string is not a
        // constant of its enum.
        if (tag.hasUUID("ScenarioId")) bindToScenario(WorldScenarioManager.Grade.valueOf(tag.getString("ScenarioGrade")),
                NpcIncarnationData.ScenarioScope.valueOf(tag.getString("ScenarioScope")), tag.getUUID("ScenarioId"));
    }
}
