// Stand-in for NeoForge (net.neoforged), written for this project.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends FMLCommonSetupEvent {
}
