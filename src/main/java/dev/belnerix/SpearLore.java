/*
 * Builds the spear item's tooltip by appending styled lines to a caller-supplied list. append
 * chooses a form from the stack and resolves text from keys under P. Section headings go through
 * gradient, whose per-character colours come from the time-based color, and ability effect text
 * goes through numbers.
 */
package dev.belnerix;

import dev.belnerix.combat.SpearArmorEvents;
import dev.belnerix.combat.SpearCombatEvents;
import dev.belnerix.relics.ForgedSpear;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

public final class SpearLore {
	private static final String P = "tooltip.belnerix.spear.";
	// Matches numbers such as "12", "+3.5" or "40%" so they can be highlighted
	private static final java.util.regex.Pattern NUMBER = java.util.regex.Pattern.compile("\\+?\\d+(?:\\.\\d+)?%?");
	private static final int[] GOLD = {0xF1D58D, 0xFFF1CD, 0xD8C1EF, 0xE7B965};
	private static final int[] SILVER = {0xB6C6DA, 0xE3D9BD, 0xC7D5E4, 0xB9ABB9};

	private SpearLore() {}

	/**
	 * The cast fails unless the stack holds an AchillesSpearItem. Awakened outranks forged: form
	 * is "true" when awakened, "forged" only when forged but not awakened, and "false" otherwise.
	 * The same form string prefixes the subtitle, stats, thrust and quote keys.
	 */
	public static void append(ItemStack stack, List<Component> lines) {
		boolean awakened = ((AchillesSpearItem) stack.m_41720_()).isAwakened();
		boolean forged = ForgedSpear.isForged(stack);
		String form = awakened ? "true" : forged ? "forged" : "false";
		lines.add(Component.m_237115_(P + form + ".subtitle").m_130938_(style -> style.m_131155_(true).m_178520_(0xBFAE99)));
		lines.add(Component.m_237119_());

		Component mode = Component.m_237115_(P + "mode." + (AchillesSpearItem.isSweep(stack) ? "sweep" : "thrust"));
		lines.add(gradient(Component.m_237110_(P + "stance", mode).getString(), true, awakened));
		lines.add(Component.m_237115_(P + "switch").m_130938_(style -> style.m_178520_(0x8793A5)));
		lines.add(Component.m_237119_());

		lines.add(gradient(Component.m_237115_(P + "mainhand").getString(), false, awakened));
		ability(lines, "legacy", form + ".stats", 0xD8C193);
		if (awakened) ability(lines, "heel", "heel.effect", 0xDA9DA4);
		lines.add(Component.m_237119_());

		lines.add(gradient(Component.m_237115_(P + "blade").getString(), false, awakened));
		// The heading key depends only on awakening, while the effect key also adds ".native" when
		// SpearArmorEvents.usesNativeShred() is true, giving keys such as "forged.thrust.native".
		ability(lines, awakened ? "true.thrust" : "thrust", form + (SpearArmorEvents.usesNativeShred() ? ".thrust.native" : ".thrust"), 0xBBCDDF);
		ability(lines, "sweep", awakened ? "true.sweep.effect" : forged ? "forged.sweep.effect" : "sweep.effect", 0xE5CE98);
		if (awakened) {
			ability(lines, "oath", "oath.effect", 0xDEC09E);
			// The combo value is scaled by 10 before formatting, so a combo of 3 shows 30.
			lines.add(numbers("  " + Component.m_237110_(P + "combo", SpearCombatEvents.combo(stack) * 10).getString(), 0xFFE3A6));
			lines.add(Component.m_237115_(P + "combo.reset").m_130938_(style -> style.m_178520_(0x8793A5)));
		} else {
			lines.add(Component.m_237119_());
			lines.add(gradient(Component.m_237115_(P + "trial").getString(), false, false));
			lines.add(numbers(Component.m_237115_(P + "trial.effect").getString(), 0xD8C193));
			lines.add(Component.m_237115_(P + "trial.preserve").m_130938_(style -> style.m_178520_(0x8793A5)));
		}

		lines.add(Component.m_237119_());
		lines.add(Component.m_237115_(P + form + ".quote").m_130938_(style -> style.m_178520_(0xC0ACBF).m_131155_(true)));
	}

	/**
	 * The flavor text is appended to the bold heading even when it resolves to empty. Each
	 * newline-separated effect line is indented two spaces and number-highlighted in the same
	 * accent.
	 */
	private static void ability(List<Component> lines, String id, String effect, int accent) {
		MutableComponent heading = Component.m_237115_(P + id + ".name").m_130938_(style -> style.m_178520_(accent).m_131136_(true));
		heading.m_7220_(Component.m_237115_(P + id + ".flavor")
				.m_130938_(style -> style.m_178520_(0x8C98AC).m_131136_(false)));
		lines.add(heading);
		for (String line : Component.m_237115_(P + effect).getString().split("\n")) lines.add(numbers("  " + line, accent));
	}

	/**
	 * Alternates plain and accent pieces around each NUMBER match, then appends the tail. "Deals
	 * +3.5 damage" yields "Deals ", "+3.5" and " damage"; text with no match becomes one plain
	 * piece.
	 */
	private static Component numbers(String text, int accent) {
		MutableComponent line = Component.m_237119_();
		java.util.regex.Matcher matcher = NUMBER.matcher(text);
		int start = 0;
		while (matcher.find()) {
			line.m_7220_(Component.m_237113_(text.substring(start, matcher.start())).m_130938_(style -> style.m_178520_(0xCDD1DA)));
			line.m_7220_(Component.m_237113_(matcher.group()).m_130938_(style -> style.m_178520_(accent).m_131136_(true)));
			start = matcher.end();
		}
		return line.m_7220_(Component.m_237113_(text.substring(start)).m_130938_(style -> style.m_178520_(0xCDD1DA)));
	}

	/**
	 * Returns a packed 0xRRGGBB colour. Callers here pass non-negative offsets, which keeps index
	 * within the palette. A phase of 0.3 gives position 1.2, index 1 and mix 0.2, eased to 0.104,
	 * so the result is about 90% palette[1] and 10% palette[2]. The last entry blends back into
	 * the first.
	 */
	public static int color(double offset, boolean awakened) {
		int[] palette = awakened ? GOLD : SILVER;
		// Cycles through the palette every 8 seconds
		double position = ((Util.m_137550_() % 8000L) / 8000.0 + offset) % 1.0 * palette.length;
		int index = (int) position;
		double mix = position - index;
		// Smoothstep easing between neighbouring palette colours
		mix = mix * mix * (3 - 2 * mix);
		int first = palette[index];
		int second = palette[(index + 1) % palette.length];
		int r = (int) (((first >> 16) & 255) * (1 - mix) + ((second >> 16) & 255) * mix);
		int g = (int) (((first >> 8) & 255) * (1 - mix) + ((second >> 8) & 255) * mix);
		int blue = (int) ((first & 255) * (1 - mix) + (second & 255) * mix);
		return r << 16 | g << 8 | blue;
	}

	/**
	 * Iterates code points so that a surrogate pair keeps one colour. Characters sit 0.018 of a
	 * cycle apart, so a 20-character heading spans about 1.4 palette steps.
	 */
	public static Component gradient(String text, boolean bold, boolean awakened) {
		MutableComponent result = Component.m_237119_();
		int[] chars = text.codePoints().toArray();
		for (int i = 0; i < chars.length; i++) {
			int color = color(i * 0.018, awakened);
			result.m_7220_(Component.m_237113_(new String(Character.toChars(chars[i]))).m_130938_(style -> style.m_178520_(color).m_131136_(bold)));
		}
		return result;
	}
}
