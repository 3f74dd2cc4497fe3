package dev.tellenex.auth;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Device keys are Ed25519, sent as Base64 X.509 text. Both sides build the signed and the proven
 * bytes here, so client and server always agree on them.
 */
public final class AuthCryptography {
    private static final String DEVICE_DOMAIN = "tellenex-auth-device";
    private static final String PASSWORD_DOMAIN = "tellenex-auth-password";

    private AuthCryptography() {
    }

    /**
     * Bad Base64 throws IllegalArgumentException; a key that is not Ed25519 X.509 throws
     * GeneralSecurityException.
     */
    public static PublicKey decodePublicKey(String base64X509) throws GeneralSecurityException {
        return KeyFactory.getInstance("Ed25519")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64X509)));
    }

    /**
     * SHA-256 of the encoded public key as 64 lowercase hex characters.
     */
    public static String deviceHash(byte[] encodedPublicKey) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(encodedPublicKey));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * The bytes the device key signs: a domain tag, the protocol, then each field length-prefixed
     * so field boundaries stay unambiguous, and the nonce last.
     */
    public static byte[] canonicalPayload(int protocol, String serverId, String account, String deviceHash, byte[] nonce) {
        return canonical(false, DEVICE_DOMAIN, protocol, serverId, account, deviceHash, false, nonce);
    }

    /**
     * The bytes the password proof covers. The registration flag is part of them, so a login
     * proof can never pass as a registration proof or the other way round.
     */
    public static byte[] canonicalPasswordChallenge(int protocol, String serverId, String account, String deviceHash,
                                                    boolean registration, byte[] nonce) {
        return canonical(true, PASSWORD_DOMAIN, protocol, serverId, account, deviceHash, registration, nonce);
    }

    /**
     * False on any error, including a null key, a null signature or a malformed one.
     */
    public static boolean verify(PublicKey publicKey, byte[] data, byte[] signature) {
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(publicKey);
            verifier.update(data);
            return verifier.verify(signature);
        } catch (GeneralSecurityException | RuntimeException exception) {
            return false;
        }
    }

    /**
     * HMAC-SHA256 keyed with the 32-byte verifier, so the result is always 32 bytes. A verifier
     * of any other length throws IllegalArgumentException.
     */
    public static byte[] passwordProof(byte[] verifier32, byte[] canonical) {
        if (verifier32 == null || verifier32.length != 32 || canonical == null) {
            throw new IllegalArgumentException("Password verifier must be 32 bytes");
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(verifier32, "HmacSHA256"));
            return mac.doFinal(canonical);
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("HmacSHA256 is unavailable", exception);
        }
    }

    private static byte[] canonical(boolean withRegistration, String domain, int protocol, String serverId, String account,
                                    String deviceHash, boolean registration, byte[] nonce) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            write(out, domain);
            out.writeInt(protocol);
            write(out, serverId);
            write(out, account);
            write(out, deviceHash);
            if (withRegistration) {
                out.writeBoolean(registration);
            }
            out.writeInt(nonce.length);
            out.write(nonce);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException impossible) {
            // ByteArrayOutputStream does not throw IOException.
            throw new IllegalStateException(impossible);
        }
    }

    private static void write(DataOutputStream out, String value) throws IOException {
        byte[] encoded = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(encoded.length);
        out.write(encoded);
    }
}
