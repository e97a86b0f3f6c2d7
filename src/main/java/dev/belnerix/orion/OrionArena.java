/*
 * Holds an arena's named anchor points, an ascent path, a facing yaw and two radii, and
 * round-trips them through an NBT compound. The world method maps a local offset into world
 * coordinates around origin. load replaces every field from a tag in the layout save writes. It
 * clamps the radii and falls back to the zero vector for absent or malformed points.
 */
package dev.belnerix.orion;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

public final class OrionArena {
	public Vec3 origin = Vec3.f_82478_, rest = Vec3.f_82478_, stand = Vec3.f_82478_, perch = Vec3.f_82478_,
			landing = Vec3.f_82478_, center = Vec3.f_82478_, trigger = Vec3.f_82478_;
	public final List<Vec3> ascent = new ArrayList<>();
	public float yaw;
	public double radius = 48, triggerRadius = 12;
	public boolean configured;
	public Vec3 world(Vec3 local) {
		// Rotates the offset about the vertical axis by the negated yaw in radians, then adds
		// origin; with yaw 90, local (1,0,0) ends up at about origin plus (0,0,1).
		return origin.m_82549_(local.m_82524_((float) -Math.toRadians(yaw)));
	}

	/**
	 * Each point is stored as a three-element list of doubles in x, y, z order, which get reads
	 * back.
	 */
	private static void put(CompoundTag tag, String name, Vec3 point) {
		ListTag list = new ListTag();
		list.add(DoubleTag.m_128500_(point.f_82479_));
		list.add(DoubleTag.m_128500_(point.f_82480_));
		list.add(DoubleTag.m_128500_(point.f_82481_));
		tag.m_128365_(name, list);
	}

	private static Vec3 get(CompoundTag tag, String name) {
		// 6 = list of double tags
		ListTag list = tag.m_128437_(name, 6);
		// Anything other than exactly three doubles becomes the zero vector, including a missing
		// key (read as an empty list), so loading never fails on an absent point.
		return list.size() == 3
				? new Vec3(list.m_128772_(0), list.m_128772_(1), list.m_128772_(2))
				: Vec3.f_82478_;
	}
	public CompoundTag save() {
		CompoundTag t = new CompoundTag();
		t.m_128379_("Configured", configured);
		t.m_128350_("Yaw", yaw);
		t.m_128347_("Radius", radius);
		t.m_128347_("TriggerRadius", triggerRadius);
		put(t, "Origin", origin);
		put(t, "Rest", rest);
		put(t, "Stand", stand);
		put(t, "Perch", perch);
		put(t, "Landing", landing);
		put(t, "Center", center);
		put(t, "Trigger", trigger);
		ListTag list = new ListTag();
		for (Vec3 p : ascent) {
			CompoundTag entry = new CompoundTag();
			// Each ascent point is wrapped in its own compound under "Point" so load can reuse get
			// on each entry.
			put(entry, "Point", p);
			list.add(entry);
		}
		t.m_128365_("Ascent", list);
		return t;
	}
	public void load(CompoundTag t) {
		configured = t.m_128471_("Configured");
		yaw = t.m_128457_("Yaw");
		// Clamps to 16..128; a missing key reads as 0 and so becomes 16, and a missing
		// TriggerRadius likewise becomes 2.
		radius = Math.max(16, Math.min(128, t.m_128459_("Radius")));
		triggerRadius = Math.max(2, Math.min(48, t.m_128459_("TriggerRadius")));
		origin = get(t, "Origin");
		rest = get(t, "Rest");
		stand = get(t, "Stand");
		perch = get(t, "Perch");
		landing = get(t, "Landing");
		center = get(t, "Center");
		trigger = get(t, "Trigger");
		// Cleared first so repeated loads replace the path instead of appending to it.
		ascent.clear();
		// 10 = list of compound tags
		for (Tag entry : t.m_128437_("Ascent", 10)) {
			ascent.add(get((CompoundTag) entry, "Point"));
		}
	}
}
