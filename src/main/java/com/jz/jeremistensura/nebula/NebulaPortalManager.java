/*
 * Sells, places, uses and recovers linked pairs of portal blocks owned by a Nebula, keeping each
 * pair's state in NebulaPortalSavedData. purchase charges Coins, creates an empty link under a
 * random pair id and hands out an item tagged with that id. canPlace and then
 * registerPlacedEndpoint fill the pair's HQ slot (in a Nebula dimension, inside the owning
 * Nebula's plot) or its outside slot. travel finds the link from the clicked block, checks access
 * and HQ plots, and teleports to the twin block. dismantle and removeNebulaPortals break placed
 * blocks and then clear or delete the link, and a per-player game-time cooldown throttles travel.
 */
package com.jz.jeremistensura.nebula;

import com.jz.jeremistensura.config.NebulaConfig;
import com.jz.jeremistensura.item.NebulaPortalBlockItem;
import com.jz.jeremistensura.registry.ModBlocks;
import com.jz.jeremistensura.registry.ModItems;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class NebulaPortalManager {
    /**
     * Persistent-data key holding the overworld game time from which this player may travel again.
     */
    private static final String COOLDOWN = "JeremisNebulaPortalCooldown";

    private NebulaPortalManager() {
    }

    /**
     * Returns 1 on success, or whatever NebulaManager.fail returns. Membership and permission are
     * checked before any Coins are taken, so a refused buyer is not charged, and the link is
     * stored before the item is built so the item's pair id can be resolved at placement.
     */
    public static int purchase(ServerPlayer buyer) {
        Nebula nebula = NebulaManager.membership(buyer);
        if (nebula == null) return NebulaManager.fail(buyer, "You do not belong to a Nebula.");
        if (!nebula.hasPermission(buyer.getUUID(), Nebula.Permission.BUY_PORTALS)) return NebulaManager.fail(buyer, "Your Nebula position cannot purchase portal pairs.");
        int price = NebulaConfig.nebulaPortalPrice();
        if (!CoinManager.take(buyer, price)) return NebulaManager.fail(buyer, "A Nebula Portal pair costs " + price + " Coins.");
        // A fresh random id is the only thing tying the item to its stored link.
        UUID pairId = UUID.randomUUID();
        NebulaPortalSavedData.get(buyer.getServer()).create(pairId, nebula.id(), buyer.getUUID());
        ItemStack pair = NebulaPortalBlockItem.create(
                ModItems.NEBULA_PORTAL.get(), pairId, nebula.id(), buyer.getUUID());
        // A full inventory makes the stack drop at the player rather than be lost.
        if (!buyer.getInventory().add(pair)) buyer.drop(pair, false);
        nebula.log(System.currentTimeMillis(), buyer.getUUID(),
                "portal_pair_purchased", pairId.toString() + " for " + price + " Coins");
        // The log entry lives in NebulaManager's data, which must be marked dirty on its own;
        // create already marked the portal data.
        NebulaManager.data(buyer.getServer()).setDirty();
        buyer.sendSystemMessage(Component.literal(
                        "Purchased two linked Nebula Portal blocks. Place one inside your HQ and one outside every Nebula dimension.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return 1;
    }

    /**
     * Checks run in order: the item's ids must match a stored link of the same Nebula, the placer
     * must belong to that Nebula, and the target slot must be free. The slot is chosen only by
     * whether the player is in a Nebula dimension. There the position must also lie in a protected
     * plot of the link's Nebula. Each refusal shows an action-bar message and returns false.
     */
    public static boolean canPlace(ServerPlayer player, BlockPos pos, ItemStack stack) {
        UUID pairId = NebulaPortalBlockItem.pairId(stack);
        UUID itemNebulaId = NebulaPortalBlockItem.nebulaId(stack);
        NebulaPortalSavedData.Link link = NebulaPortalSavedData.get(player.getServer()).link(pairId);
        // A null link covers both an untagged item (link returns null for a null id) and a pair
        // that has since been deleted.
        if (link == null || itemNebulaId == null || !itemNebulaId.equals(link.nebulaId()))
            return deny(player, "This Portal block is not part of a valid purchased pair.");
        Nebula membership = NebulaManager.membership(player);
        if (membership == null || !membership.id().equals(link.nebulaId()))
            return deny(player, "Only members of the owning Nebula may place this Portal pair.");
        boolean headquarters = NebulaManager.isNebulaDimension(player.level());
        if (headquarters) {
            NebulaProtectionManager.ProtectedPlot plot =
                    NebulaProtectionManager.plotAt(player.level(), pos);
            if (plot == null || !plot.nebula().id().equals(link.nebulaId()))
                return deny(player, "The HQ endpoint must be placed inside your own Nebula headquarters.");
            if (link.headquarters() != null)
                return deny(player, "This pair already has its HQ endpoint.");
        } else if (link.outside() != null) {
            return deny(player, "This pair already has its outside endpoint.");
        }
        return true;
    }

    /**
     * Runs after the block is placed. If register refuses because the link is gone or the slot is
     * already taken, the block is turned back to air and one item is returned. That item is
     * re-tagged when the link still exists; otherwise it is an untagged portal item that canPlace
     * will reject.
     */
    public static void registerPlacedEndpoint(
            ServerPlayer player, BlockPos pos, UUID pairId) {
        if (player == null || pairId == null || !(player.level() instanceof ServerLevel level)) return;
        boolean headquarters = NebulaManager.isNebulaDimension(level);
        NebulaPortalSavedData data = NebulaPortalSavedData.get(player.getServer());
        if (!data.register(pairId,
                new NebulaPortalSavedData.Endpoint(
                        level.dimension(), pos.immutable(), headquarters))) {
            // UPDATE_ALL notifies neighbours and clients of the removal.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            NebulaPortalSavedData.Link link = data.link(pairId);
            ItemStack replacement = link == null
                    ? new ItemStack(ModItems.NEBULA_PORTAL.get())
                    : NebulaPortalBlockItem.create(
                    ModItems.NEBULA_PORTAL.get(),
                    link.pairId(), link.nebulaId(), link.purchaserId());
            // Forced to 1 so only the single placed block is given back.
            replacement.setCount(1);
            if (!player.getInventory().add(replacement)) player.drop(replacement, false);
            deny(player, "That endpoint could not be registered; the Portal block was returned.");
            return;
        }
        player.sendSystemMessage(Component.literal(headquarters
                        ? "HQ portal endpoint placed. Place its twin outside every Nebula dimension."
                        : "Outside portal endpoint placed. Place its twin inside your Nebula HQ.")
                .withStyle(ChatFormatting.AQUA));
    }

    /**
     * Returns 0 without a message for a non-server level or an active cooldown, and 1 after
     * teleporting. When the target block is missing, that endpoint is cleared from saved data so
     * the pair's slot can be filled again.
     */
    public static int travel(ServerPlayer player, BlockPos sourcePos) {
        if (!(player.level() instanceof ServerLevel sourceLevel)) return 0;
        NebulaPortalSavedData data = NebulaPortalSavedData.get(player.getServer());
        NebulaPortalSavedData.Link link = data.at(sourceLevel.dimension(), sourcePos);
        if (link == null) return NebulaManager.fail(player, "This Portal endpoint is unlinked.");
        if (!mayUse(player, link)) return NebulaManager.fail(player, "You do not have access to this Nebula Portal.");
        // Because the link was found by this position, this yields the clicked endpoint: the HQ
        // one if it matches, otherwise the outside one.
        NebulaPortalSavedData.Endpoint source = sourceEndpoint(link, sourceLevel, sourcePos);
        if (source != null && source.headquarters()
                && !validHeadquartersEndpoint(player.getServer(), link, source))
            return NebulaManager.fail(player,
                    "This endpoint is no longer inside the owning Nebula's headquarters. "
                            + "An authorized officer may sneak-use it to recover the pair.");
        // The overworld clock is used so the cooldown runs on the same time whichever dimension
        // the player is in.
        long now = player.getServer().overworld().getGameTime();
        if (player.getPersistentData().getLong(COOLDOWN) > now) return 0;
        NebulaPortalSavedData.Endpoint target = link.other(sourceLevel.dimension(), sourcePos);
        if (target == null) return NebulaManager.fail(player, "Place the second Portal block before using this gateway.");
        ServerLevel targetLevel = player.getServer().getLevel(target.dimension());
        if (targetLevel == null) return NebulaManager.fail(player, "The linked dimension is unavailable.");
        if (target.headquarters()
                && !validHeadquartersEndpoint(player.getServer(), link, target))
            return NebulaManager.fail(player,
                    "The linked HQ endpoint is no longer inside an active headquarters. Recover and place the pair again.");
        if (!targetLevel.getBlockState(target.pos()).is(ModBlocks.NEBULA_PORTAL.get())) {
            data.clearEndpoint(target.dimension(), target.pos());
            return NebulaManager.fail(player, "The linked Portal block is missing.");
        }
        // A return point is recorded only when entering the HQ from outside every Nebula
        // dimension; HQ-to-HQ travel leaves it alone.
        if (target.headquarters() && !NebulaManager.isNebulaDimension(sourceLevel))
            NebulaManager.rememberHeadquartersReturn(player);
        BlockPos destination = safeDestination(targetLevel, target.pos());
        // At game time 1000 this stores 1040, so travel returns 0 while the time is between 1000
        // and 1039, which is 40 ticks.
        player.getPersistentData().putLong(COOLDOWN, now + 40L);
        // The 0.5 offsets centre the player on the block; the empty flag set makes all coordinates
        // absolute, and the current rotation is kept.
        player.teleportTo(targetLevel,
                destination.getX() + 0.5, destination.getY(), destination.getZ() + 0.5,
                Set.of(), player.getYRot(), player.getXRot());
        // Resets fall distance so a fall in progress before the teleport deals no damage on
        // arrival.
        player.fallDistance = 0.0F;
        // Arriving outside drops any stored HQ return point.
        if (!target.headquarters()) NebulaManager.clearHeadquartersReturn(player);
        return 1;
    }

    /**
     * Needs BUY_PORTALS in the owning Nebula. Both blocks are broken and the endpoints cleared,
     * but the link stays, so the returned items carry the same pair id and can be placed again.
     */
    public static int dismantle(ServerPlayer player, BlockPos sourcePos) {
        if (!(player.level() instanceof ServerLevel level)) return 0;
        NebulaPortalSavedData data = NebulaPortalSavedData.get(player.getServer());
        NebulaPortalSavedData.Link link = data.at(level.dimension(), sourcePos);
        Nebula nebula = link == null ? null
                : NebulaManager.data(player.getServer()).byId(link.nebulaId());
        if (link == null || nebula == null)
            return NebulaManager.fail(player, "This Portal endpoint is unlinked.");
        if (!nebula.hasPermission(player.getUUID(), Nebula.Permission.BUY_PORTALS))
            return NebulaManager.fail(player, "Your Nebula position cannot recover portal pairs.");
        // Counts registered slots: both placed gives 2 items, one placed gives 1. Since the link
        // was found by position, the count is at least 1.
        int placed = (link.headquarters() == null ? 0 : 1) + (link.outside() == null ? 0 : 1);
        removeEndpoint(player.getServer(), link.headquarters());
        removeEndpoint(player.getServer(), link.outside());
        data.clearEndpoints(link.pairId());
        ItemStack pair = NebulaPortalBlockItem.create(
                ModItems.NEBULA_PORTAL.get(),
                link.pairId(), link.nebulaId(), link.purchaserId());
        pair.setCount(placed);
        if (!player.getInventory().add(pair)) player.drop(pair, false);
        nebula.log(System.currentTimeMillis(), player.getUUID(),
                "portal_pair_recovered", link.pairId().toString());
        NebulaManager.data(player.getServer()).setDirty();
        player.sendSystemMessage(Component.literal("Both linked Portal endpoints were recovered.")
                .withStyle(ChatFormatting.AQUA));
        return 1;
    }

    private static boolean mayUse(
            ServerPlayer player, NebulaPortalSavedData.Link link) {
        // Players with permission level 2 or higher may use any portal.
        if (player.hasPermissions(2)) return true;
        Nebula nebula = NebulaManager.data(player.getServer()).byId(link.nebulaId());
        return nebula != null
                && (nebula.member(player.getUUID()) != null
                || nebula.headquartersGuests.contains(player.getUUID()));
    }

    /**
     * Deletes every link of the Nebula and breaks its placed blocks. linksForNebula returns a
     * separate list, so removing map entries inside the loop does not disturb the iteration.
     */
    public static void removeNebulaPortals(
            MinecraftServer server, UUID nebulaId) {
        if (server == null || nebulaId == null) return;
        NebulaPortalSavedData data = NebulaPortalSavedData.get(server);
        for (NebulaPortalSavedData.Link link : data.linksForNebula(nebulaId)) {
            removeEndpoint(server, link.headquarters());
            removeEndpoint(server, link.outside());
            data.remove(link.pairId());
        }
    }

    /**
     * Falls back to the outside slot, which may be null if neither slot matches.
     */
    private static NebulaPortalSavedData.Endpoint sourceEndpoint(
            NebulaPortalSavedData.Link link, ServerLevel level, BlockPos pos) {
        return link.headquarters() != null
                && link.headquarters().dimension().equals(level.dimension())
                && link.headquarters().pos().equals(pos)
                ? link.headquarters() : link.outside();
    }

    /**
     * Fails when the endpoint's level is not loaded or no protected plot of the link's Nebula
     * covers the position.
     */
    private static boolean validHeadquartersEndpoint(
            MinecraftServer server, NebulaPortalSavedData.Link link,
            NebulaPortalSavedData.Endpoint endpoint) {
        ServerLevel level = server.getLevel(endpoint.dimension());
        NebulaProtectionManager.ProtectedPlot plot =
                level == null ? null : NebulaProtectionManager.plotAt(level, endpoint.pos());
        return plot != null && plot.nebula().id().equals(link.nebulaId());
    }

    /**
     * Only a block that is still a Nebula portal is replaced, so anything now occupying an old
     * endpoint is left untouched.
     */
    private static void removeEndpoint(
            MinecraftServer server, NebulaPortalSavedData.Endpoint endpoint) {
        if (endpoint == null) return;
        ServerLevel level = server.getLevel(endpoint.dimension());
        if (level != null && level.getBlockState(endpoint.pos()).is(ModBlocks.NEBULA_PORTAL.get()))
            level.setBlock(endpoint.pos(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /**
     * Tries one and two blocks above, then the four horizontal neighbours, taking the first with
     * empty collision there and in the block above it, a two-block-tall gap. With none found, it
     * returns two above without checking.
     */
    private static BlockPos safeDestination(ServerLevel level, BlockPos portal) {
        List<BlockPos> candidates = List.of(
                portal.above(), portal.above(2), portal.north(),
                portal.south(), portal.east(), portal.west());
        for (BlockPos candidate : candidates)
            if (clear(level, candidate) && clear(level, candidate.above()))
                return candidate;
        return portal.above(2);
    }

    private static boolean clear(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /**
     * Shows the message on the action bar and returns false, so canPlace can return its result
     * directly.
     */
    private static boolean deny(ServerPlayer player, String message) {
        player.displayClientMessage(Component.literal(message).withStyle(ChatFormatting.RED), true);
        return false;
    }
}
