/*
 * Registers every custom play-phase payload this mod exchanges with Fabric's payload type
 * registry, pairing each type identifier with the stream codec that writes and reads it.
 * Clientbound registrations cover state and challenges sent from server to client; serverbound
 * registrations cover client requests, answers and uploads. After the protocol is declared, one
 * event-sync publisher is built and published in the module context's service registry, and the
 * initialization is logged. The module reports the id "network" and lists "core" as its only
 * dependency.
 */
package dev.tellenex.network;

import dev.tellenex.core.TellenexModule;
import dev.tellenex.core.ModuleContext;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

/**
 * Declares and registers the shared network payload protocol.
 */
public final class NetworkModule implements TellenexModule {
	@Override
	public String id() {
		return "network";
	}

	@Override
	public List<String> dependencies() {
		return List.of("core");
	}

	@Override
	public void initialize(ModuleContext context) {
		// Each payload type is registered for one direction only, and its TYPE and CODEC come from
		// the payload class itself, so the wire layout lives in one place.
		PayloadTypeRegistry.clientboundPlay()
			.register(EventStatePayload.TYPE, EventStatePayload.CODEC);
		PayloadTypeRegistry.clientboundPlay()
			.register(ClimateStatePayload.TYPE, ClimateStatePayload.CODEC);
		PayloadTypeRegistry.clientboundPlay()
			.register(RadiationStatePayload.TYPE, RadiationStatePayload.CODEC);
		PayloadTypeRegistry.clientboundPlay()
			.register(DrunkennessStatePayload.TYPE, DrunkennessStatePayload.CODEC);
		PayloadTypeRegistry.clientboundPlay()
			.register(OceanBoundaryStatePayload.TYPE, OceanBoundaryStatePayload.CODEC);
		PayloadTypeRegistry.clientboundPlay()
			.register(ThermometerScreenPayload.TYPE, ThermometerScreenPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay()
			.register(RestraintStatePayload.TYPE, RestraintStatePayload.CODEC);
		// The first serverbound type: restraint actions travel from client to server, while
		// restraint state above travels from server to client.
		PayloadTypeRegistry.serverboundPlay()
			.register(RestraintInputPayload.TYPE, RestraintInputPayload.CODEC);
		// The integrity check is a pair: the challenge is clientbound and the response is
		// registered serverbound further down.
		PayloadTypeRegistry.clientboundPlay()
			.register(ClientIntegrityChallengePayload.TYPE, ClientIntegrityChallengePayload.CODEC);
		PayloadTypeRegistry.clientboundPlay()
			.register(RulesStatePayload.TYPE, RulesStatePayload.CODEC);
		PayloadTypeRegistry.serverboundPlay()
			.register(ClientIntegrityResponsePayload.TYPE, ClientIntegrityResponsePayload.CODEC);
		// The auth exchange alternates directions: hello, signature, bind and password proof are
		// serverbound, while challenge, password challenge and status are clientbound.
		PayloadTypeRegistry.serverboundPlay()
			.register(AuthHelloPayload.TYPE, AuthHelloPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay()
			.register(AuthChallengePayload.TYPE, AuthChallengePayload.CODEC);
		PayloadTypeRegistry.serverboundPlay()
			.register(AuthSignaturePayload.TYPE, AuthSignaturePayload.CODEC);
		PayloadTypeRegistry.serverboundPlay()
			.register(AuthBindPayload.TYPE, AuthBindPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay()
			.register(AuthPasswordChallengePayload.TYPE, AuthPasswordChallengePayload.CODEC);
		PayloadTypeRegistry.serverboundPlay()
			.register(AuthPasswordProofPayload.TYPE, AuthPasswordProofPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay()
			.register(AuthStatusPayload.TYPE, AuthStatusPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay()
			.register(VersionHelloPayload.TYPE, VersionHelloPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay()
			.register(VersionRequirementPayload.TYPE, VersionRequirementPayload.CODEC);
		// PNG traffic is split: upload chunks and requests go to the server, while transfer chunks
		// and operation results go to the client.
		PayloadTypeRegistry.serverboundPlay()
			.register(PngUploadChunkPayload.TYPE, PngUploadChunkPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay()
			.register(PngRequestPayload.TYPE, PngRequestPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay()
			.register(PngTransferChunkPayload.TYPE, PngTransferChunkPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay()
			.register(PngOperationResultPayload.TYPE, PngOperationResultPayload.CODEC);

		// One instance is registered under both the interface and the concrete class, so lookups
		// by either key return the same object and share whatever state it holds.
		var publisher = new FabricEventSyncPublisher();
		context.services()
			.register(EventSyncPublisher.class, publisher);
		context.services()
			.register(FabricEventSyncPublisher.class, publisher);
		context.logger()
			.info("Initialized Tellenex module: {}", id());
	}
}
