/*
 * Builds the sword item's tooltip as styled lines appended to a caller-supplied list, without
 * reading any item state. append resolves text from keys under PREFIX and colours section headings
 * per character with gradient and the time-based auroraColor. Each ability is rendered through
 * ability and highlightNumbers.
 */
package dev.belnerix;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class SwordLore {
	private static final String PREFIX = "tooltip.belnerix.lore.";
	private static final int TEXT = 0xC2CCDC, MUTED = 0x8494AD;
	private static final int[] AURORA = {0x8FE7FF, 0xDBCCFF, 0xFAE5B4, 0xB1D9FF};
	// Matches numbers such as "12", "+3.5" or "40%" so they can be highlighted
	private static final java.util.regex.Pattern NUMBER =
			java.util.regex.Pattern.compile("\\+?\\d+(?:\\.\\d+)?%?");

	private SwordLore() {}

	/**
	 * Abilities appear in a fixed order: five under the main-hand heading and four under the blade
	 * heading, each with its own accent. The quote is split on newlines so that each line becomes
	 * its own italic component.
	 */
	public static void append(List<Component> lines) {
		lines.add(Component.m_237115_(PREFIX + "subtitle")
				.m_130938_(style -> style.m_178520_(0xB2BCE0).m_131155_(true)));
		lines.add(Component.m_237119_());
		lines.add(gradient(Component.m_237115_(PREFIX + "mainhand").getString(), false));
		ability(lines, "hesperides", 0xEBD08C);
		ability(lines, "nemea", 0xE8B479);
		ability(lines, "hermes", 0x8BD7ED);
		ability(lines, "olympus", 0xE7A9CA);
		ability(lines, "hebe", 0xBBABE9);
		lines.add(Component.m_237119_());
		lines.add(gradient(Component.m_237115_(PREFIX + "blade").getString(), false));
		ability(lines, "ares", 0xECA39B);
		ability(lines, "achilles", 0xAEC7EE);
		ability(lines, "artemis", 0xA5DFC7);
		ability(lines, "omphalos", 0xC7B5F5);
		lines.add(Component.m_237119_());
		for (String line : Component.m_237115_(PREFIX + "quote").getString().split("\n"))
			lines.add(Component.m_237113_(line).m_130938_(
					style -> style.m_178520_(0xB7AED5).m_131155_(true)));
	}

	/**
	 * Unlike the spear tooltip, the flavor text is appended only when it resolves to a non-empty
	 * string, so an ability can omit it. Effect lines are indented two spaces and highlighted in
	 * the heading's colour.
	 */
	private static void ability(List<Component> lines, String id, int color) {
		MutableComponent heading = Component.m_237115_(PREFIX + id + ".name")
				.m_130938_(style -> style.m_178520_(color).m_131136_(true));
		String flavor = Component.m_237115_(PREFIX + id + ".flavor").getString();
		if (!flavor.isEmpty()) {
			heading.m_7220_(Component.m_237113_(flavor).m_130938_(
					style -> style.m_178520_(MUTED).m_131136_(false)));
		}
		lines.add(heading);
		for (String effectLine : Component.m_237115_(PREFIX + id + ".effect").getString().split("\n"))
			lines.add(highlightNumbers("  " + effectLine, color));
	}

	/**
	 * Text outside NUMBER matches is drawn in TEXT, and each match is drawn in the accent colour
	 * and bold. "Heals 40% over 5 seconds" becomes five pieces: "Heals ", "40%", " over ", "5" and
	 * " seconds".
	 */
	private static Component highlightNumbers(String text, int accent) {
		MutableComponent line = Component.m_237119_();
		java.util.regex.Matcher matcher = NUMBER.matcher(text);
		int start = 0;
		while (matcher.find()) {
			line.m_7220_(Component.m_237113_(text.substring(start, matcher.start())).m_130938_(
					style -> style.m_178520_(TEXT)));
			line.m_7220_(Component.m_237113_(matcher.group()).m_130938_(
					style -> style.m_178520_(accent).m_131136_(true)));
			start = matcher.end();
		}
		return line.m_7220_(Component.m_237113_(text.substring(start)).m_130938_(
				style -> style.m_178520_(TEXT)));
	}

	/**
	 * Returns a packed 0xRRGGBB colour. With four AURORA entries, a phase of 0.6 gives position
	 * 2.4, index 2 and blend 0.4, eased to 0.352, which mixes entries 2 and 3. Index 3 wraps
	 * around to blend with entry 0.
	 */
	public static int auroraColor(double offset) {
		// Cycles through the palette every 8 seconds
		double phase = (((Util.m_137550_() % 8000L) / 8000.0) + offset) % 1.0;
		double position = phase * AURORA.length;
		int index = (int) position;
		double blend = position - index;
		// Smoothstep easing between neighbouring palette colours
		blend = blend * blend * (3.0 - 2.0 * blend);
		int first = AURORA[index];
		int second = AURORA[(index + 1) % AURORA.length];
		int r = (int) (((first >> 16) & 0xFF) * (1.0 - blend) + ((second >> 16) & 0xFF) * blend);
		int g = (int) (((first >> 8) & 0xFF) * (1.0 - blend) + ((second >> 8) & 0xFF) * blend);
		int b = (int) ((first & 0xFF) * (1.0 - blend) + (second & 0xFF) * blend);
		return (r << 16) | (g << 8) | b;
	}

	/**
	 * Each code point gets its own component, bold or plain as requested, coloured by
	 * auroraColor(i * 0.018).
	 */
	public static Component gradient(String text, boolean bold) {
		MutableComponent result = Component.m_237119_();
		int[] characters = text.codePoints().toArray();
		for (int i = 0; i < characters.length; i++) {
			int color = auroraColor(i * 0.018);
			result.m_7220_(Component.m_237113_(new String(Character.toChars(characters[i]))).m_130938_(
					style -> style.m_178520_(color).m_131136_(bold)));
		}
		return result;
	}
}
