package dev.belnerix.castalia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import host.Boot;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The Castalian spring blueprint places the shipped 7x8x9 template, whose hash the recognition rules check, and the spring is recognised. */
class CastalianSpringPlaceTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void blueprintPlacesTheSpringWhichIsRecognised() {
        // clicked high above the flat ground, so the footprint below the spring's ground line is free
        BlockPos clicked = new BlockPos(700, 100, 700);
        ItemStack blueprint = new ItemStack(dev.belnerix.ModItems.CASTALIAN_SPRING_BLUEPRINT.get());
        boot.player().m_6021_(700.5, 63, 690.5);
        boot.player().m_21008_(InteractionHand.MAIN_HAND, blueprint);
        UseOnContext use = new UseOnContext(boot.player(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(clicked), Direction.UP, clicked, false));
        assertEquals(InteractionResult.CONSUME, blueprint.m_41720_().m_6225_(use));
        CastalianSpringBlueprintItem.Placement at = CastalianSpringBlueprintItem.placement(clicked, boot.player().m_6350_());
        for (int i = 0; i < 45; i++) boot.tick();
        assertEquals(CastalianSpringDetector.Result.COMPLETE, CastalianSpringDetector.check(boot.level, at.anchor(), at.rotation()));
        assertNotNull(CastalianSpringStructureManager.get(boot.level).validate(at.anchor(), false));
    }
}
