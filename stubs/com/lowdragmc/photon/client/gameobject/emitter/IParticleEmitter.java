// Stand-in for Photon's com.lowdragmc.photon.client.gameobject.emitter.IParticleEmitter: an FX object that emits particles.
package com.lowdragmc.photon.client.gameobject.emitter;

import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.particle.IParticle;
import java.util.Map;
import java.util.Queue;

public interface IParticleEmitter extends IFXObject {
    boolean emitParticle(IParticle particle);
    Map<Object, Queue<IParticle>> getParticles();
    int getParticleAmount();
}
