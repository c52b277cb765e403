// Stand-in for Tensura: Reincarnated (io.github.manasmods.tensura), written for this project.
package io.github.manasmods.tensura.ability.skill.intrinsic;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.ep.IExistence;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.resources.ResourceLocation;

/** Possession: leave the player's own body behind and move into another. */
public class PossessionSkill extends Skill {
    private static final ResourceLocation CAP = ResourceLocation.fromNamespaceAndPath("tensura", "possession_cap");

    public PossessionSkill() {
        super(SkillType.INTRINSIC);
    }

    /** The attributes a possessed body lends its possessor. */
    public static List<Holder<Attribute>> getStatList() {
        return List.of(Attributes.MAX_HEALTH, Attributes.ATTACK_DAMAGE, Attributes.ATTACK_SPEED, Attributes.MOVEMENT_SPEED);
    }

    /** Leaves a body where the player stands; its id goes into the instance tag as OriginalBody. */
    public static void summonBody(ManasSkillInstance instance, ServerPlayer player, double magicule, int duration) {
        ArmorStand body = new ArmorStand(player.level());
        body.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        body.setCustomName(player.getName());
        player.level().addFreshEntity(body);
        instance.getOrCreateTag().putUUID("OriginalBody", body.getUUID());
        instance.markDirty();
    }

    /** The player takes the target's place, its attack and health held to the caps; the target's shell is taken away. */
    public static void possess(ManasSkillInstance instance, ServerPlayer player, IExistence existence, LivingEntity target, double attackCap, double healthCap) {
        player.getAttribute(Attributes.ATTACK_DAMAGE).addOrReplacePermanentModifier(new AttributeModifier(CAP,
                Math.min(attackCap, target.getAttributeValue(Attributes.ATTACK_DAMAGE)) - player.getAttributeBaseValue(Attributes.ATTACK_DAMAGE), AttributeModifier.Operation.ADD_VALUE));
        player.getAttribute(Attributes.MAX_HEALTH).addOrReplacePermanentModifier(new AttributeModifier(CAP,
                Math.min(healthCap, target.getMaxHealth()) - player.getAttributeBaseValue(Attributes.MAX_HEALTH), AttributeModifier.Operation.ADD_VALUE));
        player.setHealth(player.getMaxHealth());
        instance.getOrCreateTag().putUUID("PossessedBody", target.getUUID());
        instance.markDirty();
        target.discard();
    }
}
