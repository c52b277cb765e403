/*
 * A block item for a pair of linked portal blocks. create builds a stack of two that carries three
 * UUIDs (pair, nebula and purchaser) in the custom-data component, and the static readers pull
 * those UUIDs back out of any stack. On the server, placement by a player is refused unless
 * NebulaPortalManager.canPlace allows it. The tooltip shows pairing details only when both the
 * pair id and the nebula id are present.
 */
package com.jz.jeremistensura.item;

import com.jz.jeremistensura.nebula.NebulaPortalManager;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

public final class NebulaPortalBlockItem extends BlockItem {
    /**
     * These keys name the stored UUIDs, so renaming one leaves existing stacks unreadable by the
     * readers below.
     */
    private static final String PAIR_ID="NebulaPortalPair";
    private static final String NEBULA_ID="NebulaPortalOwner";
    private static final String PURCHASER_ID="NebulaPortalPurchaser";

    public NebulaPortalBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    public static ItemStack create(BlockItem item, UUID pairId, UUID nebulaId, UUID purchaserId) {
        // The count is 2, one block for each endpoint of the pair.
        ItemStack stack=new ItemStack(item,2);
        CompoundTag data=new CompoundTag();
        data.putUUID(PAIR_ID,pairId);data.putUUID(NEBULA_ID,nebulaId);data.putUUID(PURCHASER_ID,purchaserId);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        return stack;
    }

    /**
     * Each reader returns null when the stack is null, has no custom data, or lacks that key.
     */
    public static UUID pairId(ItemStack stack){CompoundTag tag=custom(stack);return tag.hasUUID(PAIR_ID)?tag.getUUID(PAIR_ID):null;}
    public static UUID nebulaId(ItemStack stack){CompoundTag tag=custom(stack);return tag.hasUUID(NEBULA_ID)?tag.getUUID(NEBULA_ID):null;}
    public static UUID purchaserId(ItemStack stack){CompoundTag tag=custom(stack);return tag.hasUUID(PURCHASER_ID)?tag.getUUID(PURCHASER_ID):null;}
    /**
     * The tag is copied, so reading a UUID never changes the stack's component.
     */
    private static CompoundTag custom(ItemStack stack){return stack==null?new CompoundTag():stack.getOrDefault(DataComponents.CUSTOM_DATA,CustomData.EMPTY).copyTag();}

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        // Only server-side placements by a ServerPlayer are checked; client-side calls and
        // placements without a player go straight to the normal placement.
        if(!context.getLevel().isClientSide()&&context.getPlayer() instanceof ServerPlayer player&&!NebulaPortalManager.canPlace(player,context.getClickedPos(),context.getItemInHand()))
            return InteractionResult.FAIL;
        return super.place(context);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        UUID pair=pairId(stack);
        // The purchaser id is not needed for the linked tooltip; only the pair id and nebula id
        // are checked.
        if(pair!=null&&nebulaId(stack)!=null){
            tip.add(Component.literal("Paired gateway blocks \u2014 "+stack.getCount()+"/2 carried").withStyle(ChatFormatting.LIGHT_PURPLE));
            tip.add(Component.literal("Place one in your Nebula HQ and one outside every Nebula dimension.").withStyle(ChatFormatting.GRAY));
            tip.add(Component.literal("Sneak-use a placed endpoint to recover the pair.").withStyle(ChatFormatting.DARK_GRAY));
            // The first 8 characters of the UUID string are its first hex group, which is enough
            // to tell pairs apart at a glance.
            tip.add(Component.literal("Pair: "+pair.toString().substring(0,8)).withStyle(ChatFormatting.DARK_GRAY));
        } else tip.add(Component.literal("Unlinked \u2014 purchase a pair from a Nebula HQ menu.").withStyle(ChatFormatting.RED));
    }
}
