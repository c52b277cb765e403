// Stand-in for ManasCore (io.github.manasmods.manascore), written for this project.
package io.github.manasmods.manascore;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * ManasCore as a loaded mod: it runs learned skills' callbacks from the game's events (damage dealt and taken, effects,
 * death, every tick, respawn) and handles the skill keys: press, hold, release and toggle.
 */
public final class ManasCore {
    private static final Set<UUID> REFUSED_HOLDS = new HashSet<>();

    private ManasCore() {
    }

    public static void init() {
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, false, LivingIncomingDamageEvent.class, ManasCore::onDamage);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, false, LivingDeathEvent.class, ManasCore::onDeath);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, false, MobEffectEvent.Applicable.class, ManasCore::onEffect);
        NeoForge.EVENT_BUS.addListener(EntityTickEvent.Post.class, event -> {
            if (event.getEntity() instanceof LivingEntity living) tick(living);
        });
        NeoForge.EVENT_BUS.addListener(PlayerTickEvent.Post.class, event -> tick(event.getEntity()));
        NeoForge.EVENT_BUS.addListener(PlayerEvent.Clone.class, event -> {
            SkillAPI.getSkillsFrom(event.getEntity()).setOwner(event.getEntity());
            RaceAPI.getRaceFrom(event.getEntity()).setOwner(event.getEntity());
        });
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerRespawnEvent.class, event -> {
            if (!(event.getEntity() instanceof ServerPlayer player)) return;
            for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) instance.getSkill().onRespawn(instance, player, false);
        });
    }

    private static void onDamage(LivingIncomingDamageEvent event) {
        Changeable<Float> amount = Changeable.of(event.getAmount());
        if (event.getSource().getEntity() instanceof LivingEntity attacker && attacker != event.getEntity()) {
            for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(attacker).getLearnedSkills()) {
                if (!instance.getSkill().onDamageEntity(instance, attacker, event.getEntity(), event.getSource(), amount)) {
                    event.setCanceled(true);
                    return;
                }
            }
        }
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(event.getEntity()).getLearnedSkills()) {
            if (!instance.getSkill().onTakenDamage(instance, event.getEntity(), event.getSource(), amount)) {
                event.setCanceled(true);
                return;
            }
        }
        event.setAmount(amount.get() == null ? 0.0F : amount.get());
    }

    private static void onDeath(LivingDeathEvent event) {
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(event.getEntity()).getLearnedSkills()) {
            if (!instance.getSkill().onDeath(instance, event.getEntity(), event.getSource())) {
                event.setCanceled(true);
                return;
            }
        }
    }

    private static void onEffect(MobEffectEvent.Applicable event) {
        Changeable<net.minecraft.world.effect.MobEffectInstance> effect = Changeable.of(event.getEffectInstance());
        Entity source = event.getEffectSource();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(event.getEntity()).getLearnedSkills()) {
            if (!instance.getSkill().onEffectAdded(instance, event.getEntity(), source, effect)) {
                event.setCanceled(true);
                return;
            }
        }
        event.setEffectInstance(effect.get());
    }

    /** Every tick: temporary skills count down and leave, cooldowns drop a second every 20 ticks, skills tick. */
    private static void tick(LivingEntity entity) {
        if (!entity.isAlive()) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        for (ManasSkillInstance instance : storage.getLearnedSkills()) {
            if (instance.getRemoveTime() > 0) {
                instance.setRemoveTime(instance.getRemoveTime() - 1);
                if (instance.getRemoveTime() == 0) {
                    storage.forgetSkill(instance);
                    continue;
                }
            }
            if (entity.tickCount % 20 == 0) instance.decreaseCoolDowns();
            if (instance.getSkill().canTick(instance, entity) && SkillEvents.tick(instance, entity)) instance.getSkill().onTick(instance, entity);
        }
        RaceAPI.getRaceFrom(entity).tick();
    }

    private static Optional<ManasSkillInstance> learned(LivingEntity entity, ResourceLocation id) {
        Optional<ManasSkillInstance> instance = SkillAPI.getSkillsFrom(entity).getSkill(id);
        if (instance.isEmpty() && entity instanceof Player player) player.displayClientMessage(Component.literal("You have not learned " + id).withStyle(ChatFormatting.RED), true);
        return instance;
    }

    /**
     * The skill key was pressed in a mode: refused while the mode cools down or when magicules can't pay its cost
     * (which is taken first); an ACTIVATE_SKILL listener may stop it.
     */
    public static boolean press(LivingEntity entity, ResourceLocation id, int mode) {
        Optional<ManasSkillInstance> found = learned(entity, id);
        if (found.isEmpty()) return false;
        Changeable<ManasSkillInstance> selected = Changeable.of(found.get());
        if (!activate(entity, selected, mode)) return false;
        selected.get().getSkill().onPressed(selected.get(), entity, 0, mode);
        return true;
    }

    private static boolean activate(LivingEntity entity, Changeable<ManasSkillInstance> selected, int mode) {
        ManasSkillInstance instance = selected.get();
        if (instance.onCoolDown(mode)) {
            message(entity, instance.getDisplayName().getString() + " is on cooldown (" + instance.getCoolDown(mode) + "s).");
            return false;
        }
        return payCost(entity, instance, mode) && SkillEvents.activate(selected, entity, 0, mode);
    }

    /** One tick of holding the key (the first tick activates the mode as a press does); false when the skill stops the hold. */
    public static boolean hold(LivingEntity entity, ResourceLocation id, int mode, int heldTicks) {
        Optional<ManasSkillInstance> found = SkillAPI.getSkillsFrom(entity).getSkill(id);
        if (found.isEmpty() || heldTicks > found.get().getSkill().getMaxHeldTime(found.get(), entity)) return false;
        if (heldTicks == 1) {
            REFUSED_HOLDS.remove(entity.getUUID());
            if (!activate(entity, Changeable.of(found.get()), mode)) {
                REFUSED_HOLDS.add(entity.getUUID());
                return false;
            }
        }
        return found.get().getSkill().onHeld(found.get(), entity, heldTicks, mode);
    }

    /** Releasing the key; a hold whose activation was refused releases nothing. */
    public static void release(LivingEntity entity, ResourceLocation id, int mode, int heldTicks) {
        if (REFUSED_HOLDS.remove(entity.getUUID())) return;
        learned(entity, id).ifPresent(instance -> instance.getSkill().onRelease(instance, entity, heldTicks, mode, 0));
    }

    /** Turns a toggleable skill on or off; a TOGGLE_SKILL listener may stop it. */
    public static boolean toggle(LivingEntity entity, ResourceLocation id) {
        Optional<ManasSkillInstance> found = learned(entity, id);
        if (found.isEmpty()) return false;
        ManasSkillInstance instance = found.get();
        if (!instance.getSkill().canBeToggled(instance, entity)) {
            message(entity, instance.getDisplayName().getString() + " can't be toggled.");
            return false;
        }
        if (!SkillEvents.toggle(Changeable.of(instance), entity)) return false;
        instance.setToggled(!instance.isToggled());
        if (instance.isToggled()) instance.onToggleOn(entity);
        else instance.onToggleOff(entity);
        message(entity, instance.getDisplayName().getString() + (instance.isToggled() ? " on." : " off."));
        return true;
    }

    private static boolean payCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        if (!(instance.getSkill() instanceof Skill skill)) return true;
        double cost = skill.getMagiculeCost(entity, instance, mode);
        if (cost <= 0) return true;
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence.getMagicule() < cost) {
            message(entity, "Not enough magicules (" + Math.round(cost) + " needed).");
            return false;
        }
        existence.setMagicule(existence.getMagicule() - cost);
        return true;
    }

    private static void message(LivingEntity entity, String text) {
        if (entity instanceof Player player) player.displayClientMessage(Component.literal(text), true);
    }

    /** The registered skill with this id. */
    public static ManasSkill skill(ResourceLocation id) {
        return SkillAPI.getSkillRegistry().get(id);
    }
}
