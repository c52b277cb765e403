/*
 * Registers the single list menu type. IMenuTypeExtension.create builds a type whose client-side
 * factory also receives the extra buffer that the server writes when it opens the menu.
 */
package com.jz.jeremistensura.registry;

import com.jz.jeremistensura.gui.TensuraListMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All {@link MenuType} registrations for Jeremis Tensura.
 */
public final class ModMenus {

    private ModMenus() {}

    // ── Deferred Register ─────────────────────────────────────────────────────

    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "jeremis_tensura");

    // ── Menus ─────────────────────────────────────────────────────────────────

    /**
     * The server-driven list menu; its entries come in the extended-menu buffer.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<TensuraListMenu>> TENSURA_LIST_MENU =
            MENUS.register("tensura_list", () -> IMenuTypeExtension.create(TensuraListMenu::new));

    // ── Initialisation ────────────────────────────────────────────────────────

    public static void init(IEventBus modEventBus) {
        // Call once with the mod event bus before the menu type is used.
        MENUS.register(modEventBus);
    }
}
