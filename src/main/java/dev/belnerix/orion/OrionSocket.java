/*
 * Reads animation socket tracks from a bundled JSON resource and gives a muzzle point and aim
 * direction for a clip at a given time, in the body's local frame or in the world. local clamps
 * the time to the clip's length, blends the two neighbouring samples (0.51 s gives index 30.6, so
 * 60% of sample 31 and 40% of sample 30) and normalizes the direction. A clip missing from the
 * data falls back to Orion_Bow_Ready, and one clip name is redirected to another.
 */
package dev.belnerix.orion;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.world.phys.Vec3;

public final class OrionSocket {
    /**
     * Parsed once when the class initializes; a missing or unreadable resource becomes an
     * ExceptionInInitializerError.
     */
    private static final JsonObject DATA = load();
    private static JsonObject load(){try(InputStream stream=OrionSocket.class.getResourceAsStream("/assets/belnerix/orion/sockets.json")){if(stream==null)throw new IOException("Missing sockets");return JsonParser.parseReader(new InputStreamReader(stream,StandardCharsets.UTF_8)).getAsJsonObject();}catch(IOException ex){throw new ExceptionInInitializerError(ex);}}
    public record Sample(Vec3 position, Vec3 direction){}
    // Interpolates the 60 Hz socket samples (position xyz, direction xyz) of a clip at the given time.
    public static Sample local(String clip, double seconds){ if(clip.equals("Orion_Piercing_Draw"))clip="Draw_and_Shoot_from_Back_1"; var root=DATA.getAsJsonObject("clips").getAsJsonObject(clip); if(root==null)root=DATA.getAsJsonObject("clips").getAsJsonObject("Orion_Bow_Ready"); JsonArray samples=root.getAsJsonArray("samples"); double exact=Math.max(0,Math.min(samples.size()-1,seconds*60)); int a=(int)exact,b=Math.min(a+1,samples.size()-1); double t=exact-a; double[] values=new double[6]; for(int i=0;i<6;i++)values[i]=samples.get(a).getAsJsonArray().get(i).getAsDouble()*(1-t)+samples.get(b).getAsJsonArray().get(i).getAsDouble()*t; return new Sample(new Vec3(values[0],values[1],values[2]),new Vec3(values[3],values[4],values[5]).m_82541_()); }
    /**
     * Turns the local sample by the entity's yaw about the vertical axis and offsets the position
     * by the entity's own position.
     */
    public static Sample world(OrionEntity entity, String clip, double seconds){ Sample local=local(clip,seconds); float yaw=(float)-Math.toRadians(entity.m_146908_()); return new Sample(entity.m_20182_().m_82549_(local.position.m_82524_(yaw)),local.direction.m_82524_(yaw)); }
    private OrionSocket(){}
}
