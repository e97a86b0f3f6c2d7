/*
 * Reads a JSON object holding a samples array and a seconds length once, at class initialization,
 * and turns a time into a value by linear interpolation between neighbouring samples. A missing or
 * unreadable resource fails class initialization.
 */
package dev.belnerix.orion;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Root-motion samples for Orion's rise, read from a bundled JSON resource. */
public final class OrionRiseMotion {
    private static final JsonObject DATA = load();

    private static JsonObject load() {
        try (InputStream in = OrionRiseMotion.class.getResourceAsStream("/assets/belnerix/orion/rise_motion.json")) {
            if (in == null) throw new IOException("Missing rise root samples");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) { throw new ExceptionInInitializerError(e); }
    }

    /** Linearly interpolated root advance at the given time, clamped to the sampled range. */
    public static double advance(double seconds) {
        JsonArray samples = DATA.getAsJsonArray("samples");
        // Time becomes a fractional index spread over the array; for example, 5 samples over 2
        // seconds at 0.75s gives index 1.5, halfway between samples 1 and 2.
        double index = Math.max(0D, Math.min(samples.size() - 1,
            seconds / DATA.get("seconds").getAsDouble() * (samples.size() - 1)));
        int i = (int) index;
        // At the last index j equals i and blend is 0, so the last sample is returned unchanged.
        int j = Math.min(i + 1, samples.size() - 1);
        double blend = index - i;
        return samples.get(i).getAsDouble() * (1D - blend) + samples.get(j).getAsDouble() * blend;
    }

    /**
     * Evaluating at the full length lands on the last index, which gives the final sample.
     */
    public static double finalAdvance() { return advance(DATA.get("seconds").getAsDouble()); }

    private OrionRiseMotion() {}
}
