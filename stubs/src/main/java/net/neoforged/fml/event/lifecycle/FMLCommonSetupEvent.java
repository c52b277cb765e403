// Stand-in for NeoForge (net.neoforged), written for this project.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.bus.api.Event;

/** Common setup; work given to {@link #enqueueWork} runs once every listener has had the event. */
public class FMLCommonSetupEvent extends Event {
    private final List<Runnable> work = new ArrayList<>();

    public void enqueueWork(Runnable runnable) {
        work.add(runnable);
    }

    public List<Runnable> queuedWork() { return work; }
}
