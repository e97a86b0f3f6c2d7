/*
 * Carries a State snapshot of a player's ritual from server to clients on its own channel. send
 * reaches the player and everyone tracking them, while to reaches one watcher. The client
 * registers a consumer through client. The handler runs that consumer on the main thread and drops
 * the packet when none is set.
 */
package dev.belnerix.hebe;

import dev.belnerix.network.ModNetwork;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.simple.SimpleChannel;

public final class HebeRitualNetwork {
    public record State(ResourceLocation dimension, int player, UUID id, int age, Vec3 position, double fall, boolean active) {}
    private static final SimpleChannel CHANNEL = ModNetwork.channel("hebe_ritual", "1");
    private static Consumer<State> receiver; public static void client(Consumer<State> r){receiver=r;}
    public static void init() {
        // The decoder reads fields in the same order the encoder writes them, so a new field must
        // be added to both sides.
        CHANNEL.registerMessage(0, State.class, (s,b)->{b.m_130085_(s.dimension);b.m_130130_(s.player);b.m_130077_(s.id);b.m_130130_(s.age);b.writeDouble(s.position.f_82479_);b.writeDouble(s.position.f_82480_);b.writeDouble(s.position.f_82481_);b.writeDouble(s.fall);b.writeBoolean(s.active);},
                b->new State(b.m_130281_(),b.m_130242_(),b.m_130259_(),b.m_130242_(),new Vec3(b.readDouble(),b.readDouble(),b.readDouble()),b.readDouble(),b.readBoolean()),
                (s,c)->{var ctx=c.get();ctx.enqueueWork(()->{if(receiver!=null)receiver.accept(s);});ctx.setPacketHandled(true);},Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }
    /**
     * Position is the live entity position, while age and fall come from the ritual compound.
     */
    private static State snapshot(ServerPlayer p){var s=HebeRitual.state(p);return new State(p.m_9236_().m_46472_().m_135782_(),p.m_19879_(),s.m_128403_("Id")?s.m_128342_("Id"):new UUID(0,0),HebeRitual.age(p),p.m_20182_(),s.m_128459_("InitialFall"),HebeRitual.active(p));}
    public static void send(ServerPlayer p){ModNetwork.trackingAndSelf(CHANNEL,p,snapshot(p));} public static void to(ServerPlayer watcher,ServerPlayer p){ModNetwork.toPlayer(CHANNEL,watcher,snapshot(p));}
}
