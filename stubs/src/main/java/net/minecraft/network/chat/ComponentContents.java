// Stand-in for Minecraft's ComponentContents: the own text of a component (literal or translated).
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The plain text, translated where the contents is a translation key. */
    String resolve();
}
