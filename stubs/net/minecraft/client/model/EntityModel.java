// Stand-in for Minecraft's net.minecraft.client.model.EntityModel: model of an entity with animation hooks and attack/riding/young state.
package net.minecraft.client.model;

import java.util.function.Function;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> extends Model {
    /** attackTime, riding, young */
    public float f_102608_;
    public boolean f_102609_, f_102610_ = true;

    protected EntityModel() { this(RenderType::m_110458_); }
    protected EntityModel(Function<ResourceLocation, RenderType> renderType) { super(renderType); }

    /** setupAnim */
    public abstract void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch);
    /** prepareMobModel */
    public void m_6839_(T entity, float limbSwing, float limbSwingAmount, float partialTick) {}
}
