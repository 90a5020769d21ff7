/*
 * Static factory for the three embed styles used in bot replies. Success and error embeds carry
 * only a coloured description, while info embeds add a title; each call builds a new MessageEmbed.
 */
package xyz.privalia.wldc.discord;

import java.awt.Color;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.MessageEmbed;

public class EmbedUtils {
    /**
     * Fixed RGB colours shared by every embed of a kind; none of them is read from config.
     */
    private static final Color SUCCESS_COLOR = new Color(67, 181, 129);  // green
    private static final Color ERROR_COLOR = new Color(240, 71, 71);     // red
    private static final Color INFO_COLOR = new Color(114, 137, 218);    // blue

    public static MessageEmbed createSuccessEmbed(String description) {
        return new EmbedBuilder()
            .setColor(SUCCESS_COLOR)
            .setDescription(description)
            .build();
    }

    public static MessageEmbed createErrorEmbed(String description) {
        return new EmbedBuilder()
            .setColor(ERROR_COLOR)
            .setDescription(description)
            .build();
    }

    public static MessageEmbed createInfoEmbed(String title, String description) {
        return new EmbedBuilder()
            .setColor(INFO_COLOR)
            .setTitle(title)
            .setDescription(description)
            .build();
    }
}
