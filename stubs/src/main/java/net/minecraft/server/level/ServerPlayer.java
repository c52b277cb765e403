// Stand-in for Minecraft (net.minecraft.server.level), written for this project.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/** A connected player; what it is sent goes to the server's console output. */
public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private int permissionLevel;
    private boolean spectator;
    private Entity camera = this;
    private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private float respawnAngle;
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    /** The offline-mode profile for a name, as a server without authentication makes it. */
    public static GameProfile offlineProfile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    @Override public MinecraftServer getServer() { return server; }
    public ServerLevel serverLevel() { return (ServerLevel) level; }
    public int getPermissionLevel() { return permissionLevel; }
    public void setPermissionLevel(int value) { permissionLevel = value; }
    public boolean hasPermissions(int level) { return permissionLevel >= level; }
    public CommandSourceStack createCommandSourceStack() { return CommandSourceStack.of(this); }
    @Override public boolean isSpectator() { return spectator; }
    public void setSpectator(boolean value) { spectator = value; }
    public Entity getCamera() { return camera; }
    public void setCamera(Entity entity) { camera = entity == null ? this : entity; }
    public BlockPos getRespawnPosition() { return respawnPosition; }
    public ResourceKey<Level> getRespawnDimension() { return respawnDimension; }
    public float getRespawnAngle() { return respawnAngle; }

    /**
     * The forced and message arguments are ignored; Minecraft keeps forced and may tell the player
     * the spawn was set.
     */
    public void setRespawnPosition(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean message) {
        respawnDimension = dimension;
        respawnPosition = pos;
        respawnAngle = angle;
    }

    public void teleportTo(ServerLevel target, double x, double y, double z, float yaw, float pitch) {
        teleportTo(target, x, y, z, Set.<RelativeMovement>of(), yaw, pitch);
    }

    /**
     * Empty, where Minecraft sends the sound to this player alone.
     */
    public void playNotifySound(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {}

    /** Prints the message; a click command in it is shown after the text, as a console can't click. */
    @Override
    public void sendSystemMessage(Component message) {
        server.print("[" + getGameProfile().getName() + "] " + message.getString() + clickCommands(message));
    }

    private static String clickCommands(Component message) {
        StringBuilder out = new StringBuilder();
        net.minecraft.network.chat.ClickEvent click = message.getStyle().getClickEvent();
        if (click != null) out.append(" [click: ").append(click.getValue()).append(']');
        for (Component sibling : message.getSiblings()) out.append(clickCommands(sibling));
        return out.toString();
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        displayClientMessage(message, overlay);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) server.print("[" + getGameProfile().getName() + " bar] " + message.getString());
        else sendSystemMessage(message);
    }

    /** Opens the menu and shows it: its title and one numbered line per entry (the number is what a click sends). */
    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        OptionalInt id = super.openMenu(provider);
        server.print("[menu " + getGameProfile().getName() + "] " + provider.getDisplayName().getString());
        try {
            Method entries = containerMenu.getClass().getMethod("entries");
            List<?> list = (List<?>) entries.invoke(containerMenu);
            for (int i = 0; i < list.size(); i++) {
                Object entry = list.get(i);
                String label = String.valueOf(entry.getClass().getMethod("label").invoke(entry));
                String detail = String.valueOf(entry.getClass().getMethod("detail").invoke(entry));
                server.print("  " + i + ". " + label + (detail.isBlank() ? "" : " - " + detail.replace('\n', ' ')));
            }
        } catch (ReflectiveOperationException ignored) {
            // A menu without a list of entries shows its title only.
        }
        return id;
    }

    @Override
    protected void onDeath(DamageSource source) {
        super.onDeath(source);
        // The inventory falls even when keepInventory is on, unlike Minecraft, which checks that
        // rule first.
        dropInventory(source);
        Entity killer = source.getEntity();
        // A fixed "died" or "was slain by" line stands in for Minecraft's combat-tracker death
        // message, and the showDeathMessages rule is not checked.
        server.getPlayerList().broadcastSystemMessage(Component.literal(getGameProfile().getName()
                + (killer instanceof LivingEntity && killer != this ? " was slain by " + killer.getName().getString() : " died")), false);
    }

    /** The inventory falls as items, unless a LivingDropsEvent listener cancels or takes them out of the list. */
    private void dropInventory(DamageSource source) {
        List<ItemEntity> drops = new ArrayList<>();
        for (int slot = 0; slot < getInventory().getContainerSize(); slot++) {
            ItemStack stack = getInventory().getItem(slot);
            if (!stack.isEmpty()) drops.add(new ItemEntity(level(), getX(), getY(), getZ(), stack.copy()));
            getInventory().setItem(slot, ItemStack.EMPTY);
        }
        if (NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops)).isCanceled()) return;
        for (ItemEntity drop : drops) level().addFreshEntity(drop);
    }
}
