// Stand-in for Brigadier (com.mojang.brigadier), written for this project.
package com.mojang.brigadier.tree;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, s -> true, null);
    }

    @Override public String getName() { return ""; }
}
