/*
 * Picks a statue texture from a JSON descriptor, switching to fallback_texture only when one is
 * named and the requested texture is missing.
 */
package dev.belnerix.client.statue;

import com.google.gson.JsonObject;

import java.io.FileNotFoundException;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

final class StatueTextures {
  static ResourceLocation resolve(ResourceProvider resources, JsonObject descriptor)
      throws FileNotFoundException {
    var requested = new ResourceLocation(descriptor.get("texture").getAsString());
    // Without a fallback, the requested texture is returned unchecked; if the fallback is also
    // missing, a FileNotFoundException naming both is thrown.
    if (!descriptor.has("fallback_texture") || resources.m_213713_(requested).isPresent()) {
      return requested;
    }
    var fallback = new ResourceLocation(descriptor.get("fallback_texture").getAsString());
    if (resources.m_213713_(fallback).isEmpty()) {
      throw new FileNotFoundException("Missing statue textures: " + requested + " and " + fallback);
    }
    return fallback;
  }

  private StatueTextures() {
  }
}
