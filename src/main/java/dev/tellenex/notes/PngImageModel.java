/*
 * Checks that a byte array is a well-formed, size-limited PNG and returns its SHA-256 hex hash and
 * dimensions; it also holds the limits that chunked transfer relies on. validate first checks the
 * size and the 8-byte signature. It then walks every chunk, checking length bounds and CRC,
 * requiring IHDR first and only once, at least one IDAT, and IEND as the last chunk with nothing
 * after it. Only after this pass does it decode the image with ImageIO and compare the decoded
 * size with the header. Every failure is a ValidationException carrying a Reason, except a missing
 * SHA-256 provider.
 */
package dev.tellenex.notes;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Validates PNG images and defines their size and transfer limits.
 */
public final class PngImageModel {
    public static final int MAX_BYTES = 2 * 1024 * 1024;
    public static final int MAX_DIMENSION = 512;
    public static final int MAX_IMAGES_PER_AUTHOR = 32;
    public static final int MAX_IMAGES_GLOBAL = 256;
    public static final int NETWORK_CHUNK_BYTES = 24 * 1024;
    /**
     * Ceiling division: 2,097,152 / 24,576 is 85.33, which rounds up to 86 chunks.
     */
    public static final int MAX_NETWORK_CHUNKS =
            (MAX_BYTES + NETWORK_CHUNK_BYTES - 1) / NETWORK_CHUNK_BYTES;

