// Stand-in for Minecraft's ComponentSerialization: a codec that saves chat text (contents, style, siblings) as a tree.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class ComponentSerialization {
    /**
     * {"text": ...} or {"translate": key, "with": [args]}, plus the set style fields and "extra" for
     * siblings. Translation arguments keep strings, numbers and booleans as such and nest components.
     */
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Component input) {
            return DataResult.success(write(ops, input));
        }

        @Override
        public <T> DataResult<Component> parse(DynamicOps<T> ops, T input) {
            try {
                return DataResult.success(read(ops, input));
            } catch (IllegalArgumentException exception) {
                return DataResult.error(exception::getMessage);
            }
        }

        @Override
        public String toString() {
            return "Component";
        }
    };

    private ComponentSerialization() {
    }

    private static <T> T write(DynamicOps<T> ops, Component component) {
        Map<String, T> fields = new LinkedHashMap<>();
        ComponentContents contents = component.getContents();
        if (contents instanceof TranslatableContents translatable) {
            fields.put("translate", ops.createString(translatable.getKey()));
            if (translatable.getArgs().length > 0) {
                List<T> args = new ArrayList<>();
                for (Object arg : translatable.getArgs()) {
                    args.add(writeArgument(ops, arg));
                }
                fields.put("with", ops.createList(args.stream()));
            }
        } else {
            fields.put("text", ops.createString(contents.resolve()));
        }
        Style style = component.getStyle();
        // The colour is written and read as a number here, while Minecraft's codec stores it as a
        // string, either a colour name or "#RRGGBB".
        putInt(ops, fields, "color", style.getColor());
        putBoolean(ops, fields, "bold", style.rawBold());
        putBoolean(ops, fields, "italic", style.rawItalic());
        putBoolean(ops, fields, "underlined", style.rawUnderlined());
        putBoolean(ops, fields, "strikethrough", style.rawStrikethrough());
        putBoolean(ops, fields, "obfuscated", style.rawObfuscated());
        putInt(ops, fields, "shadow_color", style.getShadowColor());
        if (!component.getSiblings().isEmpty()) {
            fields.put("extra", ops.createList(component.getSiblings().stream().map(sibling -> write(ops, sibling))));
        }
        return ops.createMap(fields);
    }

    private static <T> T writeArgument(DynamicOps<T> ops, Object arg) {
        if (arg instanceof Component component) {
            return write(ops, component);
        }
        if (arg instanceof Boolean value) {
            return ops.createBoolean(value);
        }
        if (arg instanceof Number value) {
            return ops.createNumeric(value);
        }
        return ops.createString(String.valueOf(arg));
    }

    private static <T> void putInt(DynamicOps<T> ops, Map<String, T> fields, String name, Integer value) {
        if (value != null) {
            fields.put(name, ops.createNumeric(value));
        }
    }

    private static <T> void putBoolean(DynamicOps<T> ops, Map<String, T> fields, String name, Boolean value) {
        if (value != null) {
            fields.put(name, ops.createBoolean(value));
        }
    }

    private static <T> Component read(DynamicOps<T> ops, T input) {
        Optional<String> plain = ops.getStringValue(input).result();
        if (plain.isPresent()) {
            return Component.literal(plain.get());
        }
        // A list input fails here, while Minecraft reads a list as its first element with the rest
        // appended as siblings.
        Map<String, T> fields = ops.getMapValues(input).result()
                .orElseThrow(() -> new IllegalArgumentException("Not a text component: " + input));
        MutableComponent component;
        if (fields.containsKey("translate")) {
            String key = string(ops, fields.get("translate"), "translate");
            List<Object> args = new ArrayList<>();
            if (fields.containsKey("with")) {
                list(ops, fields.get("with"), "with").forEach(arg -> args.add(readArgument(ops, arg)));
            }
            component = MutableComponent.create(new TranslatableContents(key, args.isEmpty() ? null : args.toArray()));
        } else {
            // A map without "translate" becomes literal text, and "" when "text" is also absent.
            // Minecraft also decodes other content kinds such as keybind, score, selector and nbt,
            // which this stub turns into plain text.
            String text = fields.containsKey("text") ? string(ops, fields.get("text"), "text") : "";
            component = MutableComponent.create(PlainTextContents.create(text));
        }
        // Only these seven style fields are read. Fields that Minecraft's style also keeps, such
        // as click and hover events, font and insertion, are dropped without error.
        component.setStyle(Style.of(
                integer(ops, fields.get("color")),
                bool(ops, fields.get("bold")),
                bool(ops, fields.get("italic")),
                bool(ops, fields.get("underlined")),
                bool(ops, fields.get("strikethrough")),
                bool(ops, fields.get("obfuscated")),
                integer(ops, fields.get("shadow_color"))));
        if (fields.containsKey("extra")) {
            list(ops, fields.get("extra"), "extra").forEach(sibling -> component.append(read(ops, sibling)));
        }
        return component;
    }

    private static <T> Object readArgument(DynamicOps<T> ops, T arg) {
        Optional<String> text = ops.getStringValue(arg).result();
        if (text.isPresent()) {
            return text.get();
        }
        Optional<Boolean> flag = ops.getBooleanValue(arg).result();
        if (flag.isPresent()) {
            return flag.get();
        }
        Optional<Number> number = ops.getNumberValue(arg).result();
        if (number.isPresent()) {
            double value = number.get().doubleValue();
            if (value == Math.rint(value) && Math.abs(value) <= Integer.MAX_VALUE) {
                return (int) value;
            }
            return value == Math.rint(value) && Math.abs(value) < 0x1p53 ? (Object) (long) value : (Object) value;
        }
        return read(ops, arg);
    }

    private static <T> String string(DynamicOps<T> ops, T value, String name) {
        return ops.getStringValue(value).result()
                .orElseThrow(() -> new IllegalArgumentException("Field " + name + " is not a string"));
    }

    private static <T> Stream<T> list(DynamicOps<T> ops, T value, String name) {
        return ops.getStream(value).result()
                .orElseThrow(() -> new IllegalArgumentException("Field " + name + " is not a list"));
    }

    private static <T> Integer integer(DynamicOps<T> ops, T value) {
        return value == null ? null : ops.getNumberValue(value).result().map(Number::intValue)
                .orElseThrow(() -> new IllegalArgumentException("Expected a number"));
    }

    private static <T> Boolean bool(DynamicOps<T> ops, T value) {
        return value == null ? null : ops.getBooleanValue(value).result()
                .orElseThrow(() -> new IllegalArgumentException("Expected a boolean"));
    }
}
