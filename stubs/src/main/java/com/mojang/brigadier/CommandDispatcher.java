// Stand-in for Brigadier's CommandDispatcher: registers command trees, parses and runs typed lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null, null);

    public CommandNode<S> getRoot() {
        return root;
    }

    /**
     * Adds the literal under the root. A literal of the same name merges into the one already
     * registered, which keeps its own requirement; the returned node is the one in the tree.
     */
    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
        return root.getChild(command.getLiteral());
    }

    /**
     * Matches the line word by word against the children the source may use. A literal equal to
     * the next word is taken alone; otherwise each argument child is tried in order, and the first
     * path that reads the whole line wins. Failing that, the path that read furthest is kept.
     */
    public ParseResults<S> parse(String command, S source) {
        return walk(root, new StringReader(command), source, List.of(), Map.of());
    }

    private ParseResults<S> walk(CommandNode<S> node, StringReader reader, S source,
                                 List<CommandNode<S>> nodes, Map<String, Object> arguments) {
        String input = reader.getString();
        int start = reader.getCursor();
        if (!reader.canRead()) {
            return new ParseResults<>(source, reader, nodes, arguments, null);
        }
        List<CommandNode<S>> candidates = new ArrayList<>();
        int wordEnd = input.indexOf(' ', start);
        String word = input.substring(start, wordEnd < 0 ? input.length() : wordEnd);
        CommandNode<S> literal = node.getChild(word);
        if (literal != null && literal.isLiteral() && literal.canUse(source)) {
            candidates.add(literal);
        } else {
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.isLiteral() && child.canUse(source)) {
                    candidates.add(child);
                }
            }
        }
        ParseResults<S> best = null;
        CommandSyntaxException firstError = null;
        for (CommandNode<S> child : candidates) {
            StringReader childReader = new StringReader(reader);
            Object value;
            try {
                value = child.parse(childReader);
                if (childReader.canRead() && childReader.peek() != ' ') {
                    throw childReader.error("Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException exception) {
                if (firstError == null) {
                    firstError = exception;
                }
                continue;
            }
            List<CommandNode<S>> childNodes = new ArrayList<>(nodes);
            childNodes.add(child);
            Map<String, Object> childArguments = arguments;
            if (!child.isLiteral()) {
                childArguments = new LinkedHashMap<>(arguments);
                childArguments.put(child.getName(), value);
            }
            if (childReader.canRead()) {
                childReader.skip();
            }
            ParseResults<S> result = walk(child, childReader, source, childNodes, childArguments);
            if (!result.getReader().canRead() && result.error() == null) {
                return result;
            }
            if (best == null || result.getReader().getCursor() > best.getReader().getCursor()) {
                best = result;
            }
        }
        if (best != null && best.getReader().getCursor() > start) {
            return best;
        }
        return new ParseResults<>(source, reader, nodes, arguments, firstError);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /** Runs the command of the last matched node, or throws a readable syntax error. */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        String input = reader.getString();
        if (reader.canRead()) {
            if (parse.error() != null) {
                throw parse.error();
            }
            if (parse.nodes().isEmpty()) {
                throw new CommandSyntaxException("Unknown command", input, reader.getCursor());
            }
            throw new CommandSyntaxException("Incorrect argument for command", input, reader.getCursor());
        }
        if (parse.nodes().isEmpty() || parse.nodes().getLast().getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", input, input.length());
        }
        CommandContext<S> context = new CommandContext<>(parse.source(), input, parse.arguments());
        return parse.nodes().getLast().getCommand().run(context);
    }
}
