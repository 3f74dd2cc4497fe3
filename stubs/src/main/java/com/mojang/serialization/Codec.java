// Stand-in for DataFixerUpper's Codec: encodes values to and decodes them from DynamicOps trees.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.LongStream;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    Codec<String> STRING = of("String", DynamicOps::createString, DynamicOps::getStringValue);
    Codec<Boolean> BOOL = of("Boolean", DynamicOps::createBoolean, DynamicOps::getBooleanValue);
    Codec<Integer> INT = number("Integer", Number::intValue);
    Codec<Long> LONG = number("Long", Number::longValue);
    Codec<Double> DOUBLE = number("Double", Number::doubleValue);
    Codec<LongStream> LONG_STREAM = LONG.listOf().xmap(
            values -> values.stream().mapToLong(Long::longValue),
            stream -> stream.boxed().toList());

    /** Writes a value that cannot fail to encode. */
    interface Writer<A> {
        <T> T write(DynamicOps<T> ops, A value);
    }

    interface Reader<A> {
        <T> DataResult<A> read(DynamicOps<T> ops, T input);
    }

    private static <A> Codec<A> of(String name, Writer<A> writer, Reader<A> reader) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return DataResult.success(writer.write(ops, input));
            }

            @Override
            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return reader.read(ops, input);
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    private static <N extends Number> Codec<N> number(String name, Function<Number, N> convert) {
        return of(name, DynamicOps::createNumeric, new Reader<>() {
            @Override
            public <T> DataResult<N> read(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(convert);
            }
        });
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(value -> value >= min && value <= max
                ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]"));
    }

    static Codec<Double> doubleRange(double min, double max) {
        return DOUBLE.validate(value -> value >= min && value <= max
                ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]"));
    }

    /** A map whose keys encode to strings. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> input) {
                Map<String, T> fields = new LinkedHashMap<>();
                for (Map.Entry<K, V> entry : input.entrySet()) {
                    DataResult<String> key = keyCodec.encodeStart(ops, entry.getKey()).flatMap(ops::getStringValue);
                    if (key instanceof DataResult.Error<String> error) {
                        return DataResult.error(error.messageSupplier());
                    }
                    DataResult<T> value = valueCodec.encodeStart(ops, entry.getValue());
                    if (value instanceof DataResult.Error<T> error) {
                        return DataResult.error(error.messageSupplier());
                    }
                    fields.put(key.getOrThrow(), value.getOrThrow());
                }
                return DataResult.success(ops.createMap(fields));
            }

            @Override
            public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(fields -> {
                    Map<K, V> result = new LinkedHashMap<>();
                    for (Map.Entry<String, T> entry : fields.entrySet()) {
                        DataResult<K> key = keyCodec.parse(ops, ops.createString(entry.getKey()));
                        // The first bad entry fails the whole map with no partial result, and
                        // Map.copyOf leaves iteration order unspecified, where DataFixerUpper's
                        // decoded map keeps the input's order and can return the good entries as a
                        // partial value.
                        if (key instanceof DataResult.Error<K> error) {
                            return DataResult.error(error.messageSupplier());
                        }
                        DataResult<V> value = valueCodec.parse(ops, entry.getValue());
                        if (value instanceof DataResult.Error<V> error) {
                            return DataResult.error(() -> "Key " + entry.getKey() + ": " + error.message());
                        }
                        result.put(key.getOrThrow(), value.getOrThrow());
                    }
                    return DataResult.success(Map.copyOf(result));
                });
            }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
                List<T> values = new ArrayList<>(input.size());
                for (A value : input) {
                    DataResult<T> encoded = element.encodeStart(ops, value);
                    if (encoded instanceof DataResult.Error<T> error) {
                        return DataResult.error(error.messageSupplier());
                    }
                    values.add(encoded.getOrThrow());
                }
                return DataResult.success(ops.createList(values.stream()));
            }

            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> values = new ArrayList<>();
                    for (T item : (Iterable<T>) stream::iterator) {
                        DataResult<A> decoded = element.parse(ops, item);
                        // Stops at the first element that fails and keeps none of the others,
                        // where DataFixerUpper's list codec goes on past failed elements and
                        // returns the rest as a partial result.
                        if (decoded instanceof DataResult.Error<A> error) {
                            int index = values.size();
                            return DataResult.error(() -> "Element " + index + ": " + error.message());
                        }
                        values.add(decoded.getOrThrow());
                    }
                    return DataResult.success(List.copyOf(values));
                });
            }
        };
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> base = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) {
                return from.apply(input).map(value -> (A) value).flatMap(value -> base.encodeStart(ops, value));
            }

            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return base.parse(ops, input).flatMap(value -> to.apply(value).map(result -> (S) result));
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(value -> DataResult.success(to.apply(value)), value -> DataResult.success(from.apply(value)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        return flatXmap(to, value -> DataResult.success(from.apply(value)));
    }

    /** The check runs on both encode and decode. */
    default Codec<A> validate(Function<A, DataResult<A>> check) {
        return flatXmap(check, check);
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this);
    }

    /** A missing field decodes as empty; an empty value writes no field. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.optionalField(name, this);
    }

    /** A missing field decodes as the default; the default value writes no field. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.optionalField(name, this).xmap(
                value -> value.orElse(defaultValue),
                value -> value.equals(defaultValue) ? Optional.empty() : Optional.of(value));
    }

    /**
     * Writes the type key next to the fields of the type's map codec, and reads the type key first
     * to pick the codec for the rest.
     */
    default <V> Codec<V> dispatch(String typeKey, Function<? super V, ? extends A> type,
                                  Function<? super A, ? extends MapCodec<? extends V>> codec) {
        Codec<A> typeCodec = this;
        return new MapCodec<V>() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<Map<String, T>> encode(V input, DynamicOps<T> ops, Map<String, T> fields) {
                A typeValue = type.apply(input);
                DataResult<T> encodedType = typeCodec.encodeStart(ops, typeValue);
                if (encodedType instanceof DataResult.Error<T> error) {
                    return DataResult.error(error.messageSupplier());
                }
                fields.put(typeKey, encodedType.getOrThrow());
                return ((MapCodec<V>) codec.apply(typeValue)).encode(input, ops, fields);
            }

            @Override
            public <T> DataResult<V> decode(DynamicOps<T> ops, Map<String, T> fields) {
                T encodedType = fields.get(typeKey);
                if (encodedType == null) {
                    return DataResult.error(() -> "No key " + typeKey + " in " + fields.keySet());
                }
                return typeCodec.parse(ops, encodedType)
                        .flatMap(typeValue -> codec.apply(typeValue).decode(ops, fields).map(value -> (V) value));
            }
        }.codec();
    }
}
