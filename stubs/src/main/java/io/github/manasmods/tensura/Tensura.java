// Stand-in for Tensura: Reincarnated (io.github.manasmods.tensura), written for this project.
package io.github.manasmods.tensura;

import com.mojang.datafixers.util.Pair;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.command.TensuraRaceCommand;
import io.github.manasmods.tensura.config.race.RaceConfig;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.registry.entity.HumanEntityTypes;
import io.github.manasmods.tensura.registry.skill.IntrinsicSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Tensura as a loaded mod: the skills, entity types and races that the mod uses of it. */
public final class Tensura {
    private static final DeferredRegister<ManasRace> RACES = DeferredRegister.create(RaceAPI.getRaceRegistryKey(), "tensura");

    static {
        RACES.register("human", () -> new DefaultRace(ManasRace.Difficulty.EASY) {
            private final RaceConfig.Default config = new RaceConfig.Default();
            @Override public RaceConfig.Default getDefaultConfig() { return config; }
            @Override public Pair<Double, Double> getBaseAuraRange() { return Pair.of(1000D, 2000D); }
            @Override public Pair<Double, Double> getBaseMagiculeRange() { return Pair.of(1000D, 2000D); }
        });
    }

    private Tensura() {
    }

    public static void init(IEventBus modBus) {
        IntrinsicSkills.SKILLS.register(modBus);
        UniqueSkills.SKILLS.register(modBus);
        HumanEntityTypes.ENTITY_TYPES.register(modBus);
        modBus.addListener(EntityAttributeCreationEvent.class, event -> event.put(HumanEntityTypes.BONE_GOLEM.get(), Mob.createMobAttributes().build()));
        RACES.register(modBus);
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, Tensura::registerCommands);
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, TensuraRaceCommand::register);
    }

    /** {@code /tensura edit <player> ability grant <skill>}: an operator grants a skill. */
    private static void registerCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("tensura").requires(source -> source.hasPermission(2))
                .then(Commands.literal("edit").then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.literal("ability").then(Commands.literal("grant")
                                .then(Commands.argument("skill", ResourceLocationArgument.id()).executes(ctx -> {
                                    ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                    ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocationArgument.getId(ctx, "skill"));
                                    if (skill == null || !SkillAPI.getSkillsFrom(target).learnSkill(skill)) {
                                        ctx.getSource().sendFailure(Component.literal("Could not grant the ability."));
                                        return 0;
                                    }
                                    ctx.getSource().sendSuccess(() -> Component.literal("Granted " + skill.getRegistryName() + " to "
                                            + target.getGameProfile().getName() + "."), true);
                                    return 1;
                                })))))));
    }
}
