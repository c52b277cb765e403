package com.jz.jeremistensura.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;

/**
 * NPC Incarnations and Constellation manifestations: the player model with the entity's skin
 * ({@code textures/entity/<skin>.png}). The hat layer stays hidden, as skins made without it are opaque there.
 */
public final class HumanoidNpcRenderer<T extends Mob> extends HumanoidMobRenderer<T, HumanoidModel<T>> {
    private final ResourceLocation texture;

    public HumanoidNpcRenderer(EntityRendererProvider.Context context, String skin) {
        super(context, new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER)), 0.5F);
        model.hat.visible = false;
        texture = ResourceLocation.fromNamespaceAndPath("jeremis_tensura", "textures/entity/" + skin + ".png");
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return texture;
    }
}
