// Stand-in for Brigadier's ParseResults: how far a typed line matched the tree, and why it stopped.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.List;
import java.util.Map;

public class ParseResults<S> {
    private final S source;
    private final StringReader reader;
    private final List<CommandNode<S>> nodes;
    private final Map<String, Object> arguments;
    private final CommandSyntaxException error;

    ParseResults(S source, StringReader reader, List<CommandNode<S>> nodes, Map<String, Object> arguments,
                 CommandSyntaxException error) {
        this.source = source;
        this.reader = reader;
        this.nodes = nodes;
        this.arguments = arguments;
        this.error = error;
    }

    /** The reader stands where matching stopped; unread text means the line did not match fully. */
    public StringReader getReader() {
        return reader;
    }

    S source() {
        return source;
    }

    List<CommandNode<S>> nodes() {
        return nodes;
    }

    Map<String, Object> arguments() {
        return arguments;
    }

    CommandSyntaxException error() {
        return error;
    }
}
