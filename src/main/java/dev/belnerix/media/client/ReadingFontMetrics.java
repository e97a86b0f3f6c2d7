/*
 * Computes, once per font id, a ratio between a TrueType font's summed glyph advances and the
 * value the client renderer returns for the same string, and caches it in SCALES. body() and
 * heading() go through scale(), which returns 1 when modernui is not loaded and otherwise calls
 * measure on the first request for an id. measure reads the font's JSON, loads the TTF named by
 * its first provider into off-heap memory for STB, and sums advances for a sample string. Every
 * early exit and every exception yields 1. A reload listener registered on the mod bus clears the
 * cache, so the next call measures again against the new resources.
 */
package dev.belnerix.media.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.stb.STBTTFontinfo;
import org.lwjgl.stb.STBTruetype;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.LoggerFactory;

/**
 * Compares the advance of the reading fonts' TTF files, taken from their JSON
 * providers, with the advance the active renderer produces for the same text,
 * and caches the ratio per font. A missing, malformed or unusable font keeps
 * the renderer scale unchanged. The cache is cleared on resource reload.
 */
@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ReadingFontMetrics {
    /**
     * Holds one ratio per font id, including the 1 returned on failure, so a font that fails is
     * not measured again until the next resource reload clears the map.
     */
    private static final Map<ResourceLocation, Float> SCALES = new HashMap<>();

    public static float body() {
        return scale(ReadingFonts.BODY);
    }

    /** Scale for the heading font. */
    public static float heading() { return scale(ReadingFonts.HEADING); }

    /**
     * The modernui check comes before the cache lookup, so nothing is stored while that mod is
     * absent.
     */
    private static float scale(ResourceLocation id) {
        if (!ModList.get().isLoaded("modernui"))
            return 1f; // without Modern UI the renderer scale is left unchanged
        return SCALES.computeIfAbsent(id, ReadingFontMetrics::measure);
    }

    private static float measure(ResourceLocation id) {
        Minecraft minecraft = Minecraft.m_91087_();
        ByteBuffer buffer = null;
        // An id ns:name resolves to ns:font/name.json; only the first entry of its providers array
        // is considered.
        try (BufferedReader reader = minecraft.m_91098_().m_215597_(new ResourceLocation(
                id.m_135827_(), "font/" + id.m_135815_() + ".json"))) {
            JsonArray providers = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("providers");
            if (providers.isEmpty()) return 1f;
            JsonObject provider = providers.get(0).getAsJsonObject();
            if (!provider.get("type").getAsString().equals("ttf")) return 1f;

            // The provider's file value ns:x.ttf is read from ns:font/x.ttf.
            ResourceLocation file = new ResourceLocation(provider.get("file").getAsString());
            float size = provider.get("size").getAsFloat();
            byte[] bytes;
            try (InputStream stream = minecraft.m_91098_()
                    .m_215595_(new ResourceLocation(file.m_135827_(), "font/" + file.m_135815_()))) {
                bytes = stream.readAllBytes();
            }
            // STB reads from direct memory, so the bytes are copied into an off-heap buffer; flip
            // sets its limit to the byte count, and the finally block frees it on every path,
            // including the early returns below.
            buffer = MemoryUtil.memAlloc(bytes.length);
            buffer.put(bytes).flip();
            try (STBTTFontinfo font = STBTTFontinfo.malloc();
                    MemoryStack stack = MemoryStack.stackPush()) {
                if (!STBTruetype.stbtt_InitFont(font, buffer)) return 1f;
                // Converts the font's own units into pixels at the size given by the provider, so
                // the reference sum is in the same units as the renderer's result.
                float rasterScale = STBTruetype.stbtt_ScaleForPixelHeight(font, size);
                float reference = 0f;
                IntBuffer advance = stack.mallocInt(1);
                IntBuffer left = stack.mallocInt(1);
                StringBuilder representative = new StringBuilder();
                String sampled = "天地神明英雄命运圣泉归途战斗知识";
                // fall back to Latin sample text when the font covers too few of the Han glyphs
                if (sampled.codePoints().filter(cp -> STBTruetype.stbtt_FindGlyphIndex(font, cp) != 0).count() < 8)
                    sampled = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz0123456789";
                // Glyphs missing from the font are skipped, and representative collects exactly
                // the code points that were summed, so both sides measure the same string.
                for (int cp : sampled.codePoints().toArray()) {
                    if (STBTruetype.stbtt_FindGlyphIndex(font, cp) == 0) continue;
                    STBTruetype.stbtt_GetCodepointHMetrics(font, cp, advance, left);
                    reference += advance.get(0) * rasterScale;
                    representative.appendCodePoint(cp);
                }
                if (representative.isEmpty()) return 1f;

                // The string is styled with this font id, so the renderer measures it in the same
                // font as the reference.
                float actual = minecraft.f_91062_.m_92865_().m_92384_(Component.m_237113_(representative.toString())
                        .m_130938_(style -> style.m_131150_(id)));
                // For example, reference 120 and actual 100 give 1.2, which is kept; 0.4 or 3.5
                // fall outside the allowed range and give 1; 1.03 is within 0.04 of 1 and is
                // snapped to 1.
                float scale = actual > 0 ? reference / actual : 1f;
                if (!Float.isFinite(scale) || scale < 0.5f || scale > 3f) return 1f;
                if (Math.abs(scale - 1f) < 0.04f) scale = 1f; // treat near-equal advances as identical
                LoggerFactory.getLogger("belnerix/ReadingFontMetrics").info(
                        "Reading font {}: referenceAdvance={}, rendererAdvance={}, localScale={}",
                        id, reference, actual, scale);
                return scale;
            }
        } catch (Exception failure) {
            LoggerFactory.getLogger("belnerix/ReadingFontMetrics")
                    .warn("Could not measure reading font {}; preserving renderer scale", id, failure);
            return 1f;
        } finally {
            if (buffer != null) MemoryUtil.memFree(buffer);
        }
    }

    /**
     * Registered on the mod bus; each resource reload empties SCALES, so ratios are measured again
     * against the reloaded fonts.
     */
    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) manager -> SCALES.clear());
    }

    private ReadingFontMetrics() {
    }
}
