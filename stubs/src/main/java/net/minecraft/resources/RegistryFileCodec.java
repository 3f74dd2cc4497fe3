// Stand-in for Minecraft's RegistryFileCodec: writes and reads a registry entry as its id (e.g. "minecraft:plains").
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.data.registries.VanillaRegistries;

public final class RegistryFileCodec {
    private RegistryFileCodec() {
    }

    /** Reading fills the vanilla data registries first, so their entries can be named. */
    public static <E> Codec<Holder<E>> create(ResourceKey<? extends Registry<E>> registryKey) {
        return Codec.STRING.comapFlatMap(text -> {
            Identifier id = Identifier.tryParse(text);
            if (id == null) {
                return DataResult.error(() -> "Not an id: " + text);
            }
            VanillaRegistries.bootstrap();
            Registry<E> registry = MappedRegistry.of(registryKey);
            return registry.get(id)
                    .<DataResult<Holder<E>>>map(DataResult::success)
                    .orElseGet(() -> DataResult.error(() -> "Unknown " + registryKey.identifier() + " entry: " + text));
        }, holder -> holder.unwrapKey()
                .map(key -> key.identifier().toString())
                .orElseThrow(() -> new IllegalStateException("Entry of " + registryKey.identifier() + " has no id")));
    }
}
