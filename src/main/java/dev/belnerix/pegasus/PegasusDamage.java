/*
 * Declares the two mod damage type keys and the sources the pegasus deals. Impact splits an amount
 * into a physical part and a reserved magic part, using a fraction fixed at construction. Heroic
 * carries a victim and a raw amount and substitutes raw before final protection for any target
 * sharing that victim's life. Flame picks one of two vanilla types. impact and flame apply these
 * sources to a target, and heroicAmount picks between two amounts.
 */
package dev.belnerix.pegasus;

import dev.belnerix.combat.ModDamageSources;
import dev.belnerix.kyknoscombat.api.DamagePolicy;
import dev.belnerix.kyknoscombat.api.DamagePolicySource;
import dev.belnerix.kyknoscombat.api.OutgoingDamageContext;
import dev.belnerix.relics.RelicSecondarySource;
import dev.belnerix.titan.TitanPegasus;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** 天马相关的伤害类型与伤害来源。 */
public final class PegasusDamage {
    public static final ResourceKey<DamageType> IMPACT =
        key("pegasus_impact");
    public static final ResourceKey<DamageType> HEROIC =
        key("heroic_reins");

    static ResourceKey<DamageType> key(String p) {
        return ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("belnerix", p));
    }

    /** 是否为 Heroic 伤害来源。 */
    public static boolean heroic(DamageSource source) {
        // Both the class and the type key must match.
        return source instanceof Heroic && source.m_276093_(HEROIC);
    }

    /** 冲撞伤害：主人最大生命 20% 的物理部分 + 按泰坦等级计算的法术部分。 */
    public static final class Impact extends DamageSource implements RelicSecondarySource {
        @Override
        public RelicSecondarySource.Kind relicKind() { return RelicSecondarySource.Kind.PEGASUS_IMPACT; }
        public final float magicFraction;
        private float reserved;
        public Impact(PegasusEntity h, ServerPlayer p) {
            super(ModDamageSources.holder(h.m_9236_(), IMPACT), h, p);
            float physical = p.m_21233_() * 0.2F;
            float magic = TitanPegasus.impactMagic(h.titan(),
                p.m_21133_(Attributes.f_22284_),
                p.m_21133_(Attributes.f_22285_));
            // Example: m_21233_ of 40 gives physical 8; with magic 2 the fraction is 2/10 = 0.2. A
            // zero total gives 0 instead of dividing by zero.
            magicFraction = physical + magic > 0 ? magic / (physical + magic) : 0;
        }

        /** 按法术占比拆出法术部分暂存，返回物理部分。 */
        public float split(float accepted) {
            // With accepted 10 and fraction 0.2, 2 is reserved and 8 returned; a later join(6)
            // gives back 8.
            reserved = accepted * magicFraction;
            return accepted - reserved;
        }

        /** 把暂存的法术部分加回并清空。 */
        public float join(float outcome) {
            // Clearing means a second join without a new split adds nothing.
            float out = reserved;
            reserved = 0;
            return outcome + out;
        }
    }

    /** 对原受害者（或与其同命者）在最终防御前改用原始伤害值。 */
    public static final class Heroic extends DamageSource implements
        OutgoingDamageContext, DamagePolicySource, RelicSecondarySource {
        @Override
        public RelicSecondarySource.Kind relicKind() { return RelicSecondarySource.Kind.PEGASUS_HEROIC; }
        public final LivingEntity victim;
        public final float raw;
        public Heroic(PegasusEntity h, ServerPlayer p, LivingEntity victim, float raw) {
            super(ModDamageSources.holder(h.m_9236_(), HEROIC), h, p);
            this.victim = victim;
            this.raw = raw;
        }

        @Override public float armorFraction() { return 1F; }

        @Override
        public float beforeFinalProtection(LivingEntity target, float stage) {
            // Through sameLife, a hit forwarded from the victim horse to its owner also keeps raw;
            // negative stages pass through.
            return PegasusBond.sameLife(target, victim) && stage >= 0 ? raw : stage;
        }

        @Override
        public DamagePolicy kyknosDamagePolicy(LivingEntity target) {
            return new DamagePolicy(false, false, true, 0);
        }
    }

    /** 按主人属性计算冲撞伤害并施加给目标。 */
    public static boolean impact(PegasusEntity h, ServerPlayer p, LivingEntity t) {
        // Uses the same formula as Impact's constructor, so the amount and its split fraction
        // agree.
        float raw = p.m_21233_() * 0.2F + TitanPegasus.impactMagic(h.titan(),
            p.m_21133_(Attributes.f_22284_), p.m_21133_(Attributes.f_22285_));
        return t.m_6469_(new Impact(h, p), raw);
    }

    /** 烈焰伤害来源：fire 决定使用火焰类型还是魔法类型。 */
    public static final class Flame extends DamageSource implements RelicSecondarySource {
        @Override
        public RelicSecondarySource.Kind relicKind() { return RelicSecondarySource.Kind.PEGASUS_FLAME; }
        Flame(ServerPlayer p, boolean fire) {
            super(ModDamageSources.holder(p.m_9236_(), fire ? DamageTypes.f_268468_ : DamageTypes.f_268515_), p, p);
        }
    }

    /** 先魔法后火焰各造成主人最大生命 5% 的伤害，期间跳过无敌帧。 */
    public static void flame(ServerPlayer p, LivingEntity t) {
        float amount = p.m_21233_() * 0.05F;
        if (!Float.isFinite(amount) || amount <= 0) return;
        // Magic comes first, then fire; the loop stops once t.m_6084_() is false.
        for (boolean fire : new boolean[]{false, true}) {
            if (!t.m_6084_()) break;
            // f_19802_ is zeroed before each hit so the second is not blocked by the first;
            // afterwards the larger of the old and new values is kept.
            int old = t.f_19802_;
            t.f_19802_ = 0;
            try { t.m_6469_(new Flame(p, fire), amount); }
            finally { t.f_19802_ = Math.max(old, t.f_19802_); }
        }
    }

    /** 取 mine 与 theirs 的 20% 中较高者。 */
    public static float heroicAmount(float mine, float theirs) {
        // Example: mine 5 and theirs 40 give max(5, 8) = 8.
        return Math.max(mine, theirs * 0.2F);
    }

    private PegasusDamage() {}
}
