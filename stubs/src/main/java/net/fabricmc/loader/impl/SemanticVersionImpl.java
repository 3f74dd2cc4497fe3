// Stand-in for Fabric Loader's version implementation: numeric parts, prerelease and build metadata.
package net.fabricmc.loader.impl;

import java.util.Arrays;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;

public final class SemanticVersionImpl implements Version {
    private final String text;
    private final int[] components;
    private final String[] prerelease;

    private SemanticVersionImpl(String text, int[] components, String[] prerelease) {
        this.text = text;
        this.components = components;
        this.prerelease = prerelease;
    }

    /**
     * Text that is not a dotted numeric version throws here; Fabric Loader's Version.parse falls
     * back to a plain string version instead, so a mod version it would accept makes the mod scan
     * in FabricLoaderImpl fail.
     */
    public static SemanticVersionImpl parse(String text) throws VersionParsingException {
        if (text == null || text.isEmpty() || !text.strip().equals(text)) {
            throw new VersionParsingException("Version must be a non-empty string without surrounding spaces: " + text);
        }
        String rest = text;
        int plus = rest.indexOf('+');
        if (plus >= 0) {
            String build = rest.substring(plus + 1);
            if (build.isEmpty() || build.chars().anyMatch(Character::isWhitespace)) {
                throw new VersionParsingException("Invalid build metadata in version: " + text);
            }
            rest = rest.substring(0, plus);
        }
        String[] pre = new String[0];
        int dash = rest.indexOf('-');
        if (dash >= 0) {
            String preText = rest.substring(dash + 1);
            pre = preText.split("\\.", -1);
            for (String part : pre) {
                if (part.isEmpty() || !part.matches("[0-9A-Za-z-]+")) {
                    throw new VersionParsingException("Invalid prerelease in version: " + text);
                }
            }
            rest = rest.substring(0, dash);
        }
        String[] parts = rest.split("\\.", -1);
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].isEmpty() || !parts[i].chars().allMatch(c -> c >= '0' && c <= '9')) {
                throw new VersionParsingException("Invalid version component '" + parts[i] + "' in: " + text);
            }
            try {
                numbers[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException exception) {
                throw new VersionParsingException("Version component too large in: " + text);
            }
        }
        return new SemanticVersionImpl(text, numbers, pre);
    }

    @Override
    public String getFriendlyString() {
        return text;
    }

    @Override
    public int compareTo(Version other) {
        if (!(other instanceof SemanticVersionImpl that)) {
            return text.compareTo(other.getFriendlyString());
        }
        int length = Math.max(components.length, that.components.length);
        for (int i = 0; i < length; i++) {
            int mine = i < components.length ? components[i] : 0;
            int theirs = i < that.components.length ? that.components[i] : 0;
            if (mine != theirs) {
                return Integer.compare(mine, theirs);
            }
        }
        // A release ranks above any prerelease of the same numbers.
        if (prerelease.length == 0 || that.prerelease.length == 0) {
            return Boolean.compare(prerelease.length == 0, that.prerelease.length == 0);
        }
        for (int i = 0; i < Math.min(prerelease.length, that.prerelease.length); i++) {
            int result = comparePrerelease(prerelease[i], that.prerelease[i]);
            if (result != 0) {
                return result;
            }
        }
        return Integer.compare(prerelease.length, that.prerelease.length);
    }

    private static int comparePrerelease(String left, String right) {
        boolean leftNumeric = left.chars().allMatch(Character::isDigit);
        boolean rightNumeric = right.chars().allMatch(Character::isDigit);
        if (leftNumeric && rightNumeric) {
            return new java.math.BigInteger(left).compareTo(new java.math.BigInteger(right));
        }
        if (leftNumeric != rightNumeric) {
            return leftNumeric ? -1 : 1;
        }
        return left.compareTo(right);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SemanticVersionImpl that
                && Arrays.equals(normalized(), that.normalized())
                && Arrays.equals(prerelease, that.prerelease);
    }

    private int[] normalized() {
        int end = components.length;
        while (end > 1 && components[end - 1] == 0) end--;
        return Arrays.copyOf(components, end);
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(normalized()) + Arrays.hashCode(prerelease);
    }

    @Override
    public String toString() {
        return text;
    }
}