    private static final byte[] SIGNATURE = {
            (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'
    };
    private static final Pattern HASH = Pattern.compile("[0-9a-f]{64}");

    private PngImageModel() {
    }

    public static Metadata validate(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            throw invalid(Reason.EMPTY);
        }
        if (bytes.length > MAX_BYTES) {
            throw invalid(Reason.TOO_LARGE);
        }
        // The 8 signature bytes, a 25-byte IHDR chunk and a 12-byte IEND chunk sum to 45, so
        // shorter input cannot hold them. This check also keeps hasSignature from indexing past
        // the end.
        if (bytes.length < 45 || !hasSignature(bytes)) {
            throw invalid(Reason.NOT_PNG);
        }

        int offset = SIGNATURE.length;
        int width = 0;
        int height = 0;
        boolean sawHeader = false;
        boolean sawImageData = false;
        boolean sawEnd = false;
        while (offset < bytes.length) {
            // Every chunk needs 12 bytes of framing: 4 for the length, 4 for the type and 4 for
            // the CRC.
            if (bytes.length - offset < 12) {
                throw invalid(Reason.MALFORMED);
            }
            // The length is read as unsigned, so a length with the top bit set is refused here
            // instead of turning negative after the int cast.
            long rawLength = readUnsignedInt(bytes, offset);
            if (rawLength > MAX_BYTES) {
                throw invalid(Reason.MALFORMED);
            }
            int length = (int) rawLength;
            int type = readInt(bytes, offset + 4);
            int dataOffset = offset + 8;
            // This is computed as a long, and the chunk, CRC included, must end within the array.
            long next = (long) dataOffset + length + 4L;
            if (next > bytes.length) {
                throw invalid(Reason.MALFORMED);
            }
            // The CRC covers the 4 type bytes and the data, not the length field.
            if (!validCrc(bytes, offset + 4, 4 + length, dataOffset + length)) {
                throw invalid(Reason.MALFORMED);
            }
            // The first chunk must be a 13-byte IHDR, and any later IHDR is refused, so exactly
            // one header exists.
            if (!sawHeader) {
                if (type != chunkType("IHDR") || length != 13) {
                    throw invalid(Reason.MALFORMED);
                }
                width = readInt(bytes, dataOffset);
                height = readInt(bytes, dataOffset + 4);
                // Each side must be 1 to 512. readInt returns a signed int, so a width with the
                // top bit set is negative and fails the first test.
                if (width < 1 || height < 1
                        || width > MAX_DIMENSION || height > MAX_DIMENSION) {
                    throw invalid(Reason.INVALID_DIMENSIONS);
                }
                validateHeaderFields(bytes, dataOffset);
                sawHeader = true;
            } else if (type == chunkType("IHDR")) {
                throw invalid(Reason.MALFORMED);
            }
            if (type == chunkType("IDAT")) {
                sawImageData = true;
            }
            // IEND must be empty and must end at the last byte, so trailing data is refused.
            // Because next then equals the length, the loop also ends here.
            if (type == chunkType("IEND")) {
                if (length != 0 || next != bytes.length) {
                    throw invalid(Reason.MALFORMED);
                }
                sawEnd = true;
            }
            // next is at most bytes.length at this point, so the cast keeps its value.
            offset = (int) next;
        }
        if (!sawHeader || !sawImageData || !sawEnd) {
            throw invalid(Reason.MALFORMED);
        }
        try {
            // A full decode catches corrupt compressed data that the chunk walk cannot see. A null
            // result, or a size that differs from IHDR, is treated as MALFORMED.
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image == null || image.getWidth() != width || image.getHeight() != height) {
                throw invalid(Reason.MALFORMED);
            }
        } catch (IOException exception) {
            throw new ValidationException(Reason.MALFORMED, exception);
        }
        return new Metadata(sha256(bytes), width, height, bytes.length);
    }

    public static boolean validHash(String hash) {
        return hash != null && HASH.matcher(hash).matches();
    }

    public static int chunkCount(int byteCount) {
        if (byteCount < 1 || byteCount > MAX_BYTES) {
            throw new IllegalArgumentException("PNG byte count is outside the supported range");
        }
        // Example: 24,576 bytes gives 1 chunk, and 24,577 bytes gives 2.
        return (byteCount + NETWORK_CHUNK_BYTES - 1) / NETWORK_CHUNK_BYTES;
    }

    private static boolean hasSignature(byte[] bytes) {
        for (int index = 0; index < SIGNATURE.length; index++) {
            if (bytes[index] != SIGNATURE[index]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the five IHDR bytes that follow width and height. Allowed bit depths depend on the
     * color type: type 0 takes 1, 2, 4, 8 or 16; types 2, 4 and 6 take 8 or 16; type 3 takes 1 to
     * 8. Compression and filter must be 0, and interlace must be 0 or 1.
     */
    private static void validateHeaderFields(byte[] bytes, int dataOffset) {
        int bitDepth = Byte.toUnsignedInt(bytes[dataOffset + 8]);
        int colorType = Byte.toUnsignedInt(bytes[dataOffset + 9]);
        int compression = Byte.toUnsignedInt(bytes[dataOffset + 10]);
        int filter = Byte.toUnsignedInt(bytes[dataOffset + 11]);
        int interlace = Byte.toUnsignedInt(bytes[dataOffset + 12]);
        boolean validDepth = switch (colorType) {
            case 0 -> bitDepth == 1 || bitDepth == 2 || bitDepth == 4
                    || bitDepth == 8 || bitDepth == 16;
            case 2, 4, 6 -> bitDepth == 8 || bitDepth == 16;
            case 3 -> bitDepth == 1 || bitDepth == 2 || bitDepth == 4 || bitDepth == 8;
            default -> false;
        };
        if (!validDepth || compression != 0 || filter != 0
                || (interlace != 0 && interlace != 1)) {
            throw invalid(Reason.MALFORMED);
        }
    }

    private static boolean validCrc(byte[] bytes, int start, int length, int crcOffset) {
        CRC32 crc = new CRC32();
        crc.update(bytes, start, length);
        return crc.getValue() == readUnsignedInt(bytes, crcOffset);
    }

    /**
     * Packs the four ASCII letters big-endian, the same way readInt reads the type field, so a
     * type such as "IHDR" compares as one int.
     */
    private static int chunkType(String type) {
        return (type.charAt(0) << 24) | (type.charAt(1) << 16)
                | (type.charAt(2) << 8) | type.charAt(3);
    }

    private static int readInt(byte[] bytes, int offset) {
        return (Byte.toUnsignedInt(bytes[offset]) << 24)
                | (Byte.toUnsignedInt(bytes[offset + 1]) << 16)
                | (Byte.toUnsignedInt(bytes[offset + 2]) << 8)
                | Byte.toUnsignedInt(bytes[offset + 3]);
    }

    /**
     * Widens to long so values at or above 2^31 stay positive, which the length bound and the
     * comparison with CRC32.getValue need.
     */
    private static long readUnsignedInt(byte[] bytes, int offset) {
        return Integer.toUnsignedLong(readInt(bytes, offset));
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(bytes)
            );
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    private static ValidationException invalid(Reason reason) {
        return new ValidationException(reason);
    }

    public enum Reason {
        EMPTY,
        TOO_LARGE,
        NOT_PNG,
        INVALID_DIMENSIONS,
        MALFORMED
    }

    /**
     * The message is "Invalid PNG: " plus the lowercase reason, for example "Invalid PNG:
     * too_large". reason() lets callers branch on the cause without parsing the message.
     */
    public static final class ValidationException extends IllegalArgumentException {
        private final Reason reason;

        public ValidationException(Reason reason) {
            super("Invalid PNG: " + reason.name().toLowerCase());
            this.reason = reason;
        }

        public ValidationException(Reason reason, Throwable cause) {
            super("Invalid PNG: " + reason.name().toLowerCase(), cause);
            this.reason = reason;
        }

        public Reason reason() {
            return reason;
        }
    }

    /**
     * hash is the 64-char lowercase hex SHA-256 of the raw bytes, the same form that validHash and
     * JournalPngPage accept.
     */
    public record Metadata(String hash, int width, int height, int byteCount) {}
}
