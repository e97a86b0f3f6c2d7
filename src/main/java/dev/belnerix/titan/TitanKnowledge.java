/*
 * Maps item registry ids to lesson keys that are loaded once from a bundled JSON resource. It
 * answers, through ArtifactKnowledgeRegistry, whether a player already knows the lesson for a
 * stack, and whether a stack has any forge level.
 */
package dev.belnerix.titan;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.belnerix.narrative.ArtifactKnowledgeRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class TitanKnowledge {
    private static final Map<String,String> LESSONS;
    static{try(var in=TitanKnowledge.class.getResourceAsStream("/assets/belnerix/titan/knowledge.json")){Map<String,String> m=new LinkedHashMap<>();JsonParser.parseReader(new InputStreamReader(Objects.requireNonNull(in),StandardCharsets.UTF_8)).getAsJsonObject().entrySet().forEach(e->m.put(e.getKey(),e.getValue().getAsString()));LESSONS=Map.copyOf(m);}catch(IOException e){throw new ExceptionInInitializerError(e);}}
    public static String lesson(ItemStack s){return LESSONS.get(BuiltInRegistries.f_257033_.m_7981_(s.m_41720_()).toString());}
    /**
     * Items with no lesson entry are never known, and the registry is not consulted for them.
     */
    public static boolean known(Player p,ItemStack s){String l=lesson(s);return l!=null&&ArtifactKnowledgeRegistry.known(p,l);}
    public static boolean enhanced(ItemStack s){return TitanForgeLevel.level(s)>0;}
    private TitanKnowledge(){}
}
