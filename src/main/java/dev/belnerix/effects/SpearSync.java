/*
 * Carries spear state from server to client on its own channel. Progress messages report a
 * per-player bonus stage for one spear, identified by a UUID stored in the stack tag. Visual
 * messages describe stance and hit effects and go to a consumer set by bind. The client keeps only
 * the latest Progress, tied to the world it is first checked in. clientBonus turns that Progress
 * into a bonus only while the same spear, in the same slot and mode, is held.
 */
package dev.belnerix.effects;

import dev.belnerix.AchillesSpearItem;
import dev.belnerix.combat.SpearDamageSource;
import dev.belnerix.network.ModNetwork;
import dev.belnerix.relics.ForgedSpear;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.simple.SimpleChannel;

public final class SpearSync {
    private static final SimpleChannel CHANNEL = ModNetwork.channel("achilles", "1");
    private static final String ID = "belnerix:SpearIdentity";
    /**
     * Value identity returns for a stack without the tag; ensureIdentity replaces it with a random
     * UUID.
     */
    private static final UUID NONE = new UUID(0, 0);
    private static Consumer<Visual> receiver = visual -> {};
    private static Progress display;
    /**
     * World the stored Progress was first checked against; null until clientBonus runs after a new
     * Progress arrives.
     */
    private static Object displayWorld;

    public static UUID identity(ItemStack stack) {
        return stack.m_41782_() && stack.m_41783_().m_128403_(ID) ? stack.m_41783_().m_128342_(ID) : NONE;
    }

    public static UUID ensureIdentity(ItemStack stack) {
        UUID id = identity(stack);
        if (id.equals(NONE)) {
            id = UUID.randomUUID();
            // Stored under ID in the stack's tag, so later identity calls return this same UUID.
            stack.m_41784_().m_128362_(ID, id);
        }
        return id;
    }

    public static void init() {
        CHANNEL.registerMessage(0, Progress.class, Progress::encode, Progress::decode, (msg, ctx) -> {
            NetworkEvent.Context c = ctx.get();
            // A new Progress replaces the old one and unbinds the world, so clientBonus binds it
            // afresh.
            c.enqueueWork(() -> { display = msg; displayWorld = null; });
            c.setPacketHandled(true);
        }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(1, Visual.class, Visual::encode, Visual::decode, (msg, ctx) -> {
            NetworkEvent.Context c = ctx.get();
            c.enqueueWork(() -> receiver.accept(msg));
            c.setPacketHandled(true);
        }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    public static void bind(Consumer<Visual> value) { receiver = value; }
    public static void clearClient() { display = null; displayWorld = null; }

    public static void sync(Player player, UUID id, int slot, boolean sweep, int steps) {
        if (player instanceof ServerPlayer p)
            ModNetwork.toPlayer(CHANNEL, p, new Progress(p.m_20148_(), id, slot, sweep, Math.max(0, Math.min(10, steps))));
    }

    public static int clientBonus(Player player, ItemStack stack) {
        Progress d = display;
        if (d == null) return 0;
        // The world is bound on the first check after a Progress arrives; a later change of world
        // or player clears the display and returns 0.
        if (displayWorld == null) displayWorld = player.m_9236_();
        if (displayWorld != player.m_9236_() || !d.player.equals(player.m_20148_())) {
            clearClient();
            return 0;
        }
        ItemStack held = player.m_21205_();
        // A stack other than the held one gets 0 if it is found, by reference, in any inventory
        // slot; otherwise it is still checked below.
        if (stack != held) {
            for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                if (player.m_150109_().m_8020_(i) == stack) return 0;
            }
        }
        // Slot, the identity of both the held and the given stack, and sweep mode must all match;
        // the bonus is then steps × 10, so 7 steps give 70.
        return player.m_150109_().f_35977_ == d.slot && identity(held).equals(d.weapon) && identity(stack).equals(d.weapon)
            && AchillesSpearItem.isSweep(held) == d.sweep && AchillesSpearItem.isSweep(stack) == d.sweep ? d.steps * 10 : 0;
    }

    public static void stance(Player p, ItemStack stack) {
        if (!(p.m_9236_() instanceof ServerLevel level)) return;
        // Stance visuals carry target -1 and the stance flag set.
        ModNetwork.trackingAndSelf(CHANNEL, p, new Visual(p.m_19879_(), -1, level.m_46467_(), p.m_146892_(),
            p.m_20154_(), AchillesSpearItem.isSweep(stack), tier(stack), false, true));
    }

    public static int tier(ItemStack stack) {
        return stack.m_41720_() instanceof AchillesSpearItem spear && spear.isAwakened() ? 2
            : ForgedSpear.isForged(stack) ? 1 : 0;
    }

    public static void impact(Player p, LivingEntity target, SpearDamageSource source) {
        if (!(p.m_9236_() instanceof ServerLevel level)) return;
        Vec3 eye = p.m_146892_();
        Vec3 fallback = target.m_20191_().m_82399_();
        // Point comes from the target's bounding box and the eye position, and falls back to the
        // box center when that lookup is empty.
        Vec3 point = target.m_20191_().m_82400_(0.015).m_82371_(eye, fallback).orElse(fallback);
        ModNetwork.near(CHANNEL, level, point, 48.0, new Visual(p.m_19879_(), target.m_19879_(),
            level.m_46467_(), point, p.m_20154_(), source.isSweep(),
            source.isAwakened() ? 2 : source.isForged() ? 1 : 0, source.isAbsoluteStrike(), false));
    }

    public record Progress(UUID player, UUID weapon, int slot, boolean sweep, int steps) {
        static void encode(Progress m, FriendlyByteBuf b) {
            // slot and steps are written as single bytes and read unsigned, so slot values only
            // survive if they fit in 0..255.
            b.m_130077_(m.player); b.m_130077_(m.weapon); b.writeByte(m.slot); b.writeBoolean(m.sweep); b.writeByte(m.steps);
        }
        static Progress decode(FriendlyByteBuf b) {
            return new Progress(b.m_130259_(), b.m_130259_(), b.readUnsignedByte(), b.readBoolean(), Math.min(10, b.readUnsignedByte()));
        }
    }

    public record Visual(int owner, int target, long tick, Vec3 point, Vec3 direction, boolean sweep, int tier, boolean absolute, boolean stance) {
        static void encode(Visual m, FriendlyByteBuf b) {
            b.writeInt(m.owner); b.writeInt(m.target); b.writeLong(m.tick);
            b.writeDouble(m.point.f_82479_); b.writeDouble(m.point.f_82480_); b.writeDouble(m.point.f_82481_);
            b.writeFloat((float) m.direction.f_82479_); b.writeFloat((float) m.direction.f_82480_); b.writeFloat((float) m.direction.f_82481_);
            b.writeBoolean(m.sweep); b.writeByte(m.tier); b.writeBoolean(m.absolute); b.writeBoolean(m.stance);
        }
        static Visual decode(FriendlyByteBuf b) {
            return new Visual(b.readInt(), b.readInt(), b.readLong(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                new Vec3(b.readFloat(), b.readFloat(), b.readFloat()), b.readBoolean(), Math.min(2, b.readUnsignedByte()), b.readBoolean(), b.readBoolean());
        }
    }
    private SpearSync() {}
}
