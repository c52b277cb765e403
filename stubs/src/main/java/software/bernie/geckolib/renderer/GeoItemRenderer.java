// Stand-in for GeckoLib (software.bernie.geckolib), written for this project; it animates and renders nothing.
package software.bernie.geckolib.renderer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public class GeoItemRenderer<T extends GeoAnimatable> extends BlockEntityWithoutLevelRenderer {
    public GeoItemRenderer(GeoModel<T> model) {
    }

    public GeoItemRenderer<T> withScale(float scale) { return this; }
}
