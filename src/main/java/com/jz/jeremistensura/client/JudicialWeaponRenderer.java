/*
 * Renders one judicial weapon through GeckoLib with the shared model, applying the kind's render
 * scale once at construction.
 */
package com.jz.jeremistensura.client;

import com.jz.jeremistensura.item.JudicialWeaponItem;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public final class JudicialWeaponRenderer extends GeoItemRenderer<JudicialWeaponItem> {
    public JudicialWeaponRenderer(JudicialWeaponItem item) {
        super(new JudicialWeaponModel());
        withScale(item.kind().renderScale());
    }
}
