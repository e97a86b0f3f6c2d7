/*
 * Sends a player a one-time styled chat introduction and a sound once they carry Items.f_151049_,
 * checked every 20 player ticks. check sends nothing to a FakePlayer, a player failing m_6084_ or
 * one with a null f_8906_. It also waits until at least one KnowledgeCatalog entry is enabled. The
 * SEEN flag is written and the ledger flagged before sending, so later checks return false.
 */
package dev.belnerix.castalia.knowledge;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class AmethystIntroduction {
    public static final String SEEN = "amethyst_intro_seen";
    private static final int CYAN = 0x9CDBE8, MIST = 0xA6B7C7, GOLD = 0xE7CB91, TEXT = 0xDCE3E7, AMETHYST = 0xC9A5ED;
    /**
     * Prefixes each key, so the message is built from translation keys rather than fixed text.
     */
    private static MutableComponent tr(String key, Object... args) {
        return Component.m_237110_("intro.belnerix.amethyst." + key, args);
    }
    /**
     * Joins seven lines: a blank line before the narration (i == 1) and before the spring line (i
     * == 3), single newlines elsewhere. The spring and offering lines carry a separately coloured
     * inner component as their argument.
     */
    public static Component message() {
        List<MutableComponent> lines = List.of(
                tr("title").m_130938_(style -> style.m_178520_(CYAN).m_131136_(true)),
                tr("narration").m_130938_(style -> style.m_178520_(MIST).m_131155_(true)),
                tr("quote").m_130938_(style -> style.m_178520_(GOLD)),
                tr("spring", tr("castalia").m_130938_(style -> style.m_178520_(CYAN)))
                        .m_130938_(style -> style.m_178520_(TEXT)),
                tr("offering", tr("shard").m_130938_(style -> style.m_178520_(AMETHYST)))
                        .m_130938_(style -> style.m_178520_(TEXT)),
                tr("mystery").m_130938_(style -> style.m_178520_(TEXT)),
                tr("building").m_130938_(style -> style.m_178520_(GOLD)));
        MutableComponent result = Component.m_237119_();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) result.m_7220_(Component.m_237113_(i == 1 || i == 3 ? "\n\n" : "\n"));
            result.m_7220_(lines.get(i));
        }
        return result;
    }
    /**
     * Returns true only on the call that actually sends the message.
     */
    public static boolean check(ServerPlayer player) {
        if (player instanceof FakePlayer || !player.m_6084_() || player.f_8906_ == null) return false;
        if (SpringKnowledge.profile(player).m_128471_(SEEN)) return false;
        var enabledDoctrine = KnowledgeCatalog.entries().stream()
                .filter(KnowledgeCatalog.Entry::enabled).toList();
        // With no enabled entries the flag stays unset, so the introduction can still appear
        // later.
        if (enabledDoctrine.isEmpty()) return false;
        boolean hasShard = false;
        Inventory inventory = player.m_150109_();
        for (int i = 0; i < inventory.m_6643_(); i++)
            if (inventory.m_8020_(i).m_150930_(Items.f_151049_)) { hasShard = true; break; }
        if (!hasShard) return false;
        // The thread is checked only after all the read-only gates and before any state is
        // written.
        if (!player.m_20194_().m_18695_()) throw new IllegalStateException("Introduction off server thread");
        SpringKnowledge.writable(player).m_128379_(SEEN, true);
        SpringKnowledge.ledger(player).m_77762_();
        player.m_213846_(message());
        player.m_6330_(SoundEvents.f_144243_, SoundSource.PLAYERS, 0.45F, 1.2F);
        return true;
    }
    /**
     * Checks only in the END phase, on player tick counts divisible by 20.
     */
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player && player.f_19797_ % 20 == 0)
            check(player);
    }
    private AmethystIntroduction() {}
}
