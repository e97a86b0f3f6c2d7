// Stand-in for Minecraft's net.minecraft.world.food.FoodData: player hunger, saturation, exhaustion; natural regeneration and starvation.
package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;

public class FoodData {
    private int f_38696_ = 20;         // foodLevel
    private float f_38697_ = 5.0F;     // saturationLevel
    private float f_38698_;            // exhaustionLevel
    private int f_38699_;              // tickTimer
    private int f_38700_ = 20;         // lastFoodLevel

    public void m_38707_(int food, float saturationModifier) {
        this.f_38696_ = Math.min(food + this.f_38696_, 20);
        this.f_38697_ = Math.min(this.f_38697_ + (float) food * saturationModifier * 2.0F, (float) this.f_38696_);
    }

    public void tick(Player player) {
        Difficulty difficulty = player.m_9236_().m_46791_();
        this.f_38700_ = this.f_38696_;
        if (this.f_38698_ > 4.0F) {
            this.f_38698_ -= 4.0F;
            if (this.f_38697_ > 0.0F) this.f_38697_ = Math.max(this.f_38697_ - 1.0F, 0.0F);
            else if (difficulty != Difficulty.PEACEFUL) this.f_38696_ = Math.max(this.f_38696_ - 1, 0);
        }
        boolean regen = player.m_9236_().m_46469_().m_46207_(GameRules.f_46139_);
        if (regen && this.f_38697_ > 0.0F && player.m_36325_() && this.f_38696_ >= 20) {
            ++this.f_38699_;
            if (this.f_38699_ >= 10) {
                float f = Math.min(this.f_38697_, 6.0F);
                player.m_5634_(f / 6.0F);
                this.addExhaustion(f);
                this.f_38699_ = 0;
            }
        } else if (regen && this.f_38696_ >= 18 && player.m_36325_()) {
            ++this.f_38699_;
            if (this.f_38699_ >= 80) {
                player.m_5634_(1.0F);
                this.addExhaustion(6.0F);
                this.f_38699_ = 0;
            }
        } else if (this.f_38696_ <= 0) {
            ++this.f_38699_;
            if (this.f_38699_ >= 80) {
                if (player.m_21223_() > 10.0F || difficulty == Difficulty.HARD || player.m_21223_() > 1.0F && difficulty == Difficulty.NORMAL)
                    player.m_6469_(player.m_269291_().m_269079_(net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_268580_, new net.minecraft.resources.ResourceLocation("starve"))), 1.0F);
                this.f_38699_ = 0;
            }
        } else {
            this.f_38699_ = 0;
        }
    }

    public void m_38715_(CompoundTag tag) {
        if (tag.m_128425_("foodLevel", 99)) {
            this.f_38696_ = tag.m_128451_("foodLevel");
            this.f_38699_ = tag.m_128451_("foodTickTimer");
            this.f_38697_ = tag.m_128457_("foodSaturationLevel");
            this.f_38698_ = tag.m_128457_("foodExhaustionLevel");
        }
    }

    public void m_38719_(CompoundTag tag) {
        tag.m_128405_("foodLevel", this.f_38696_);
        tag.m_128405_("foodTickTimer", this.f_38699_);
        tag.m_128350_("foodSaturationLevel", this.f_38697_);
        tag.m_128350_("foodExhaustionLevel", this.f_38698_);
    }

    public int m_38702_() { return this.f_38696_; }
    public void addExhaustion(float amount) { this.f_38698_ = Math.min(this.f_38698_ + amount, 40.0F); }
    public void m_38705_(int food) { this.f_38696_ = food; }
    public void m_38717_(float saturation) { this.f_38697_ = saturation; }
    public void m_150378_(float exhaustion) { this.f_38698_ = exhaustion; }
}
