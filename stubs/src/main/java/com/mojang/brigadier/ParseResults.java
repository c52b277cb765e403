// Stand-in for Brigadier (com.mojang.brigadier), written for this project.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

/** The input of a command about to run, and its source. */
public class ParseResults<S> {
    private final StringReader reader;
    private final S source;

    public ParseResults(StringReader reader, S source) {
        this.reader = reader;
        this.source = source;
    }

    public StringReader getReader() { return reader; }

    public CommandContext<S> getContext() { return new CommandContext<>(source, reader.getString(), java.util.Map.of()); }
}
