// Stand-in for Minecraft's net.minecraft.client.Options: the client's settings and key mappings.
package net.minecraft.client;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.sounds.SoundSource;

public class Options {
    /** hideGui */
    public boolean f_92062_;
    /** keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keySprint, keyInventory, keyDrop, keyUse, keyAttack */
    public final KeyMapping f_92085_ = new KeyMapping("key.forward", 87, "key.categories.movement");
    public final KeyMapping f_92086_ = new KeyMapping("key.left", 65, "key.categories.movement");
    public final KeyMapping f_92087_ = new KeyMapping("key.back", 83, "key.categories.movement");
    public final KeyMapping f_92088_ = new KeyMapping("key.right", 68, "key.categories.movement");
    public final KeyMapping f_92089_ = new KeyMapping("key.jump", 32, "key.categories.movement");
    /**
     * Minecraft builds sneak and sprint as toggle key mappings tied to its toggle options; here
     * both are plain key mappings.
     */
    public final KeyMapping f_92090_ = new KeyMapping("key.sneak", 340, "key.categories.movement");
    public final KeyMapping f_92091_ = new KeyMapping("key.sprint", 341, "key.categories.movement");
    public final KeyMapping f_92092_ = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    public final KeyMapping f_92094_ = new KeyMapping("key.drop", 81, "key.categories.inventory");
    /**
     * Minecraft binds use and attack to mouse buttons through the mouse input type; here only the
     * bare codes are passed.
     */
    public final KeyMapping f_92095_ = new KeyMapping("key.use", 1, "key.categories.gameplay");
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", 0, "key.categories.gameplay");
    /** keyTogglePerspective (F5; the mod names it nowhere) */
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", 294, "key.categories.misc");
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);
    private final OptionInstance<Boolean> bobView = new OptionInstance<>("bobView", true);
    private final OptionInstance<Double> entityDistanceScaling = new OptionInstance<>("entityDistanceScaling", 1.0);
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>("screenEffectScale", 1.0);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>("particles", ParticleStatus.ALL);

    /** getCameraType, setCameraType */
    public CameraType m_92176_() { return cameraType; }
    public void m_92157_(CameraType type) { cameraType = type; }
    /** getSoundSourceVolume */
    public float m_92147_(SoundSource source) { return volumes.getOrDefault(source, 1f); }
    /** Host: sets a sound category's volume. */
    public void setVolume(SoundSource source, float volume) { volumes.put(source, volume); }
    /** bobView, entityDistanceScaling, screenEffectScale, particles */
    public OptionInstance<Boolean> m_231830_() { return bobView; }
    public OptionInstance<Double> m_231837_() { return entityDistanceScaling; }
    public OptionInstance<Double> m_231924_() { return screenEffectScale; }
    public OptionInstance<ParticleStatus> m_231929_() { return particles; }
}
