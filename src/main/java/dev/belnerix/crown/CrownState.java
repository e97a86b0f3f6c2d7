/*
 * Applies the crown's effect to each server player: at the end of every player tick it builds a
 * View from Coeus history, crown progress data and inventory. It then sets armor, toughness, max
 * health and luck as fixed-UUID additive modifiers and sends the View to the client when it
 * differs from the last one sent. Login, dimension change and clone drop the cached view first, so
 * a sync always goes out; logout just drops it. Because worn and enabled are re-checked every
 * tick, the bonuses fall to zero as soon as their condition fails.
 */
package dev.belnerix.crown;

import dev.belnerix.coeus.CoeusHistoryData;
import dev.belnerix.titan.TitanForgeLevel;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class CrownState {
    /**
     * Fixed UUIDs let modifier() find and replace its own modifier each tick instead of stacking
     * new ones.
     */
    public static final UUID ARMOR = UUID.fromString("fe5e207b-4f1d-4cb0-a190-437cb7c91101");
    public static final UUID TOUGHNESS = UUID.fromString("fe5e207b-4f1d-4cb0-a190-437cb7c91102");
    public static final UUID HEALTH = UUID.fromString("fe5e207b-4f1d-4cb0-a190-437cb7c91103");
    public static final UUID LUCK = UUID.fromString("fe5e207b-4f1d-4cb0-a190-437cb7c91104");

    /**
     * Record equality over all fields is what refresh() uses to detect a change. A weapon level of
     * -1 means no weapon of that kind is lent.
     */
    public record View(int acquired, int forges, double health, int luck, int counter, boolean ready, int carried,
                       int spear, int bow, int ares, boolean maxReduction) {
        public double armor() { return CrownRules.armor(acquired, forges); }
        public double reduction() { return CrownRules.reduction(acquired, forges, maxReduction); }
    }

    // Last view sent to each player; a new sync is sent only when it changes.
    private static final Map<ServerPlayer, View> LAST = new WeakHashMap<>();

    public static View view(ServerPlayer p) {
        // Both the history and the progress data are looked up by the player's UUID; h.titan
        // supplies the forges count.
        CoeusHistoryData.History h = CoeusHistoryData.get(p.f_8924_).history(p.m_20148_());
        CrownData.Progress d = CrownData.get(p.f_8924_).player(p.m_20148_());
        return new View(CrownInventory.acquired(h), h.titan, d.health, d.luck, d.counter, d.ready,
                CrownInventory.resonance(p), level(p, 1), level(p, 2), level(p, 3), d.maxReduction);
    }

    private static int level(ServerPlayer p, int kind) {
        ItemStack s = CrownInventory.provider(p, kind);
        // -1 marks "no provider" so it stays distinct from a real level 0.
        return s.m_41619_() ? -1 : TitanForgeLevel.level(s);
    }

    public static void refresh(ServerPlayer p) {
        View v = view(p);
        boolean worn = CrownInventory.worn(p);
        boolean proof = CrownInventory.enabled(p, "proof");
        // Armor and toughness both receive v.armor(), but only while the proof ability is enabled.
        // Health and luck need just the crown worn.
        modifier(p, Attributes.f_22284_, ARMOR, proof ? v.armor() : 0);
        modifier(p, Attributes.f_22285_, TOUGHNESS, proof ? v.armor() : 0);
        modifier(p, Attributes.f_22276_, HEALTH, worn ? v.health : 0);
        modifier(p, Attributes.f_22286_, LUCK, worn ? v.luck : 0);
        // Map.put returns the previous view, which is null the first time, so a first refresh or
        // any changed field triggers a sync.
        if (!v.equals(LAST.put(p, v))) CrownNetwork.sync(p, v);
    }

    private static void modifier(
            ServerPlayer p,
            net.minecraft.world.entity.ai.attributes.Attribute type,
            UUID id,
            double amount
    ) {
        AttributeInstance instance = p.m_21051_(type);
        // Without that attribute instance there is nothing to change.
        if (instance == null) return;
        AttributeModifier old = instance.m_22111_(id);
        // An unchanged amount returns early, avoiding a remove-and-add on every tick.
        if (old != null && old.m_22218_() == amount) return;
        if (old != null) instance.m_22120_(id);
        // An amount of 0 leaves the modifier removed, which is how bonuses vanish when the crown
        // is taken off.
        if (amount != 0) {
            instance.m_22118_(new AttributeModifier(id, "Seeker crown", amount,
                    AttributeModifier.Operation.ADDITION));
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        // Runs only in the END phase and only for server players, so refresh happens once per tick
        // per player.
        if (e.phase == TickEvent.Phase.END && e.player instanceof ServerPlayer p) refresh(p);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            // Removing the cached entry makes put() return null, so refresh sends the view even if
            // it equals the old one.
            LAST.remove(p);
            refresh(p);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            LAST.remove(p);
            refresh(p);
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            LAST.remove(p);
            refresh(p);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Drops the cached view so the next login starts without one.
        LAST.remove(e.getEntity());
    }

    private CrownState() {}
}
