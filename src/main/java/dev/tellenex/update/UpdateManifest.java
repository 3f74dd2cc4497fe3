/*
 * Turns a JSON update manifest into a record, checks its field shapes and produces the bytes its
 * release signature covers. parse reads every required field, then validateShape applies fixed
 * limits, so a manifest returned by parse has passed them. canonicalBytes writes the fields in
 * declaration order, with big-endian numbers and length-prefixed UTF-8 strings, and
 * decodedSignature returns the raw signature bytes.
 */
package dev.tellenex.update;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;

public record UpdateManifest(
	int schema,
	String modId,
	String channel,
	String version,
	int protocolVersion,
	String minecraft,
	String minimumLoader,
	String minimumFabricApi,
	String url,
	long size,
	String sha256,
	String publishedAt,
	String keyId,
	String signature
) {
	public static UpdateManifest parse(String json) {
		JsonObject object = JsonParser.parseString(json).getAsJsonObject();
		UpdateManifest manifest = new UpdateManifest(
			requiredInt(object, "schema"), requiredString(object, "modId"), requiredString(object, "channel"),
			requiredString(object, "version"), requiredInt(object, "protocolVersion"),
			requiredString(object, "minecraft"), requiredString(object, "minimumLoader"),
			requiredString(object, "minimumFabricApi"), requiredString(object, "url"),
			requiredLong(object, "size"), requiredString(object, "sha256"),
			requiredString(object, "publishedAt"), requiredString(object, "keyId"),
			requiredString(object, "signature")
		);
		manifest.validateShape();
		return manifest;
	}

	// Bytes covered by the release signature; the signature field itself is not included.
	public byte[] canonicalBytes() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Any change to field order or framing changes the signed bytes, so existing
			// signatures stop matching; for example, "tellenex" is written as the 4-byte length 8
			// followed by its 8 bytes.
			out.writeInt(schema);
			write(out, modId); write(out, channel); write(out, version); out.writeInt(protocolVersion);
			write(out, minecraft); write(out, minimumLoader); write(out, minimumFabricApi);
			write(out, url); out.writeLong(size); write(out, sha256); write(out, publishedAt); write(out, keyId);
			out.flush();
			return bytes.toByteArray();
		} catch (IOException impossible) {
			// ByteArrayOutputStream does not throw on write, so this path is not expected.
			throw new IllegalStateException(impossible);
		}
	}

	public byte[] decodedSignature() {
		return Base64.getDecoder().decode(signature);
	}

	private void validateShape() {
		// schema must be exactly 1 and modId exactly "tellenex"; the length caps bound each string
		// before it is used further.
		if (schema != 1 || !"tellenex".equals(modId) || protocolVersion < 1 || size < 1
			|| !sha256.matches("[0-9a-f]{64}") || url.length() > 2048 || signature.length() > 256
			|| keyId.length() > 128 || version.length() > 128 || channel.length() > 32) {
			throw new IllegalArgumentException("Invalid update manifest fields");
		}
		// These two calls run only for their exceptions: a bad base64 signature or a non-ISO-8601
		// timestamp makes parse throw.
		Base64.getDecoder().decode(signature);
		Instant.parse(publishedAt);
	}

	private static void write(DataOutputStream out, String value) throws IOException {
		byte[] encoded = value.getBytes(StandardCharsets.UTF_8);
		out.writeInt(encoded.length);
		out.write(encoded);
	}

	private static String requiredString(JsonObject object, String name) {
		// Any JSON primitive is accepted, so a number or boolean comes back as its text, e.g. 5
		// becomes "5".
		if (!object.has(name) || !object.get(name).isJsonPrimitive()) throw new IllegalArgumentException("Missing " + name);
		return object.get(name).getAsString();
	}

	private static int requiredInt(JsonObject object, String name) {
		if (!object.has(name)) throw new IllegalArgumentException("Missing " + name);
		// Unlike requiredString, the element type is not checked first; a value that cannot be
		// read as a number makes getAsInt throw instead.
		return object.get(name).getAsInt();
	}

	private static long requiredLong(JsonObject object, String name) {
		if (!object.has(name)) throw new IllegalArgumentException("Missing " + name);
		return object.get(name).getAsLong();
	}
}
