// Stand-in for Minecraft (net.minecraft), written for this project; nothing is drawn or played here.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

/** A resource found on the class path. */
public class Resource {
    private final String path;

    public Resource(String path) {
        this.path = path;
    }

    public java.io.BufferedReader openAsReader() throws IOException {
        return new java.io.BufferedReader(new java.io.InputStreamReader(open(), java.nio.charset.StandardCharsets.UTF_8));
    }

    public InputStream open() throws IOException {
        InputStream in = Resource.class.getClassLoader().getResourceAsStream(path);
        if (in == null) throw new IOException("Missing resource " + path);
        return in;
    }
}
