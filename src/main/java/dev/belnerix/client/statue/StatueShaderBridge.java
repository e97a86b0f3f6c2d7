/*
 * Reaches an optional shader mod's classes through reflection, so this code loads without them.
 * When either mod id is present, one bridge is built holding method handles for the pack-in-use
 * check, the pipeline lookup, render type wrapping, and the currently rendered entity, block
 * entity and item. If building fails, a warning is logged and the bridge stays null. Callers
 * should check cacheAvailable before pipeline or wrap, which throw without a bridge, while the id
 * getters fall back to 0.
 */
package dev.belnerix.client.statue;

import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.fml.ModList;

final class StatueShaderBridge {
   /**
    * Checks only that a mod with either id is loaded, not that the reflected classes exist.
    */
   static final boolean INSTALLED =
      ModList.get().isLoaded("oculus") || ModList.get().isLoaded("iris");
   private static final StatueShaderBridge INSTANCE = create();
   private final MethodHandle active;
   private final MethodHandle pipeline;
   private final MethodHandle wrap;
   private final MethodHandle entity;
   private final MethodHandle block;
   private final MethodHandle item;
   private final Object state;

   private StatueShaderBridge() throws ReflectiveOperationException {
      var lookup = MethodHandles.publicLookup();
      Class<?> iris = Class.forName("net.irisshaders.iris.Iris");
      active = lookup.unreflect(iris.getMethod("isPackInUseQuick"));
      Object manager = iris.getMethod("getPipelineManager").invoke(null);
      // The handle is bound to the manager and cast to return Object, so the invokeExact call
      // below can call it with no arguments.
      pipeline = lookup.unreflect(manager.getClass().getMethod("getPipelineNullable"))
         .bindTo(manager).asType(MethodType.methodType(Object.class));

      Class<?> outer = Class.forName("net.irisshaders.iris.layer.OuterWrappedRenderType");
      // asType fixes the exact signature that the invokeExact call in wrap must match.
      wrap = lookup.unreflect(outer.getMethod("wrapExactlyOnce", String.class,
         RenderType.class, RenderStateShard.class)).asType(MethodType.methodType(
            RenderType.class, String.class, RenderType.class, RenderStateShard.class));
      state = Class.forName("net.irisshaders.iris.layer.BlockEntityRenderStateShard")
         .getField("INSTANCE").get(null);

      var captured = Class.forName("net.irisshaders.iris.uniforms.CapturedRenderingState");
      Object instance = captured.getField("INSTANCE").get(null);
      entity = lookup.unreflect(captured.getMethod("getCurrentRenderedEntity")).bindTo(instance);
      block = lookup.unreflect(captured.getMethod("getCurrentRenderedBlockEntity")).bindTo(instance);
      item = lookup.unreflect(captured.getMethod("getCurrentRenderedItem")).bindTo(instance);
   }

   private static StatueShaderBridge create() {
      if (!INSTALLED) return null;
      try {
         return new StatueShaderBridge();
      } catch (ReflectiveOperationException | LinkageError exception) {
         // LinkageError is caught as well, so missing or changed classes leave the bridge null
         // instead of failing class initialisation.
         LogUtils.getLogger().warn(
            "Statue shader cache API unavailable; retaining the standard entity layer",
            exception
         );
         return null;
      }
   }

   static boolean active() {
      if (!INSTALLED) return false;
      // With the mod present but no bridge, a shader pack is assumed active, as it is when the
      // check itself throws.
      if (INSTANCE == null) return true;
      try {
         return (boolean)INSTANCE.active.invokeExact();
      } catch (Throwable throwable) {
         return true;
      }
   }

   static boolean cacheAvailable() {
      return INSTANCE != null;
   }

   static Object pipeline() {
      try {
         // With no bridge the field access throws, and that ends up wrapped in the
         // IllegalStateException.
         return (Object)INSTANCE.pipeline.invokeExact();
      } catch (Throwable throwable) {
         throw new IllegalStateException("Statue shader pipeline", throwable);
      }
   }

   static RenderType wrap(RenderType type) {
      try {
         // Wraps the type once under the iris:is_block_entity name with the mod's block entity
         // state shard.
         return (RenderType)INSTANCE.wrap.invokeExact("iris:is_block_entity", type,
            (RenderStateShard)INSTANCE.state);
      } catch (Throwable throwable) {
         throw new IllegalStateException("Statue block entity render state", throwable);
      }
   }

   static int entity() {
      try {
         // Any failure, including a missing bridge, yields 0.
         return (int)INSTANCE.entity.invokeExact();
      } catch (Throwable throwable) {
         return 0;
      }
   }

   static int block() {
      try {
         return (int)INSTANCE.block.invokeExact();
      } catch (Throwable throwable) {
         return 0;
      }
   }

   static int item() {
      try {
         return (int)INSTANCE.item.invokeExact();
      } catch (Throwable throwable) {
         return 0;
      }
   }
}
