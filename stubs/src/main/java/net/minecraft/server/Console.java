// Stand-in for Minecraft's dedicated server console (net.minecraft.server), written for this project.
package net.minecraft.server;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.ChatEvent;
import io.github.manasmods.manascore.ManasCore;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.Tensura;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The stand-in dedicated server's console. It loads ManasCore, Tensura and the mod (constructing the mod's class with
 * the mod bus), fires registration and common setup, starts the server and its levels, registers commands, and then
 * runs one console line at a time (see {@link #run}).
 */
public final class Console {
    private final MinecraftServer server;
    private final PrintStream out;

    private Console(MinecraftServer server, PrintStream out) {
        this.server = server;
        this.out = out;
    }

    public MinecraftServer server() { return server; }

    /** Loads the mod and starts the server; a JVM holds one such server, as the registries are global. */
    public static Console start(String modClass, PrintStream out) {
        Bootstrap.bootStrap();
        IEventBus modBus = new EventBus();
        ManasCore.init();
        Tensura.init(modBus);
        try {
            Class.forName(modClass).getConstructor(IEventBus.class).newInstance(modBus);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct mod " + modClass, e.getCause() != null ? e.getCause() : e);
        }
        List<ResourceKey<? extends net.minecraft.core.Registry<?>>> order = new ArrayList<>(List.of(Registries.BLOCK, Registries.ITEM,
                Registries.ENTITY_TYPE, Registries.MOB_EFFECT, Registries.SOUND_EVENT, Registries.MENU, Registries.BLOCK_ENTITY_TYPE,
                Registries.ATTRIBUTE, SkillAPI.getSkillRegistryKey(), io.github.manasmods.manascore.race.api.RaceAPI.getRaceRegistryKey()));
        // Only these ten registries get a RegisterEvent, in this order, so a registry missing from
        // the list is never filled; NeoForge fires the event once for every registry.
        for (ResourceKey<? extends net.minecraft.core.Registry<?>> key : order) modBus.post(new RegisterEvent(key));
        modBus.post(new EntityAttributeCreationEvent(DefaultAttributes.modded()));
        FMLCommonSetupEvent setup = modBus.post(new FMLCommonSetupEvent());
        setup.queuedWork().forEach(Runnable::run);
        MinecraftServer server = new MinecraftServer(out);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        out.println("Server started with " + modClass);
        return new Console(server, out);
    }

    public void stop() {
        out.println("Stopping the server");
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        // Everything saved here goes into the temporary world folder that deleteWorld removes
        // next, so nothing outlasts the run, unlike a Minecraft server's world.
        for (ServerLevel level : server.getAllLevels()) level.getDataStorage().save();
        server.deleteWorld();
    }

    /** Runs one console line; false for "stop". Errors are printed, never thrown. */
    public boolean run(String line) {
        String text = line.strip();
        if (text.isEmpty() || text.startsWith("#")) return true;
        if (text.equals("stop")) return false;
        try {
            dispatch(text);
        } catch (RuntimeException e) {
            out.println("Error: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
        }
        return true;
    }

    private void dispatch(String text) {
        if (text.startsWith("/")) {
            CommandSourceStack console = new CommandSourceStack(server, null, server.overworld(), Vec3.ZERO, 4, "console");
            server.getCommands().performPrefixedCommand(console, text);
            return;
        }
        String[] w = text.split("\\s+");
        switch (w[0]) {
            case "join" -> server.getPlayerList().placeNewPlayer(w[1], w.length > 2 && w[2].equals("op") ? 4 : 0);
            case "leave" -> server.getPlayerList().remove(player(w[1]));
            case "respawn" -> respawn(player(w[1]));
            case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "give" -> give(player(w[1]), w[2], w.length > 3 ? Integer.parseInt(w[3]) : 1);
            case "summon" -> summon(w[1], w[2], player(w[4]));
            case "tp" -> teleport(player(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]), w.length > 5 ? w[5] : null);
            case "look" -> player(w[1]).lookAt(target(w[2]).getEyePosition());
            case "hurt" -> hurt(living(w[1]), Float.parseFloat(w[2]), w.length > 3 ? target(w[3]) : null);
            case "kill" -> target(w[1]).kill();
            case "energy" -> energy(player(w[1]), w[2], Double.parseDouble(w[3]));
            case "skill" -> skill(player(w[1]), w[2], id(w[3]), w.length > 4 ? Integer.parseInt(w[4]) : 0, w.length > 5 ? Integer.parseInt(w[5]) : 20);
            case "click" -> click(player(w[1]), Integer.parseInt(w[2]));
            default -> playerLine(player(w[0]), text.substring(w[0].length()).strip(), w);
        }
    }

    private void playerLine(ServerPlayer player, String rest, String[] w) {
        if (rest.startsWith("/")) {
            server.getCommands().performPrefixedCommand(CommandSourceStack.of(player), rest);
        } else if (w.length > 1 && w[1].equals("say")) {
            chat(player, rest.substring(3).strip());
        } else if (w.length > 1 && w[1].equals("use")) {
            use(player, w.length > 4 ? new BlockPos(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4])) : null);
        } else if (w.length > 4 && w[1].equals("break")) {
            breakBlock(player, new BlockPos(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4])));
        } else if (w.length > 2 && w[1].equals("sneak")) {
            player.setShiftKeyDown(w[2].equals("on"));
        } else if (w.length > 2 && w[1].equals("select")) {
            player.getInventory().selected = Integer.parseInt(w[2]);
        } else {
            throw new IllegalArgumentException("Unknown console line: " + String.join(" ", w));
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer();
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) throw new IllegalArgumentException("No player named " + name);
        return player;
    }

    /** A player by name, else a living entity by the name it was summoned with. */
    private Entity target(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player != null) return player;
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity.hasCustomName() && entity.getCustomName().getString().equalsIgnoreCase(name) && entity.isAlive()) return entity;
            }
        }
        throw new IllegalArgumentException("No player or entity named " + name);
    }

    private LivingEntity living(String name) {
        if (target(name) instanceof LivingEntity living) return living;
        throw new IllegalArgumentException(name + " is not a living entity");
    }

    private static ResourceLocation id(String text) {
        return ResourceLocation.parse(text.contains(":") ? text : "jeremis_tensura:" + text);
    }

    private void respawn(ServerPlayer player) {
        if (!player.isDead()) throw new IllegalArgumentException(player.getGameProfile().getName() + " is not dead");
        server.getPlayerList().respawn(player);
    }

    private void give(ServerPlayer player, String item, int count) {
        ResourceLocation id = ResourceLocation.parse(item);
        if (!BuiltInRegistries.ITEM.containsKey(id)) throw new IllegalArgumentException("Unknown item " + item);
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), count);
        String name = stack.getHoverName().getString();
        if (!player.getInventory().add(stack)) player.drop(stack, false);
        out.println("Gave " + count + " " + name + " to " + player.getGameProfile().getName());
    }

    private void summon(String type, String name, ServerPlayer near) {
        EntityType<?> entityType = EntityType.byString(type.contains(":") ? type : "minecraft:" + type)
                .orElseThrow(() -> new IllegalArgumentException("Unknown entity type " + type));
        Entity entity = entityType.create(near.level());
        Vec3 look = near.getLookAngle();
        Vec3 at = near.position().add(look.x * 2.0D, 0.0D, look.z * 2.0D);
        entity.moveTo(at.x, at.y, at.z, near.getYRot() + 180.0F, 0.0F);
        entity.setCustomName(Component.literal(name));
        if (!near.serverLevel().addFreshEntity(entity)) {
            out.println(name + " could not be summoned");
            return;
        }
        out.println("Summoned " + EntityType.getKey(entityType) + " " + name);
    }

    private void teleport(ServerPlayer player, double x, double y, double z, String dimension) {
        ServerLevel level = dimension == null ? player.serverLevel()
                : server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(dimension)));
        if (level == null) throw new IllegalArgumentException("Unknown dimension " + dimension);
        player.teleportTo(level, x, y, z, player.getYRot(), player.getXRot());
    }

    private void hurt(LivingEntity target, float amount, Entity attacker) {
        DamageSource source = attacker instanceof Player player ? target.damageSources().playerAttack(player)
                : attacker instanceof LivingEntity mob ? target.damageSources().mobAttack(mob) : target.damageSources().generic();
        // Clearing invulnerableTime makes back-to-back hurt lines each deal their full amount,
        // where Minecraft ignores or cuts a hit that lands inside the invulnerability window.
        target.invulnerableTime = 0;
        target.hurt(source, amount);
        report(target);
    }

    private void report(LivingEntity target) {
        out.println(target.getName().getString() + (target.isAlive()
                ? " has " + round(target.getHealth()) + "/" + round(target.getMaxHealth()) + " HP" : " is dead"));
    }

    private void energy(ServerPlayer player, String kind, double value) {
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        switch (kind.toLowerCase(Locale.ROOT)) {
            case "ep" -> {
                EnergyHelper.setBaseMaxEP(player, value);
                existence.setEP(value);
                existence.setMagicule(EnergyHelper.getMaxMagicule(player));
                existence.setAura(EnergyHelper.getMaxAura(player));
            }
            case "mp" -> {
                if (EnergyHelper.getMaxMagicule(player) < value) EnergyHelper.setMaxMagicule(player, value);
                existence.setMagicule(value);
            }
            case "aura" -> {
                if (EnergyHelper.getMaxAura(player) < value) EnergyHelper.setMaxAura(player, value);
                existence.setAura(value);
            }
            case "shp" -> {
                if (player.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH) < value) player.getAttribute(TensuraAttributes.MAX_SPIRITUAL_HEALTH).setBaseValue(value);
                existence.setSpiritualHealth(value);
            }
            default -> throw new IllegalArgumentException("Choose ep, mp, aura or shp");
        }
        out.println(player.getGameProfile().getName() + ": EP " + round(existence.getEP()) + ", MP " + round(existence.getMagicule())
                + "/" + round(EnergyHelper.getMaxMagicule(player)) + ", Aura " + round(existence.getAura()) + "/" + round(EnergyHelper.getMaxAura(player))
                + ", SHP " + round(existence.getSpiritualHealth()));
    }

    private void skill(ServerPlayer player, String action, ResourceLocation id, int mode, int ticks) {
        String name = player.getGameProfile().getName();
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        if (skill == null) throw new IllegalArgumentException("Unknown skill " + id);
        switch (action) {
            case "learn" -> out.println(SkillAPI.getSkillsFrom(player).learnSkill(skill) ? name + " learned " + id : name + " could not learn " + id);
            case "forget" -> out.println(SkillAPI.getSkillsFrom(player).forgetSkill(skill) ? name + " forgot " + id : name + " could not forget " + id);
            case "toggle" -> ManasCore.toggle(player, id);
            case "press" -> ManasCore.press(player, id, mode);
            case "hold" -> {
                int held = 0;
                while (held < ticks && ManasCore.hold(player, id, mode, ++held)) server.tickServer();
                ManasCore.release(player, id, mode, held);
            }
            case "release" -> ManasCore.release(player, id, mode, ticks);
            default -> throw new IllegalArgumentException("Choose learn, forget, toggle, press, hold or release");
        }
    }

    private void click(ServerPlayer player, int entry) {
        if (player.containerMenu == null) throw new IllegalArgumentException(player.getGameProfile().getName() + " has no menu open");
        if (!player.containerMenu.clickMenuButton(player, entry)) out.println("Nothing happened");
    }

    /** Chat: Architectury's listeners, then ServerChatEvent; what neither cancels is broadcast. */
    private void chat(ServerPlayer player, String message) {
        Component component = Component.literal(message);
        for (ChatEvent.Received listener : ChatEvent.RECEIVED.listeners()) {
            EventResult result = listener.received(player, component);
            if (result.interruptsFurtherEvaluation() && result.isFalse()) return;
        }
        ServerChatEvent event = NeoForge.EVENT_BUS.post(new ServerChatEvent(player, message, component));
        if (event.isCanceled()) return;
        server.getPlayerList().broadcastSystemMessage(Component.literal("<" + player.getDisplayName().getString() + "> ").append(event.getMessage()), false);
    }

    /** Uses the main-hand item, on a block when one is given; a block the item does nothing with is used itself. */
    private void use(ServerPlayer player, BlockPos pos) {
        ItemStack stack = player.getMainHandItem();
        if (pos == null) {
            // No RightClickItem event is posted and the result of use is dropped, so a stack the
            // item hands back is never put in the hand, unlike NeoForge's server, which does both.
            if (!stack.isEmpty()) stack.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
            return;
        }
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, hit)).isCanceled()) return;
        InteractionResult result = InteractionResult.PASS;
        // The item's useOn is tried before the block here; Minecraft asks the block first unless
        // the player is sneaking with an item in hand.
        if (!stack.isEmpty() && !player.isShiftKeyDown()) {
            result = stack.getItem().useOn(new UseOnContext(player.level(), player, InteractionHand.MAIN_HAND, stack, hit));
        }
        if (result == InteractionResult.PASS) {
            BlockState state = player.level().getBlockState(pos);
            result = state.getBlock().use(state, player.level(), pos, player, hit);
        }
        if (result == InteractionResult.PASS && !stack.isEmpty() && player.isShiftKeyDown()) {
            stack.getItem().useOn(new UseOnContext(player.level(), player, InteractionHand.MAIN_HAND, stack, hit));
        }
    }

    /** Breaks the block, unless it is unbreakable or a BreakEvent listener keeps it. */
    private void breakBlock(ServerPlayer player, BlockPos pos) {
        BlockState state = player.level().getBlockState(pos);
        if (state.isAir() || state.getDestroySpeed(player.level(), pos) < 0 && !player.isCreative()) return;
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(player.level(), pos, state, player)).isCanceled()) return;
        // No items drop and no tool wear or experience follows, unlike a survival break in
        // Minecraft, where the block's loot is spawned.
        state.getBlock().playerWillDestroy(player.level(), pos, state, player);
        player.level().removeBlock(pos, false);
    }

    private static String round(double value) {
        return value == Math.rint(value) && Math.abs(value) < 1.0E15 ? Long.toString((long) value) : String.format(Locale.ROOT, "%.1f", value);
    }

}
