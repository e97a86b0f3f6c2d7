// Stand-in for Minecraft's net.minecraft.world.entity.player.Abilities: player abilities (flying, invulnerable, instabuild) and their NBT.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;

public class Abilities {
    public boolean f_35934_;   // invulnerable
    public boolean f_35935_;   // flying
    public boolean f_35936_;   // mayfly
    public boolean f_35937_;   // instabuild
    public boolean f_35938_ = true; // mayBuild
    private float flyingSpeed = 0.05F;
    private float walkingSpeed = 0.1F;

    public float getFlyingSpeed() { return flyingSpeed; }

    public void m_35945_(CompoundTag tag) {
        CompoundTag a = new CompoundTag();
        a.m_128379_("invulnerable", f_35934_);
        a.m_128379_("flying", f_35935_);
        a.m_128379_("mayfly", f_35936_);
        a.m_128379_("instabuild", f_35937_);
        a.m_128379_("mayBuild", f_35938_);
        a.m_128350_("flySpeed", flyingSpeed);
        a.m_128350_("walkSpeed", walkingSpeed);
        tag.m_128365_("abilities", a);
    }

    public void m_35950_(CompoundTag tag) {
        if (!tag.m_128425_("abilities", 10)) return;
        CompoundTag a = tag.m_128469_("abilities");
        f_35934_ = a.m_128471_("invulnerable");
        f_35935_ = a.m_128471_("flying");
        f_35936_ = a.m_128471_("mayfly");
        f_35937_ = a.m_128471_("instabuild");
        if (a.m_128425_("flySpeed", 99)) {
            flyingSpeed = a.m_128457_("flySpeed");
            walkingSpeed = a.m_128457_("walkSpeed");
        }
        if (a.m_128425_("mayBuild", 1)) f_35938_ = a.m_128471_("mayBuild");
    }

}
