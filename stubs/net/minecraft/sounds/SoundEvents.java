// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents: the vanilla sounds the mod names, as data objects.
package net.minecraft.sounds;

import com.google.common.collect.ImmutableList;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Each sound gets the id minecraft:sound. followed by its field name in lower case, not its
 * vanilla id. Only the sounds built through holder() are put into the sound event registry, while
 * vanilla registers every sound there. So looking up any other sound in that registry finds
 * nothing.
 */
public class SoundEvents {
    public static final SoundEvent f_11664_ = vanilla("f_11664_");
    public static final SoundEvent f_11668_ = vanilla("f_11668_");
    public static final SoundEvent f_11671_ = vanilla("f_11671_");
    public static final SoundEvent f_11672_ = vanilla("f_11672_");
    public static final SoundEvent f_11676_ = vanilla("f_11676_");
    public static final SoundEvent f_11678_ = vanilla("f_11678_");
    public static final SoundEvent f_11685_ = vanilla("f_11685_");
    public static final SoundEvent f_11687_ = vanilla("f_11687_");
    public static final SoundEvent f_11690_ = vanilla("f_11690_");
    public static final SoundEvent f_11699_ = vanilla("f_11699_");
    public static final SoundEvent f_11700_ = vanilla("f_11700_");
    public static final SoundEvent f_11736_ = vanilla("f_11736_");
    public static final SoundEvent f_11737_ = vanilla("f_11737_");
    public static final SoundEvent f_11738_ = vanilla("f_11738_");
    public static final SoundEvent f_11739_ = vanilla("f_11739_");
    public static final SoundEvent f_11744_ = vanilla("f_11744_");
    public static final SoundEvent f_11767_ = vanilla("f_11767_");
    public static final SoundEvent f_11772_ = vanilla("f_11772_");
    public static final SoundEvent f_11777_ = vanilla("f_11777_");
    public static final SoundEvent f_11822_ = vanilla("f_11822_");
    public static final SoundEvent f_11843_ = vanilla("f_11843_");
    public static final SoundEvent f_11852_ = vanilla("f_11852_");
    public static final SoundEvent f_11874_ = vanilla("f_11874_");
    public static final SoundEvent f_11886_ = vanilla("f_11886_");
    public static final SoundEvent f_11894_ = vanilla("f_11894_");
    public static final SoundEvent f_11908_ = vanilla("f_11908_");
    public static final SoundEvent f_11911_ = vanilla("f_11911_");
    public static final SoundEvent f_11913_ = vanilla("f_11913_");
    public static final SoundEvent f_12008_ = vanilla("f_12008_");
    public static final SoundEvent f_12009_ = vanilla("f_12009_");
    public static final SoundEvent f_12010_ = vanilla("f_12010_");
    public static final SoundEvent f_12012_ = vanilla("f_12012_");
    public static final SoundEvent f_12058_ = vanilla("f_12058_");
    public static final SoundEvent f_12059_ = vanilla("f_12059_");
    public static final SoundEvent f_12098_ = vanilla("f_12098_");
    public static final Holder.Reference<SoundEvent> f_12211_ = holder("f_12211_");
    public static final SoundEvent f_12227_ = vanilla("f_12227_");
    public static final SoundEvent f_12229_ = vanilla("f_12229_");
    public static final SoundEvent f_12230_ = vanilla("f_12230_");
    public static final SoundEvent f_12232_ = vanilla("f_12232_");
    public static final SoundEvent f_12277_ = vanilla("f_12277_");
    public static final SoundEvent f_12278_ = vanilla("f_12278_");
    public static final SoundEvent f_12288_ = vanilla("f_12288_");
    public static final SoundEvent f_12313_ = vanilla("f_12313_");
    public static final SoundEvent f_12314_ = vanilla("f_12314_");
    public static final SoundEvent f_12315_ = vanilla("f_12315_");
    public static final SoundEvent f_12316_ = vanilla("f_12316_");
    public static final SoundEvent f_12317_ = vanilla("f_12317_");
    public static final SoundEvent f_12346_ = vanilla("f_12346_");
    public static final SoundEvent f_12361_ = vanilla("f_12361_");
    public static final SoundEvent f_12363_ = vanilla("f_12363_");
    public static final SoundEvent f_12437_ = vanilla("f_12437_");
    public static final SoundEvent f_12446_ = vanilla("f_12446_");
    public static final SoundEvent f_12496_ = vanilla("f_12496_");
    public static final SoundEvent f_12513_ = vanilla("f_12513_");
    public static final SoundEvent f_12516_ = vanilla("f_12516_");
    public static final SoundEvent f_12520_ = vanilla("f_12520_");
    public static final SoundEvent f_12521_ = vanilla("f_12521_");
    public static final SoundEvent f_12563_ = vanilla("f_12563_");
    public static final SoundEvent f_12638_ = vanilla("f_12638_");
    public static final SoundEvent f_144050_ = vanilla("f_144050_");
    public static final SoundEvent f_144052_ = vanilla("f_144052_");
    public static final SoundEvent f_144053_ = vanilla("f_144053_");
    public static final SoundEvent f_144128_ = vanilla("f_144128_");
    public static final SoundEvent f_144242_ = vanilla("f_144242_");
    public static final SoundEvent f_144243_ = vanilla("f_144243_");
    public static final SoundEvent f_144245_ = vanilla("f_144245_");
    public static final ImmutableList<Holder.Reference<SoundEvent>> f_215702_ = ImmutableList.of(holder("f_215702_0"), holder("f_215702_1"));
    public static final SoundEvent f_215771_ = vanilla("f_215771_");
    public static final SoundEvent f_215772_ = vanilla("f_215772_");
    public static final SoundEvent f_276532_ = vanilla("f_276532_");

    /** Vanilla sound ids are not reproduced; each sound is keyed by its field name under minecraft:. */
    /** Registered sound, handed out as its registry holder (as vanilla does for some sounds). */
    private static Holder.Reference<SoundEvent> holder(String name) {
        SoundEvent sound = vanilla(name);
        Registry.m_122965_(BuiltInRegistries.registry(Registries.f_256840_), sound.m_11660_(), sound);
        return BuiltInRegistries.registry(Registries.f_256840_).m_246971_(ResourceKey.m_135785_(Registries.f_256840_, sound.m_11660_()));
    }

    private static SoundEvent vanilla(String name) { return SoundEvent.m_262824_(new ResourceLocation("minecraft", "sound." + name.toLowerCase())); }
}
