// Stand-in for Fabric API's payload type registry: codecs kept by payload id for one direction.
package net.fabricmc.fabric.impl.networking;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistryImpl implements PayloadTypeRegistry<RegistryFriendlyByteBuf> {
    /**
     * Only the two play directions exist here; Fabric API also keeps payload registries for the
     * configuration phase.
     */
    public static final PayloadTypeRegistryImpl CLIENTBOUND_PLAY = new PayloadTypeRegistryImpl("clientbound play");
    public static final PayloadTypeRegistryImpl SERVERBOUND_PLAY = new PayloadTypeRegistryImpl("serverbound play");

    private final String direction;
    private final Map<Identifier, StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload>> codecs =
            new ConcurrentHashMap<>();

    private PayloadTypeRegistryImpl(String direction) {
        this.direction = direction;
    }

    /**
     * This returns nothing, while Fabric API's register returns the type paired with its codec.
     */
    @Override
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
                                                         StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalArgumentException("Packet type " + type.id() + " is already registered for " + direction);
        }
    }

    /** The codec of a payload id, or null when the id is not registered in this direction. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> StreamCodec<? super RegistryFriendlyByteBuf, T> codec(Identifier id) {
        return (StreamCodec<? super RegistryFriendlyByteBuf, T>) codecs.get(id);
    }

    public boolean contains(Identifier id) {
        return codecs.containsKey(id);
    }

    @Override
    public String toString() {
        return direction;
    }
}
