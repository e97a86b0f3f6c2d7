// Stand-in for GeckoLib's software.bernie.geckolib.core.animatable.model.CoreGeoBone: a bone's name, pivot and current transform.
package software.bernie.geckolib.core.animatable.model;

import java.util.List;

public interface CoreGeoBone {
    String getName();
    float getPivotX(); float getPivotY(); float getPivotZ();
    float getRotX(); float getRotY(); float getRotZ();
    float getPosX(); float getPosY(); float getPosZ();
    float getScaleX(); float getScaleY(); float getScaleZ();
    List<? extends CoreGeoBone> getChildBones();
}
