/*
 * A sword item whose three variants share one class and are told apart by Kind, which also holds
 * each variant's asset name and render scale. On the server, right-click first asks
 * DeadlySentencingManager whether the stack is a manifested weapon and whether this player may use
 * this kind. A gavel is then transformed, but only while no sentence is active; otherwise the use
 * is refused. The GeckoLib renderer is supplied lazily, and a single controller keeps the model in
 * a fixed pose.
 */
package com.jz.jeremistensura.item;

import com.jz.jeremistensura.client.JudicialWeaponRenderer;
import com.jz.jeremistensura.skill.DeadlySentencingManager;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.SingletonGeoAnimatable;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class JudicialWeaponItem extends SwordItem implements GeoItem {
    /**
     * The asset name can differ from the constant name: LONG_GAVEL uses "large_gavel". The render
     * scale drops from 1.0 for the gavel to 0.25 for the executioner's sword.
     */
    public enum Kind {
        GAVEL("gavel", 1.0f),
        LONG_GAVEL("large_gavel", 0.5f),
        EXECUTIONERS_SWORD("executioners_sword", 0.25f);

        private final String asset;
        private final float renderScale;

        Kind(String asset, float renderScale) {
            this.asset = asset;
            this.renderScale = renderScale;
        }

        public String asset() {
            return this.asset;
        }

        public float renderScale() {
            return this.renderScale;
        }
    }

    /**
     * Each item instance has its own GeckoLib instance cache, created when the field is
     * initialised.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final Kind kind;

    public JudicialWeaponItem(Kind kind, Tier tier, Item.Properties properties) {
        super(tier, properties);
        this.kind = kind;
        // Registers the item as a synced singleton animatable, which GeckoLib requires for items
        // that share one instance across all of their stacks.
        SingletonGeoAnimatable.registerSyncedAnimatable(this);
    }

    public Kind kind() {
        return this.kind;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            // Ordinary, non-manifested stacks pass, so the normal sword behaviour runs as usual.
            if (!DeadlySentencingManager.isManifestedWeapon(stack)) {
                return InteractionResultHolder.pass(stack);
            }
            if (!DeadlySentencingManager.isAuthorizedWeapon(serverPlayer, stack, this.kind)) {
                return InteractionResultHolder.fail(stack);
            }
            // Both gavel kinds reach this branch only when no sentence is active. After the
            // transform the hand may hold a different item, so the cooldown and the returned stack
            // read the hand again.
            if (this.kind != Kind.EXECUTIONERS_SWORD && !DeadlySentencingManager.hasActiveSentence(serverPlayer)) {
                DeadlySentencingManager.transformGavel(serverPlayer, hand, this.kind);
                // The 5-tick cooldown is placed on whichever item now occupies the hand.
                serverPlayer.getCooldowns().addCooldown(serverPlayer.getItemInHand(hand).getItem(), 5);
                return InteractionResultHolder.success(serverPlayer.getItemInHand(hand));
            }
            // This point is reached for the executioner's sword in every case, and for a gavel
            // while a sentence is active; both get this message and a fail result.
            serverPlayer.displayClientMessage(
                    Component.literal(
                            "[JUDGEMAN] The Executioner's Sword is compulsory while a Death Penalty remains."),
                    true
            );
            return InteractionResultHolder.fail(stack);
        }
        // Players that are not ServerPlayers, including the client-side player, get sidedSuccess,
        // which is success on the client and consume on the server.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private JudicialWeaponRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                // The renderer is built on the first request and reused after that, which keeps
                // its construction off the item's load path.
                if (this.renderer == null) {
                    this.renderer = new JudicialWeaponRenderer(JudicialWeaponItem.this);
                }
                return this.renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Static model: the controller never plays an animation
        controllers.add(new AnimationController<>(this, "static_pose", 0, state -> PlayState.STOP));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
