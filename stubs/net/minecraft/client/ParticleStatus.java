// Stand-in for Minecraft's net.minecraft.client.ParticleStatus: particle quality option.
package net.minecraft.client;

public enum ParticleStatus { ALL, DECREASED, MINIMAL }
