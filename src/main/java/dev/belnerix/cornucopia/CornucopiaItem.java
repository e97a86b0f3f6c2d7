/*
 * Gives the horn item its in-hand behaviour. Sneak-use toggles between the two forms. A plain use
 * passes a permission check, a same-tick guard, the cooldown, a job-capacity check and a cooldown
 * claim, in that order. Only then does it queue work in CornucopiaJobs, sync the player through
 * CornucopiaNetwork, and play sounds and a particle ring. Using the horn on a block goes down the
 * same path, and the static event handler stops the clicked block from taking the interaction
 * instead.
 */
package dev.belnerix.cornucopia;

import dev.belnerix.artifact.ability.ArtifactAbilityRegistry;
import dev.belnerix.cornucopia.client.CornucopiaClient;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Registration as an event subscriber is what makes the static block handler receive right-click
 * events.
 */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class CornucopiaItem extends Item {
    // Game time of each player's last accepted use, so a second use in the same tick is ignored.
    private static final Map<ServerPlayer, Long> LAST_INPUT = new WeakHashMap<>();

    public CornucopiaItem() {
        // A stack size of 1 matches the single-count check in CornucopiaData.upgradable.
        super(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // When both hands hold a horn, the off-hand use is passed over so one click acts only
        // once.
        if (hand == InteractionHand.OFF_HAND && CornucopiaData.horn(player.m_21205_())) {
            return InteractionResultHolder.m_19100_(stack);
        }
        if (!(player instanceof ServerPlayer server)) {
            // The client only reports the result, leaving all of the effect to the server.
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }
        // Spectators, dead players and players without the ability are all turned away before any
        // state changes.
        if (server.m_5833_() || !server.m_6084_()
            || !ArtifactAbilityRegistry.allowed(server, stack, "cornucopia.harvest")) {
            return InteractionResultHolder.m_19100_(stack);
        }
        // The time comes from the server's main level, so the guard uses one clock whichever
        // dimension the player is in.
        var gameTime = server.f_8924_.m_129783_().m_46467_();
        // Long.MIN_VALUE as the default means a player's first use never matches.
        if (LAST_INPUT.getOrDefault(server, Long.MIN_VALUE) == gameTime) {
            return InteractionResultHolder.m_19100_(stack);
        }
        // The time is recorded before the remaining checks. Even a use refused for cooldown or
        // capacity therefore blocks a second attempt in the same tick.
        LAST_INPUT.put(server, gameTime);

        // Toggling the form skips the cooldown and job checks entirely. The inventory is then
        // marked changed and broadcast so the client sees the new tag.
        if (server.m_6144_()) {
            CornucopiaData.form(stack, !CornucopiaData.harvest(stack));
            server.m_150109_().m_6596_();
            server.f_36096_.m_38946_();
            CornucopiaNetwork.send(server);
            server.m_5661_(Component.m_237110_("message.belnerix.cornucopia.switched", Component.m_237115_(CornucopiaData.harvest(stack) ? "item.belnerix.cornucopia.harvest" : "item.belnerix.cornucopia")), true);
            return InteractionResultHolder.m_19096_(stack);
        }

        boolean harvest = CornucopiaData.harvest(stack);
        var cooldowns = CornucopiaCooldowns.get(server.f_8924_);
        long remaining = cooldowns.remaining(server.f_8924_, server.m_20148_(), harvest);
        if (remaining > 0L) {
            // Remaining time is in ticks, shown at 20 per second: 30 ticks prints "1.5".
            server.m_5661_(Component.m_237110_("message.belnerix.cornucopia.cooldown", String.format(Locale.ROOT, "%.1f", remaining / 20.0D)), true);
            CornucopiaNetwork.send(server);
            return InteractionResultHolder.m_19100_(stack);
        }
        // Capacity is checked before claiming, so a busy refusal does not use up the cooldown.
        if (!CornucopiaJobs.capacity(server)) {
            server.m_5661_(Component.m_237115_("message.belnerix.cornucopia.busy"), true);
            return InteractionResultHolder.m_19100_(stack);
        }
        // A failed claim ends the use with no message.
        if (!cooldowns.claim(server, harvest)) {
            return InteractionResultHolder.m_19100_(stack);
        }
        CornucopiaJobs.enqueue(server, stack, harvest);
        CornucopiaNetwork.send(server);
        // The first sound is picked by form and pitched lower for harvest.
        server.m_284548_().m_5594_(null, server.m_20183_(), SoundEvents.f_215702_.get(harvest ? 1 : 0).m_203334_(), SoundSource.PLAYERS, .8f, harvest ? .8f : 1.15f);
        server.m_284548_().m_5594_(null, server.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, .25f, harvest ? .7f : 1.4f);
        // Ring of dust particles marking the affected radius.
        for (int i = 0; i < 32; i++) {
            // There are 32 evenly spaced points, 2π/32 radians apart, on a circle of radius 10 or
            // 5 around the player. This roughly matches the reach of each form in
            // CornucopiaBounds.
            double a = Math.PI * 2.0D * i / 32.0D, radius = harvest ? 10.0D : 5.0D;
            server.m_284548_().m_8767_(new DustParticleOptions(harvest ? new Vector3f(1f,.62f,.15f) : new Vector3f(.55f,1f,.36f), 1f), server.m_20185_() + Math.cos(a) * radius, server.m_20186_() + 0.25D, server.m_20189_() + Math.sin(a) * radius, 1, 0D, 0D, 0D, 0D);
        }
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // With no player in the context the click passes. Otherwise it runs the same logic as a
        // use in the air and keeps only its result.
        return context.m_43723_() == null
            ? InteractionResult.PASS
            : m_7203_(context.m_43725_(), context.m_43723_(), context.m_43724_()).m_19089_();
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(CornucopiaClient.extensions());
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // The displayed name follows the form, using the same keys as the switch message.
        return Component.m_237115_(CornucopiaData.harvest(stack)
            ? "item.belnerix.cornucopia.harvest"
            : "item.belnerix.cornucopia");
    }

    // Right-clicking a block with the horn uses the horn instead of the block.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void block(PlayerInteractEvent.RightClickBlock e) {
        // Denying the block while allowing the item makes a click on a chest or lever fire the
        // horn. A DENY already set by another handler is kept.
        if (CornucopiaData.horn(e.getItemStack())) {
            e.setUseBlock(Event.Result.DENY);
            if (e.getUseItem() != Event.Result.DENY) {
                e.setUseItem(Event.Result.ALLOW);
            }
        }
    }
}
