// Stand-in for Minecraft (net.minecraft), written for this project.
package net.minecraft.server.packs.resources;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/** Resources under assets/ and data/ on the class path. */
public class ResourceManager {
    public Optional<Resource> getResource(ResourceLocation id) {
        for (String root : new String[]{"assets", "data"}) {
            String path = root + "/" + id.getNamespace() + "/" + id.getPath();
            if (ResourceManager.class.getClassLoader().getResource(path) != null) return Optional.of(new Resource(path));
        }
        return Optional.empty();
    }
}
