/*
 * Stores each player's first arrival point in each of the overworld, nether, end and sanctuary
 * dimensions, plus a chosen destination, in per-server saved data. Event hooks and `available`
 * call `record` to fill in arrivals. `cycle` steps the choice through the reachable dimensions.
 * `travel` teleports the player to the chosen dimension: the overworld uses the respawn or world
 * spawn, and any other dimension uses the stored first arrival. `safeArrival` then looks for a
 * clear spot nearby.
 */
package dev.belnerix.pegasus;

import dev.belnerix.sanctuary.SanctuaryKeys;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class PegasusTravel extends SavedData {
	/**
	 * First position and facing seen in one dimension; reused as the landing point and rotation
	 * for later trips there.
	 */
	private record Arrival(Vec3 point, float yaw, float pitch) {}
	/**
	 * Fixed cycling order, and the only dimensions that are ever recorded, loaded or selectable.
	 */
	private static final List<ResourceKey<Level>> ORDER = List.of(Level.f_46428_, Level.f_46429_, Level.f_46430_, SanctuaryKeys.LEVEL);
	private final Map<UUID, Map<ResourceKey<Level>, Arrival>> visits = new HashMap<>();
	/**
	 * Players with no entry here fall back to their current dimension in `selected(ServerPlayer)`.
	 */
	private final Map<UUID, ResourceKey<Level>> selected = new HashMap<>();

	/**
	 * One shared instance per server, created empty or rebuilt by `load` under the name
	 * "belnerix_pegasus_travel".
	 */
	public static PegasusTravel get(MinecraftServer server) {
		return server.m_129783_().m_8895_().m_164861_(PegasusTravel::load, PegasusTravel::new, "belnerix_pegasus_travel");
	}
	public void record(ServerPlayer player) {
		// Ignores dimensions outside ORDER and non-finite positions, so no bad point is ever
		// stored.
		if (!ORDER.contains(player.m_9236_().m_46472_()) || !PegasusFlight.finite(player.m_20182_())) return;
		Map<ResourceKey<Level>, Arrival> list = visits.computeIfAbsent(player.m_20148_(), id -> new HashMap<>());
		// Only the first arrival is kept, and the data is marked dirty only when a new entry is
		// added, not on every call.
		if (!list.containsKey(player.m_9236_().m_46472_())) {
			list.put(player.m_9236_().m_46472_(), new Arrival(player.m_20182_(), player.m_146908_(), player.m_146909_()));
			m_77762_();
		}
	}
	public List<ResourceKey<Level>> available(ServerPlayer player) {
		// Recording first makes the current dimension count as visited. The overworld needs no
		// visit. A dimension whose level the server does not return is dropped, and results keep
		// ORDER's order.
		record(player);
		return ORDER.stream().filter(dimension -> player.f_8924_.m_129880_(dimension) != null
			&& (dimension == Level.f_46428_ || visits.getOrDefault(player.m_20148_(), Map.of()).containsKey(dimension))).toList();
	}
	public ResourceKey<Level> selected(ServerPlayer player) {
		ResourceKey<Level> value = selected.getOrDefault(player.m_20148_(), player.m_9236_().m_46472_());
		// A stale or unreachable choice falls back to the current dimension, which may itself be
		// missing from the available list.
		return available(player).contains(value) ? value : player.m_9236_().m_46472_();
	}
	public Vec3 first(ServerPlayer player, ResourceKey<Level> dimension) {
		Arrival a = visits.getOrDefault(player.m_20148_(), Map.of()).get(dimension);
		return a == null ? null : a.point();
	}
	public static void cycle(ServerPlayer player) {
		PegasusLedger ledger = PegasusLedger.get(player.f_8924_);
		// Refuses to change destination while the ledger entry already holds an entity.
		if (ledger.entry(player.m_20148_()).entity != null) {
			player.m_5661_(Component.m_237115_("message.belnerix.pegasus.already"), true); return;
		}
		PegasusTravel data = get(player.f_8924_);
		List<ResourceKey<Level>> list = data.available(player);
		if (list.isEmpty()) return;
		ResourceKey<Level> current = data.selected(player);
		int index = list.indexOf(current);
		// Wraps around: with [overworld, nether, sanctuary] and current nether, index 1 gives
		// sanctuary; from sanctuary, (2+1)%3 gives overworld. If current is not in the list,
		// indexOf gives -1, so (−1+1) picks the first entry.
		ResourceKey<Level> next = list.get((index + 1) % list.size());
		data.selected.put(player.m_20148_(), next);
		data.m_77762_();
		player.m_5661_(Component.m_237110_("message.belnerix.pegasus.destination", name(next)), true);
	}
	public static Component name(ResourceKey<Level> dimension) {
		return Component.m_237115_("dimension.belnerix.pegasus." + (dimension == Level.f_46428_ ? "overworld" : dimension == Level.f_46429_ ? "nether" : dimension == Level.f_46430_ ? "end" : "olympus"));
	}
	public static boolean travel(ServerPlayer player) {
		PegasusTravel data = get(player.f_8924_);
		ResourceKey<Level> destination = data.selected(player);
		// Already there: nothing to do, reported as success.
		if (destination.equals(player.m_9236_().m_46472_())) return true;
		ServerLevel level = player.f_8924_.m_129880_(destination);
		if (level == null) return false;
		Arrival recorded = data.visits.getOrDefault(player.m_20148_(), Map.of()).get(destination);
		// Non-overworld trips need a recorded arrival to land at.
		if (destination != Level.f_46428_ && recorded == null) return false;
		// Overworld trips keep the current yaw and level the pitch; other dimensions restore the
		// recorded rotation below.
		float yaw = player.m_146908_(), pitch = 0;
		Vec3 anchor;
		if (destination == Level.f_46428_) {
			// The respawn position is used only when the player's respawn dimension is the
			// overworld. If it cannot be resolved, the level's spawn position is used instead.
			BlockPos respawn = player.m_8963_().equals(Level.f_46428_) ? player.m_8961_() : null;
			anchor = respawn == null ? Vec3.m_82539_(level.m_220360_())
				: Player.m_36130_(level, respawn, player.m_8962_(), player.m_8964_(), true).orElse(Vec3.m_82539_(level.m_220360_()));
		} else {
			anchor = recorded.point();
			yaw = recorded.yaw();
			pitch = recorded.pitch();
		}
		Vec3 safe = safeArrival(player, level, anchor);
		if (safe == null) {
			player.m_5661_(Component.m_237115_("message.belnerix.pegasus.destination_blocked"), true);
			return false;
		}
		player.m_8999_(level, safe.f_82479_, safe.f_82480_, safe.f_82481_, yaw, pitch);
		// Clears velocity and fall distance so the player does not carry motion or fall damage
		// into the new dimension.
		player.m_20256_(Vec3.f_82478_);
		player.f_19789_ = 0;
		PegasusService.fallGrace(player);
		// Records the arrival in case this is the first visit; existing entries are left
		// unchanged.
		data.record(player);
		return player.m_9236_() == level;
	}
	// Searches offsets around the anchor for a spot where a mounted pegasus fits without collisions or liquid.
	public static Vec3 safeArrival(ServerPlayer player, ServerLevel level, Vec3 anchor) {
		// Rejects anchors that are not finite, lie within 2 blocks of the bottom or 5 of the top
		// build limit, or fall outside the world border.
		if (!PegasusFlight.finite(anchor) || anchor.f_82480_ < level.m_141937_() + 2 || anchor.f_82480_ > level.m_151558_() - 5 || !level.m_6857_().m_61937_(BlockPos.m_274446_(anchor))) return null;
		// Offsets run along the axes only, up to 3 blocks out, nearest first; there are no
		// diagonals.
		int[][] offsets = {{0,0},{1,0},{-1,0},{0,1},{0,-1},{2,0},{-2,0},{0,2},{0,-2},{3,0},{-3,0},{0,3},{0,-3}};
		// Heights prefer staying level, then going slightly up, then down. That gives 11 × 13 =
		// 143 candidates, and the first one that fits wins.
		for (int dy : new int[]{0,1,2,-1,-2,3,4,-3,-4,5,6}) for (int[] offset : offsets) {
			Vec3 q = anchor.m_82520_(offset[0], dy, offset[1]);
			if (q.f_82480_ < level.m_141937_() + 2 || q.f_82480_ > level.m_151558_() - 5) continue;
			// Loads the chunk before the collision and liquid checks read its blocks.
			level.m_46865_(BlockPos.m_274446_(q));
			// A 1.3-wide, 3.4-tall box around the candidate, sized for rider plus mount.
			AABB mount = new AABB(q.f_82479_ - 0.65, q.f_82480_, q.f_82481_ - 0.65, q.f_82479_ + 0.65, q.f_82480_ + 3.4, q.f_82481_ + 0.65);
			if (level.m_6857_().m_61935_(mount) && level.m_45756_(null, mount) && !level.m_46855_(mount)) return q;
		}
		return null;
	}
	/**
	 * Dimension change, login and respawn all record the player's current arrival point.
	 */
	@SubscribeEvent public static void entered(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player) get(player.f_8924_).record(player); }
	@SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) { if (event.getEntity() instanceof ServerPlayer player) get(player.f_8924_).record(player); }
	@SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent event) { if (event.getEntity() instanceof ServerPlayer player) get(player.f_8924_).record(player); }
	private static PegasusTravel load(CompoundTag tag) {
		PegasusTravel result = new PegasusTravel();
		for (Tag row : tag.m_128437_("Players", 10)) {
			CompoundTag playerTag = (CompoundTag) row;
			// Rows without an owner UUID are skipped.
			if (!playerTag.m_128403_("Owner")) continue;
			UUID id = playerTag.m_128342_("Owner");
			HashMap<ResourceKey<Level>, Arrival> map = new HashMap<>();
			for (Tag value : playerTag.m_128437_("Visits", 10)) {
				CompoundTag visitTag = (CompoundTag) value;
				ResourceLocation location = ResourceLocation.m_135820_(visitTag.m_128461_("Dimension"));
				// Unparseable dimension names are skipped rather than failing the whole load.
				if (location == null) continue;
				ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, location);
				Vec3 point = new Vec3(visitTag.m_128459_("X"), visitTag.m_128459_("Y"), visitTag.m_128459_("Z"));
				// Entries outside ORDER or with non-finite coordinates are dropped, so loaded data
				// keeps the same rules as `record`.
				if (ORDER.contains(dimension) && PegasusFlight.finite(point)) map.put(dimension, new Arrival(point, visitTag.m_128457_("Yaw"), visitTag.m_128457_("Pitch")));
			}
			// The player's map is stored even when it ends up empty.
			result.visits.put(id, map);
			ResourceLocation choice = ResourceLocation.m_135820_(playerTag.m_128461_("Selected"));
			if (choice != null) {
				ResourceKey<Level> selectedKey = ResourceKey.m_135785_(Registries.f_256858_, choice);
				// A saved choice outside ORDER is discarded, and `selected(ServerPlayer)` falls
				// back to the current dimension.
				if (ORDER.contains(selectedKey)) result.selected.put(id, selectedKey);
			}
		}
		return result;
	}
	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		ListTag rows = new ListTag();
		// Only players present in visits are written, so a selection without any visit entry is
		// not saved.
		visits.forEach((id, map) -> {
			CompoundTag row = new CompoundTag();
			row.m_128362_("Owner", id);
			if (selected.containsKey(id)) row.m_128359_("Selected", selected.get(id).m_135782_().toString());
			ListTag values = new ListTag();
			map.forEach((dim, a) -> {
				CompoundTag v = new CompoundTag();
				v.m_128359_("Dimension", dim.m_135782_().toString());
				v.m_128347_("X", a.point().f_82479_); v.m_128347_("Y", a.point().f_82480_); v.m_128347_("Z", a.point().f_82481_);
				v.m_128350_("Yaw", a.yaw()); v.m_128350_("Pitch", a.pitch()); values.add(v);
			});
			row.m_128365_("Visits", values); rows.add(row);
		});
		tag.m_128365_("Players", rows);
		return tag;
	}
}
