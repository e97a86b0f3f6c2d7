/*
 * Builds name and tooltip text for forged items according to tier. Suffixes and highlighted
 * phrases get a per-character red gradient that shifts with the clock and is tagged with MARKER.
 * Tier-specific translation variants replace the base ones when they exist, and extra power
 * sections come from a JSON table loaded once when the class initialises. text marks bracketed
 * spans with red, lines splits a component into styled lines, and additions puts both together for
 * every table entry whose minimum tier is met.
 */
package dev.belnerix.titan;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.belnerix.forge.ForgeTierText;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;

public final class TitanTooltip {
    private static final Map<String, List<Addition>> ADDITIONS = new HashMap<>();
    static {
        // Any failure here, including a missing resource, stops the class from initialising; each
        // entry maps a form/group key to additions that each have a key and a minimum tier.
        try (InputStream in = TitanTooltip.class.getResourceAsStream("/assets/belnerix/titan/tooltip_additions.json")) {
            JsonObject root = JsonParser.parseReader(new InputStreamReader(Objects.requireNonNull(in), StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                ArrayList<Addition> list = new ArrayList<>();
                for (JsonElement element : entry.getValue().getAsJsonArray()) {
                    JsonObject obj = element.getAsJsonObject();
                    list.add(new Addition(obj.get("key").getAsString(), obj.get("minimum").getAsInt()));
                }
                ADDITIONS.put(entry.getKey(), List.copyOf(list));
            }
        } catch (IOException e) { throw new ExceptionInInitializerError(e); }
    }
    private record Addition(String key, int minimum) {}
    public static final String MARKER = "belnerix:titan_ruby";
    public static Component red(String text) {
        MutableComponent out = Component.m_237119_();
        int[] codePoints = text.codePoints().toArray();
        // The phase completes one cycle every 4000 ms, and each character lags by 0.22 rad, so the
        // wave travels along the text.
        double phase = (System.currentTimeMillis() % 4000L) / 4000.0 * Math.PI * 2.0;
        for (int i = 0; i < codePoints.length; i++) {
            double wave = (Math.sin(phase - i * .22) + 1.0) * .5;
            // Red stays at 255, while green moves from 55 to 125 and blue from 65 to 125 as wave
            // goes from 0 to 1.
            int g = (int) (55.0 + 70.0 * wave), b = (int) (65.0 + 60.0 * wave);
            out.m_7220_(Component.m_237113_(new String(Character.toChars(codePoints[i])))
                    .m_130938_(style -> style.m_178520_(0xFF0000 | g << 8 | b).m_131138_(MARKER)));
        }
        return out;
    }
    public static String suffix(ItemStack stack) {
        int tier = TitanForgeLevel.level(stack);
        return tier == 0 ? "" : " " + Component.m_237110_("titan.belnerix.suffix", tier == 1 ? "I" : "II").getString();
    }
    public static Component name(ItemStack stack, Component base) {
        String suffix = suffix(stack);
        // The plain-text ending is checked so an already suffixed name does not get the suffix
        // twice.
        return suffix.isEmpty() || base.getString().endsWith(suffix) ? base : base.m_6881_().m_7220_(red(suffix));
    }
    public static Component unname(ItemStack stack, Component base) {
        String suffix = suffix(stack), text = base.getString();
        // Undoes name by cutting the trailing suffix, then rebuilding the rest as one literal that
        // keeps only the root component's style.
        return suffix.isEmpty() || !text.endsWith(suffix) ? base : Component.m_237113_(text.substring(0, text.length() - suffix.length())).m_130948_(base.m_7383_());
    }
    public static Component text(ItemStack stack, String key, Object... args) {
        int tier = TitanForgeLevel.level(stack);
        // Untiered stacks without arguments go through ForgeTierText, and with arguments they use
        // a plain translation.
        if (tier == 0) return args.length == 0 ? ForgeTierText.text(stack, key) : Component.m_237110_(key, args);
        String variant = key + ".titan." + tier;
        MutableComponent translated = Component.m_237110_(variant, args);
        // A missing translation renders as its own key, so an equal string means no tier variant
        // exists and the base key is used.
        if (translated.getString().equals(variant)) return Component.m_237110_(key, args);
        String value = translated.getString();
        MutableComponent result = Component.m_237119_();
        // Text between the white square brackets is drawn in the animated ruby colour.
        int start = 0;
        while (start < value.length()) {
            int open = value.indexOf('\u27e6', start);
            if (open < 0) { result.m_130946_(value.substring(start)); break; }
            result.m_130946_(value.substring(start, open));
            int close = value.indexOf('\u27e7', open);
            // An unclosed bracket is emitted as plain text from the bracket to the end.
            if (close < 0) { result.m_130946_(value.substring(open)); break; }
            result.m_7220_(red(value.substring(open + 1, close)));
            start = close + 1;
        }
        return result;
    }
    /**
     * Splits a component at newline characters into lines, keeping each fragment's style and
     * applying color only where a fragment has none; blank lines are dropped, so a text of a, an
     * empty line, then b yields two lines.
     */
    public static List<Component> lines(Component body, int color) {
        List<Component> out = new ArrayList<>();
        // A one-element array lets the visitor lambda replace the current line.
        MutableComponent[] line = { Component.m_237119_() };
        body.m_7451_((style, text) -> {
            String[] parts = text.split("\n", -1);
            for (int index = 0; index < parts.length; index++) {
                if (index > 0) { if (!line[0].getString().isBlank()) out.add(line[0]); line[0] = Component.m_237119_(); }
                if (!parts[index].isEmpty()) line[0].m_7220_(Component.m_237113_(parts[index]).m_130948_(style.m_131135_() == null ? style.m_178520_(color) : style));
            }
            // Returning empty makes the visitor continue through every fragment.
            return Optional.empty();
        }, Style.f_131099_);
        if (!line[0].getString().isBlank()) out.add(line[0]);
        return out;
    }
    public static void additions(ItemStack stack, String form, String group, List<Component> out) {
        int tier = TitanForgeLevel.level(stack);
        if (tier == 0) return;
        // Entries below their minimum tier are skipped; each entry that passes adds a bold red
        // title, then the tier-specific body split into lines.
        for (Addition addition : ADDITIONS.getOrDefault(form + "/" + group, List.of())) if (tier >= addition.minimum) {
            out.add(red(Component.m_237115_("titan.power." + addition.key + ".title").getString()).m_6881_().m_130938_(style -> style.m_131136_(true)));
            out.addAll(lines(red(Component.m_237115_("titan.power." + addition.key + ".body." + tier).getString()), 0xFF6070));
        }
    }
    private TitanTooltip() {}
}
