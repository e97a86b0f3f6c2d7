// Stand-in for Minecraft's com.mojang.blaze3d.shaders.AbstractUniform: a shader uniform's setters; this base is the dummy that ignores values.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

public class AbstractUniform {
    /** set(float), set(float,float), set(float x4), set(int,int), set(Matrix4f) */
    public void m_5985_(float x) {}
    public void m_7971_(float x, float y) {}
    public void m_5805_(float x, float y, float z, float w) {}
    public void m_142326_(int x, int y) {}
    public void m_5679_(Matrix4f matrix) {}
}
