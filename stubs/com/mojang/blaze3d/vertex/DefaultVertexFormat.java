// Stand-in for Minecraft's com.mojang.blaze3d.vertex.DefaultVertexFormat: the standard vertex layouts.
package com.mojang.blaze3d.vertex;

/**
 * Gives each layout only element names and byte sizes; the game's formats also carry element types
 * and usages.
 */
public class DefaultVertexFormat {
    /** BLOCK */
    public static final VertexFormat f_85811_ = new VertexFormat("BLOCK", "Position", 12, "Color", 4, "UV0", 8, "UV2", 4, "Normal", 3, "Padding", 1);
    /** NEW_ENTITY */
    public static final VertexFormat f_85812_ = new VertexFormat("NEW_ENTITY", "Position", 12, "Color", 4, "UV0", 8, "UV1", 4, "UV2", 4, "Normal", 3, "Padding", 1);
    /** PARTICLE */
    public static final VertexFormat f_85813_ = new VertexFormat("PARTICLE", "Position", 12, "UV0", 8, "Color", 4, "UV2", 4);
    /** POSITION_COLOR */
    public static final VertexFormat f_85815_ = new VertexFormat("POSITION_COLOR", "Position", 12, "Color", 4);
    /** POSITION_TEX */
    public static final VertexFormat f_85817_ = new VertexFormat("POSITION_TEX", "Position", 12, "UV0", 8);
    /** POSITION_TEX_COLOR */
    public static final VertexFormat f_85819_ = new VertexFormat("POSITION_TEX_COLOR", "Position", 12, "UV0", 8, "Color", 4);
    /** POSITION_COLOR_NORMAL */
    public static final VertexFormat f_166851_ = new VertexFormat("POSITION_COLOR_NORMAL", "Position", 12, "Color", 4, "Normal", 3, "Padding", 1);
}
