// Stand-in for DataFixerUpper's MapCodec: encodes a value as named fields of a map.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Fields go into a mutable string-keyed map that encode fills and returns, where DataFixerUpper
 * passes a RecordBuilder to encode and a MapLike to decode.
 */
public abstract class MapCodec<A> {
    /** Adds this value's fields to the given map and returns it. */
    public abstract <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> fields);

    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> fields);

    public static <A> MapCodec<A> unit(A value) {
        return unit(() -> value);
    }

    /** Writes no fields and decodes to a supplied value. */
    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> fields) {
                return DataResult.success(fields);
            }

            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> fields) {
                return DataResult.success(value.get());
            }
        };
    }

    public final <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return self.encode(input, ops, new LinkedHashMap<>()).map(ops::createMap);
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(fields -> self.decode(ops, fields));
            }
        };
    }

    /** This codec's fields, nested as one object under the given name. */
    public MapCodec<A> fieldOf(String name) {
        return codec().fieldOf(name);
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Map<String, T>> encode(S input, DynamicOps<T> ops, Map<String, T> fields) {
                return self.encode(from.apply(input), ops, fields);
            }

            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, Map<String, T> fields) {
                return self.decode(ops, fields).map(to);
            }
        };
    }

    static <A> MapCodec<A> field(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> fields) {
                return codec.encodeStart(ops, input).map(value -> {
                    fields.put(name, value);
                    return fields;
                });
            }

            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> fields) {
                T value = fields.get(name);
                if (value == null) {
                    return DataResult.error(() -> "No key " + name + " in " + fields.keySet());
                }
                return withName(name, codec.parse(ops, value));
            }
        };
    }

    /** A present field that fails to decode is an error, not an empty value. */
    static <A> MapCodec<Optional<A>> optionalField(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Map<String, T>> encode(Optional<A> input, DynamicOps<T> ops, Map<String, T> fields) {
                if (input.isEmpty()) {
                    return DataResult.success(fields);
                }
                return codec.encodeStart(ops, input.get()).map(value -> {
                    fields.put(name, value);
                    return fields;
                });
            }

            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> fields) {
                T value = fields.get(name);
                if (value == null || value.equals(ops.empty())) {
                    return DataResult.success(Optional.empty());
                }
                return withName(name, codec.parse(ops, value)).map(Optional::of);
            }
        };
    }

    private static <A> DataResult<A> withName(String name, DataResult<A> result) {
        if (result instanceof DataResult.Error<A> error) {
            return DataResult.error(() -> name + ": " + error.message());
        }
        return result;
    }
}
