// Stand-in for Tensura: Reincarnated (io.github.manasmods.tensura), written for this project.
package io.github.manasmods.tensura.registry.entity;

import io.github.manasmods.tensura.entity.human.golem.BoneGolemEntity;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class HumanEntityTypes {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, "tensura");
    public static final DeferredHolder<EntityType<?>, EntityType<BoneGolemEntity>> BONE_GOLEM = ENTITY_TYPES.register("bone_golem",
            () -> EntityType.Builder.of(BoneGolemEntity::new, MobCategory.CREATURE).sized(0.6F, 1.8F).build("bone_golem"));

    private HumanEntityTypes() {
    }
}
