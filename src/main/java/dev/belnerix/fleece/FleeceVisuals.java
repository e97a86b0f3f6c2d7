/*
 * Spawns dust particles around a server player: a gold ring plus a sound for the shield, or a
 * purple cloud for the oath. It keeps no state, so either method can be called at any time.
 */
package dev.belnerix.fleece;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import org.joml.Vector3f;

public final class FleeceVisuals {
	/**
	 * Twelve points spaced pi/6 apart close a circle of radius 0.65 one block up. For example, i=3
	 * gives pi/2, which is offset only along z. A count of 1 with no spread keeps each point
	 * exact.
	 */
	public static void shield(ServerPlayer p){DustParticleOptions gold=new DustParticleOptions(new Vector3f(1f,.73f,.18f),.65f);for(int i=0;i<12;i++){double angle=i*Math.PI/6;p.m_284548_().m_8767_(gold,p.m_20185_()+Math.cos(angle)*.65,p.m_20186_()+1,p.m_20189_()+Math.sin(angle)*.65,1,0,.08,0,0);}p.m_284548_().m_5594_(null,p.m_20183_(),SoundEvents.f_144245_,SoundSource.PLAYERS,.28f,1.65f);}
	/**
	 * Nine purple puffs scatter around the torso instead of forming a ring.
	 */
	public static void oath(ServerPlayer p){p.m_284548_().m_8767_(new DustParticleOptions(new Vector3f(.25f,.06f,.34f),.8f),p.m_20185_(),p.m_20186_()+1,p.m_20189_(),9,.35,.5,.35,.01);}
	private FleeceVisuals(){}
}
