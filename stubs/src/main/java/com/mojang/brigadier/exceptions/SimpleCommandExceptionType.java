// Stand-in for Brigadier (com.mojang.brigadier), written for this project.
package com.mojang.brigadier.exceptions;

import net.minecraft.network.chat.Component;

public class SimpleCommandExceptionType {
    private final String message;

    public SimpleCommandExceptionType(Component message) {
        // Flattened to plain text here, unlike Brigadier, which keeps the Message.
        this.message = message.getString();
    }

    public CommandSyntaxException create() {
        return new CommandSyntaxException(message);
    }
}
