/*
 * Maps each patron's trials to namespaced knowledge ids, checks whether a player has learned one,
 * and builds trial title and verse text that shows the real trial only once it is known.
 */
package dev.belnerix.castalia.knowledge;

import dev.belnerix.faith.FaithPatron;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class TrialKnowledge {
    /**
     * Rows follow FaithPatron ordinals and columns follow the order of each patron's trials array,
     * so reordering either breaks the mapping.
     */
    private static final String[][]IDS=
    {{"line_against_thousands","embers_as_torch","slay_the_assailants"},
    {"arrow_answers_forest","ten_shadows_one_night","falling_star"},
    {"mighty_enemy_bows","hundred_battles","drums_of_war"},
    {"flowers_at_dawn","return_from_exhaustion","life_unceasing"}};
    /**
     * For ordinal 0 and the trial at index 1, this returns "belnerix:embers_as_torch"; a trial not
     * in the patron's list throws.
     */
    public static String id(FaithPatron patron,String trial){for(int i=0;i<patron.trials.length;i++)if(patron.trials[i].equals(trial))return "belnerix:"+IDS[patron.ordinal()][i];throw new IllegalArgumentException("Unknown trial: "+patron+"/"+trial);}
    /**
     * Server players are checked through SpringKnowledge; other players use KnowledgeView keyed by
     * m_20148_, and a null player is never visible.
     */
    public static boolean visible(Player player,FaithPatron patron,String trial){return player instanceof ServerPlayer sp?SpringKnowledge.knows(sp,id(patron,trial)):player!=null&&KnowledgeView.knows(player.m_20148_(),id(patron,trial));}
    /**
     * Unknown trials fall back to a key chosen only by index.
     */
    public static Component title(FaithPatron p,int i,boolean known){return Component.m_237115_(known?"tooltip.belnerix.faith."+p.id+".trial."+p.trials[i]+".name":"knowledge.belnerix.oath."+i);}
    /**
     * Unknown trials share one key per patron.
     */
    public static Component verse(FaithPatron p,int i,boolean known){return Component.m_237115_(known?"tooltip.belnerix.faith."+p.id+".trial."+p.trials[i]+".verse":"knowledge.belnerix.admonition."+p.id);}
    private TrialKnowledge(){}
}
