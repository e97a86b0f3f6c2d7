/*
 * Keeps metadata for named animation clips and the motion curves sampled for them. A static block
 * builds LOOKUP from ORIGINAL plus the idle and bronze clips, then loads CURVES from a bundled
 * JSON resource. travel and groundLift sample those curves by clip name and time, and travel takes
 * each clip's duration from find.
 */
package dev.belnerix.alo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

public final class AloAnimations {
	public record Clip(String name, double seconds, boolean locomotion) {}

	public static final String IDLE = "Alo_Guard_Hold";
	public static final List<Clip> ORIGINAL = List.of(
			new Clip("Backflip_Sweep_Kick", 4.833333492279053, false),
			new Clip("Boxing_Practice", 6.833333492279053, false),
			new Clip("Punch_Forward_with_Both_Fists", 7 / 2.0, false),
			new Clip("Roundhouse_Kick", 2.7083332538604736, false),
			new Clip("Running", 0.6666666865348816, true),
			new Clip("Skill_01", 1.0833333730697632, false),
			new Clip("Walking", 1.0416666269302368, true));

	// Root motion and floor offset samples, filled in by Gson
	public static final class Curve {
		/**
		 * times pairs with the xyz rows, of which only x and z are read, and floorTimes pairs with
		 * floor. Each times array must be ascending and hold at least two samples for segment.
		 */
		double[] times;
		double[] floorTimes;
		double[] floor;
		double[][] xyz;
	}

	private static final Map<String, Clip> LOOKUP;
	private static final Map<String, Curve> CURVES;

	static {
		// The idle clip and both Dormant clips last 1 second and are flagged as locomotion; the
		// Awaken clips last 2 seconds. Both the "Alo" and "Ade" prefixes get a Dormant and an
		// Awaken clip.
		Map<String, Clip> entries = new HashMap<>();
		for (Clip clip : ORIGINAL) entries.put(clip.name(), clip);
		entries.put(IDLE, new Clip(IDLE, 1, true));
		for (String prefix : List.of("Alo", "Ade")) {
			entries.put(prefix + "_Bronze_Dormant", new Clip(prefix + "_Bronze_Dormant", 1, true));
			entries.put(prefix + "_Bronze_Awaken", new Clip(prefix + "_Bronze_Awaken", 2, false));
		}
		LOOKUP = Collections.unmodifiableMap(entries);
		CURVES = read();
	}

	public static final boolean CALL_CACHE = Boolean.parseBoolean(
			System.getProperty("belnerix.aloCallCache", "true"));

	/**
	 * When the "belnerix.aloCallCache" property is false, non-bronze names skip LOOKUP: idle gets
	 * a fresh Clip and other names use a linear search of ORIGINAL. An unknown name yields null
	 * either way.
	 */
	public static Clip find(String name) {
		if (!CALL_CACHE && !name.contains("_Bronze_")) {
			if (IDLE.equals(name)) return new Clip(IDLE, 1, true);
			return ORIGINAL.stream().filter(clip -> clip.name().equals(name)).findFirst().orElse(null);
		}
		return LOOKUP.get(name);
	}

	private static Map<String, Curve> read() {
		try (InputStream in = AloAnimations.class.getResourceAsStream(
				"/assets/belnerix/models/entity/alo/animation_motion.json")) {
			// A missing resource becomes an ExceptionInInitializerError, so the class fails to
			// initialise instead of running without curves.
			if (in == null) throw new IOException("Missing Alo motion audit");
			return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
					new TypeToken<Map<String, Curve>>() {}.getType());
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	// Index of the sample interval containing t, clamped to the valid range
	private static int segment(double[] times, double t) {
		int i = Arrays.binarySearch(times, t);
		// With times {0, 0.5, 1.0}, t = 0.7 gives 1, and t = 2.0 gives 2, which is clamped to 1 so
		// that i + 1 stays valid.
		return Math.max(0, Math.min(times.length - 2, i >= 0 ? i : -i - 2));
	}

	private static double lerp(double[] times, double[] values, double t) {
		int i = segment(times, t);
		// Clamping the fraction holds the end value outside the sampled range. With values {0, 2,
		// 4} and t = 0.7, a is 0.4 and the result is 2.8.
		double a = Math.max(0, Math.min(1, (t - times[i]) / (times[i + 1] - times[i])));
		return values[i] + (values[i + 1] - values[i]) * a;
	}

	// Horizontal root position at time t; the vertical component is dropped
	private static Vec3 root(Curve c, double t) {
		int i = segment(c.times, t);
		double a = Math.max(0, Math.min(1, (t - c.times[i]) / (c.times[i + 1] - c.times[i])));
		return new Vec3(c.xyz[i][0] + (c.xyz[i + 1][0] - c.xyz[i][0]) * a, 0,
				c.xyz[i][2] + (c.xyz[i + 1][2] - c.xyz[i][2]) * a);
	}

	public static Vec3 travel(String name, double time, boolean loop) {
		Curve c = CURVES.get(name);
		if (c == null) return Vec3.f_82478_;
		double duration = find(name).seconds();
		// Looping clips accumulate one full clip displacement per completed cycle
		long cycle = loop ? (long) Math.floor(Math.max(0, time) / duration) : 0;
		// For Running (about 0.667 s) at time 1.5 with loop, cycle is 2 and t is about 0.167.
		// Without loop, cycle is 0 and t is clamped to [0, duration].
		double t = loop ? Math.max(0, time) - cycle * duration : Math.min(duration, Math.max(0, time));
		Vec3 start = root(c, 0), end = root(c, duration);
		return root(c, t).m_82546_(start).m_82549_(end.m_82546_(start).m_82490_(cycle));
	}

	public static double groundLift(String name, double time) {
		boolean idle = IDLE.equals(name);
		// The idle pose reuses the first frame of the punch clip
		Curve c = CURVES.get(idle ? "Punch_Forward_with_Both_Fists" : name);
		if (c == null) return 0;
		// Only negative floor samples produce lift: a floor of -0.05 lifts by 0.05, while a floor
		// of 0.02 gives 0.
		return Math.max(0, -lerp(c.floorTimes, c.floor, idle ? 0 : time));
	}

	private AloAnimations() {}
}
