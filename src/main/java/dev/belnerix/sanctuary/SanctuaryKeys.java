package dev.belnerix.sanctuary;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** Stable identifiers for the Olympus Sanctuary dimension. */
public final class SanctuaryKeys {
  public static final ResourceLocation ID =
      new ResourceLocation("belnerix", "olympus_sanctuary");
  public static final ResourceKey<Level> LEVEL =
      ResourceKey.m_135785_(Registries.f_256858_, ID);
  /** Player persistent-data key for Sanctuary travel state. */
  public static final String TRAVEL = "belnerix:olympus_travel";
  /**
   * With HEIGHT the usable block range is -64 to 447 (-64 + 512 - 1).
   */
  public static final int MIN_Y = -64;
  public static final int HEIGHT = 512;
  private SanctuaryKeys() {}
}
