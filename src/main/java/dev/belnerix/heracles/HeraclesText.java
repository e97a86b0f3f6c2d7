package dev.belnerix.heracles;

import java.util.List;

import net.minecraft.network.chat.Component;

public final class HeraclesText{
 /**
  * Keys resolve as tooltip.belnerix.heracles.<item>.<key>. wound and quote get their own
  * colours, and only quote gets the extra style flag.
  */
 static void lines(List<Component> lines,String item,String[] keys){for(String key:keys)lines.add(Component.m_237115_("tooltip.belnerix.heracles."+item+"."+key).m_130938_(s->s.m_178520_(key.equals("wound")?0xA9C56A:key.equals("quote")?0x899C70:0xBCB7A2).m_131155_(key.equals("quote"))));}
 private HeraclesText(){}
}
