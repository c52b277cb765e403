// Stand-in for GeckoLib (software.bernie.geckolib), written for this project; it animates and renders nothing.
package software.bernie.geckolib.animatable;

public interface SingletonGeoAnimatable extends GeoAnimatable {
    static void registerSyncedAnimatable(GeoAnimatable animatable) {}
}
