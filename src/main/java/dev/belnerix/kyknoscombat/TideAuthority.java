/*
 * Empowers and heals the boss while it is low: GuardLife health under 20 percent of its m_21233_
 * value, with f_20919_ zero. updateAttributes adds one 0.2 MULTIPLY_TOTAL modifier under a fixed
 * UUID to three attributes while low and removes it otherwise. tick restores 2F every 40 low
 * ticks, and roll succeeds 20 percent of the time, only while low.
 */
package dev.belnerix.kyknoscombat;

import dev.belnerix.protection.GuardLife;

import java.util.UUID;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class TideAuthority {
    private static final java.util.UUID POWER=java.util.UUID.fromString("f219e7d2-98e5-4b10-a9d8-186820b00101");
    private final KyknosFighter boss;private int healingTicks;private boolean wasLow;
    public long trueRolls,trueResults;
    public TideAuthority(KyknosFighter boss){this.boss=boss;}
    public boolean low(){return boss.m_6084_()&&!boss.m_213877_()&&boss.f_20919_==0&&GuardLife.health(boss)<boss.m_21233_()*.2F;}
    public int healingTicks(){return healingTicks;}
    public void updateAttributes(){
        boolean active=low();
        // The counter restarts whenever low status flips, so healing never comes early after
        // entering or leaving the low state.
        if(active!=wasLow)healingTicks=0;
        wasLow=active;
        for(Attribute attribute:new Attribute[]{Attributes.f_22281_,Attributes.f_22284_,Attributes.f_22285_}){
            AttributeInstance instance=boss.m_21051_(attribute);
            if(instance==null)continue;
            // The UUID lookup keeps repeated calls from stacking the modifier.
            if(active&&instance.m_22111_(POWER)==null)
                instance.m_22118_(new AttributeModifier(POWER,"Ocean empowerment",.2,AttributeModifier.Operation.MULTIPLY_TOTAL));
            if(!active)instance.m_22120_(POWER);
        }
    }
    /**
     * Attributes are updated again after healing because the restored health may end the low
     * state.
     */
    public void tick(){boss.m_20095_();updateAttributes();if(!low()){healingTicks=0;return;}if(++healingTicks>=40){healingTicks=0;boss.restoreOceanHealth(2F);updateAttributes();}}
    public boolean roll(){if(!low())return false;trueRolls++;boolean result=boss.m_217043_().m_188501_()<.2F;if(result)trueResults++;return result;}
    public void reset(){healingTicks=0;updateAttributes();}
}
