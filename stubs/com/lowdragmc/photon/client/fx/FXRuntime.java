// Stand-in for Photon's com.lowdragmc.photon.client.fx.FXRuntime: one running instance of an FX definition: its objects, driven by an effect.
package com.lowdragmc.photon.client.fx;

import com.lowdragmc.photon.client.gameobject.FXGroup;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.emitter.Emitter;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;

public class FXRuntime {
    public final FX fx;
    public final FXGroup root;
    /** The root, then the objects by unique key (their name, suffixed #n when repeated), in definition order. */
    public final Map<String, IFXObject> objects = new LinkedHashMap<>();
    private boolean destroyed;

    public FXRuntime(FX fx, FXGroup root) { this.fx = fx; this.root = root; objects.put(root.getName(), root); }

    void add(IFXObject object) {
        String key = object.getName();
        for (int n = 1; objects.containsKey(key); n++) key = object.getName() + "#" + n;
        objects.put(key, object);
        root.children.add(object);
    }
    public FXGroup getRoot() { return root; }
    public Map<String, IFXObject> getObjects() { return objects; }
    public IFXObject findObject(String name) {
        for (IFXObject o : objects.values()) if (name.equals(o.getName())) return o;
        return null;
    }
    /** Starts the runtime: the effect receives every object's tick/frame callbacks; emitters join the particle engine. */
    public void emmit(IEffect effect) {
        root.setEffect(effect);
        var mc = Minecraft.m_91087_();
        for (IFXObject o : objects.values()) if (o instanceof Emitter e && mc != null && mc.f_91061_ != null) mc.f_91061_.m_107344_(e);
    }
    public boolean isAlive() {
        if (destroyed) return false;
        for (IFXObject o : objects.values()) if (o instanceof Emitter e && e.m_107276_()) return true;
        return false;
    }
    public void destroy(boolean force) { destroyed = true; root.remove(force); }
}
