/*
 * Registers a client-side command that reports or changes four accessibility strengths stored by
 * ClientAccessibility. With no arguments it prints all four current values. With a setting name
 * and a strength it builds a replacement settings object through the matching with-method and
 * passes it to ClientAccessibility.update. It then echoes the new value, and all values are shown
 * with two decimals.
 */
package dev.tellenex.client;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.tellenex.clientconfig.AccessibilitySettings;

import java.util.Locale;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.network.chat.Component;

public final class AccessibilityClientCommands {
    private AccessibilityClientCommands() {
    }

    public static void register() {
        // The tree is attached through the registration callback, so it is added each time the
        // client command dispatcher fires that event rather than once at startup.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
                ClientCommands.literal("anathemaaccessibility")
                        .executes(context -> status(context.getSource()))
                        .then(setting("flashes", Setting.FLASHES))
                        .then(setting("shake", Setting.SHAKE))
                        .then(setting("distortion", Setting.DISTORTION))
                        .then(setting("sound", Setting.SOUND))
        ));
    }

    /**
     * Builds the "<name> <strength>" branch; Brigadier's argument bounds reject strengths below 0
     * or above 1 while parsing, so update only ever receives values in 0..1.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> setting(String name, Setting setting) {
        return ClientCommands.literal(name)
                .then(ClientCommands.argument("strength", DoubleArgumentType.doubleArg(0, 1))
                        .executes(context -> update(
                                context.getSource(),
                                setting,
                                DoubleArgumentType.getDouble(context, "strength")
                        )));
    }

    private static int status(FabricClientCommandSource source) {
        AccessibilitySettings value = ClientAccessibility.settings();
        source.sendFeedback(Component.translatable(
                "message.tellenex.accessibility.status",
                format(value.flashIntensity()),
                format(value.cameraShakeIntensity()),
                format(value.visualDistortionIntensity()),
                format(value.atmosphericSoundVolume())
        ));
        // A return of 1 tells Brigadier the command succeeded.
        return 1;
    }

    private static int update(FabricClientCommandSource source, Setting setting, double value) {
        AccessibilitySettings current = ClientAccessibility.settings();
        // The switch expression has no default, so adding a Setting constant without a matching
        // case is a compile error rather than a silent no-op.
        AccessibilitySettings replacement = switch (setting) {
            case FLASHES -> current.withFlashIntensity(value);
            case SHAKE -> current.withCameraShakeIntensity(value);
            case DISTORTION -> current.withVisualDistortionIntensity(value);
            case SOUND -> current.withAtmosphericSoundVolume(value);
        };
        ClientAccessibility.update(replacement);
        // The feedback echoes the requested value and the setting's translated name; it does not
        // re-read the stored settings.
        source.sendFeedback(Component.translatable(
                "message.tellenex.accessibility.updated",
                Component.translatable(setting.translationKey),
                format(value)
        ));
        return 1;
    }

    private static String format(double value) {
        // Locale.ROOT keeps the decimal separator a period whatever the player's locale, so 0.5
        // prints as "0.50".
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Maps each subcommand to the translation key used to name it in the update feedback.
     */
    private enum Setting {
        FLASHES("message.tellenex.accessibility.flashes"),
        SHAKE("message.tellenex.accessibility.shake"),
        DISTORTION("message.tellenex.accessibility.distortion"),
        SOUND("message.tellenex.accessibility.sound");

        private final String translationKey;

        Setting(String translationKey) {
            this.translationKey = translationKey;
        }
    }
}
