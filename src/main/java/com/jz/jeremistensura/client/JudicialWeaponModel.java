/*
 * Resolves the GeckoLib model, texture and animation files for a judicial weapon from its kind's
 * asset name, all in the jeremis_tensura namespace. For an asset "x" the paths are
 * geo/item/x.geo.json, textures/item/x.png and animations/item/x.animation.json.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.item.JudicialWeaponItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public final class JudicialWeaponModel extends GeoModel<JudicialWeaponItem> {
    @Override
    public ResourceLocation getModelResource(JudicialWeaponItem item) {
        return id("geo/item/" + item.kind().asset() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(JudicialWeaponItem item) {
        return id("textures/item/" + item.kind().asset() + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(JudicialWeaponItem item) {
        return id("animations/item/" + item.kind().asset() + ".animation.json");
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("jeremis_tensura", path);
    }
}
