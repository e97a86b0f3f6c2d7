/*
 * Supplies translated narrative text with colored highlight spans and optional reading line
 * breaks, both read from two JSON resources on each client resource reload. reload parses and
 * validates the files into per-language maps that replace the volatile fields in one assignment
 * each. component() and readingLines() look up the current language and use that data only when
 * its stored text equals the present translation. slice() copies a styled character range out of a
 * component and is what every splitter here builds lines with.
 */
package dev.belnerix.media.client;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class NarrativeText {
    /**
     * start and end count code points, end exclusive; reload demands spans sorted, non-empty and
     * non-overlapping.
     */
    private record Span(int start, int end, String kind) {}
    private record Marked(String text, List<Span> spans) {}
    /**
     * Language code, then translation key, to highlight data.
     */
    private static volatile Map<String,Map<String,Marked>> languages=Map.of();

    /**
     * Lines come from the highlighted component, broken at newlines, U+2028 and configured cuts,
     * with configured full stops deleted and spaces trimmed at both ends of each line.
     */
    public static List<Component> readingLines(String key){
        Component rich=component(key);
        String text=rich.getString();
        String language=Minecraft.m_91087_().m_91102_().m_264236_();
        Set<Integer> cuts=new HashSet<>();
        Set<Integer> omit=new HashSet<>();
        // Break data counts code points of one exact text; if the translation differs, no cuts or
        // omissions apply and only explicit breaks split.
        ReadingBreaks configured=readingBreaks.getOrDefault(language,Map.of()).get(key);
        if(configured!=null&&configured.text().equals(text)){
            // Code point offsets become char indices so they compare with i and next; a value k
            // ends a line after the k-th code point.
            for(int scalar:configured.after())cuts.add(text.offsetByCodePoints(0,scalar));
            if(configured.omit()!=null)for(int scalar:configured.omit())omit.add(text.offsetByCodePoints(0,scalar));
        }
        List<Component> result=new ArrayList<>();
        MutableComponent line=Component.m_237119_();
        int start=0;
        // Example: "Ab. Cd" with after [3] and omit [2]: at the stop "Ab" is flushed and the stop
        // skipped, the cut at index 3 closes line "Ab", and the tail " Cd" trims to "Cd".
        for(int i=0,next;i<text.length();i=next){
            int cp=text.codePointAt(i);next=i+Character.charCount(cp);
            boolean split=cp=='\n'||cp=='\u2028',skip=omit.contains(i);
            // A break or omitted character flushes the pending text before it and is itself never
            // copied.
            if(split||skip){if(start<i)line.m_7220_(slice(rich,start,i));start=next;}
            // A configured cut closes the line after the current character; a break character
            // closes it at once.
            if(split||cuts.contains(next)){
                if(start<next)line.m_7220_(slice(rich,start,next));
                // Spaces are counted in chars on the line's plain string and cut off through
                // slice, which keeps styles; two breaks in a row still yield an empty component.
                String measured=line.getString();int a=0,b=measured.length();
                while(a<b&&measured.charAt(a)==' ')a++; while(b>a&&measured.charAt(b-1)==' ')b--;
                result.add(slice(line,a,b));line=Component.m_237119_();start=next;
            }
        }
        if(start<text.length())line.m_7220_(slice(rich,start,text.length()));
        String measured=line.getString();int a=0,b=measured.length();
        while(a<b&&measured.charAt(a)==' ')a++; while(b>a&&measured.charAt(b-1)==' ')b--;
        // The tail counts only if its untrimmed text is non-empty, so a trailing break adds no
        // empty line, while a tail of spaces becomes an empty component.
        if(!measured.isEmpty())result.add(slice(line,a,b));
        return result;
    }
    public static Component component(String key){return component(key,false);}
    public static Component component(String key,boolean tooltip){
        String text=Component.m_237115_(key).getString();
        String language=Minecraft.m_91087_().m_91102_().m_264236_();
        Marked marked=languages.getOrDefault(language,Map.of()).get(key);
        // Offsets saved for another wording could land mid-word, so a missing or mismatched entry
        // falls back to plain unstyled text.
        if(marked==null||!marked.text().equals(text)) return Component.m_237113_(text);
        MutableComponent out=Component.m_237119_();int last=0;
        for(Span span:marked.spans()){
            int start=text.offsetByCodePoints(0,span.start()),end=text.offsetByCodePoints(0,span.end());
            if(start>last)out.m_7220_(Component.m_237113_(text.substring(last,start)));
            // Both palettes share the oracle_focus color and differ for every other kind; an
            // unknown kind takes its palette's default.
            int color=tooltip?switch(span.kind()){
                case "oracle_focus"->0xA34D00;case "place"->0xE5CE98;case "literary"->0xC0ACBF;case "condition"->0xF1D58D;default->0xD8C193;
            }:switch(span.kind()){
                case "oracle_focus"->0xA34D00;case "place"->0x765229;case "literary"->0x655039;case "condition"->0x24170F;default->0x806035;
            };
            // oracle_focus spans also get m_131136_(true) on their style.
            out.m_7220_(Component.m_237113_(text.substring(start,end)).m_130938_(s->span.kind().equals("oracle_focus")?s.m_178520_(color).m_131136_(true):s.m_178520_(color)));
            last=end;
        }
        if(last<text.length())out.m_7220_(Component.m_237113_(text.substring(last)));
        return out;
    }
    private record ReadingBreaks(String text,List<Integer> after,List<Integer> omit) {}
    private static volatile Map<String,Map<String,ReadingBreaks>> readingBreaks=Map.of();
    /**
     * Walks the styled parts with a running char offset in at, copying each part's overlap with
     * start to end together with its style; parts "Hel" and "lo" sliced 2 to 4 give "l" and "l".
     * Returning Optional.empty keeps the walk going.
     */
    public static Component slice(Component component,int start,int end){MutableComponent result=Component.m_237119_();int[] at={0};component.m_7451_((style,part)->{int a=at[0],b=a+part.length();at[0]=b;int from=Math.max(start,a),to=Math.min(end,b);if(from<to)result.m_7220_(Component.m_237113_(part.substring(from-a,to-a)).m_6270_(style));return Optional.empty();},Style.f_131099_);return result;}
    /**
     * Returns the component itself when it has no break; otherwise splits at LF, CR or U+2028,
     * treats CR LF as one break, and always adds the last segment, which may be empty.
     */
    public static List<Component> tooltipLines(Component component){String text=component.getString();if(text.indexOf('\n')<0&&text.indexOf('\r')<0&&text.indexOf('\u2028')<0)return List.of(component);List<Component> result=new ArrayList<>();int start=0;for(int i=0;i<text.length();i++){char c=text.charAt(i);if(c=='\n'||c=='\r'||c=='\u2028'){result.add(slice(component,start,i));if(c=='\r'&&i+1<text.length()&&text.charAt(i+1)=='\n')i++;start=i+1;}}result.add(slice(component,start,text.length()));return result;}
    /**
     * The two files load independently, so a failure in one leaves the other's data intact.
     */
    private static void reload(ResourceManager manager){
        Map<String,Map<String,Marked>> next=new HashMap<>();
        try(InputStream input=manager.m_215595_(new ResourceLocation("belnerix","narrative/highlights.json"));
                InputStreamReader reader=new InputStreamReader(input,StandardCharsets.UTF_8)){
            JsonObject root=JsonParser.parseReader(reader).getAsJsonObject();Gson gson=new Gson();
            for(Map.Entry<String,JsonElement> language:root.entrySet()){Map<String,Marked> rows=new HashMap<>();for(var entry:language.getValue().getAsJsonObject().entrySet()){
                Marked value=gson.fromJson(entry.getValue(),Marked.class);int length=value.text().codePointCount(0,value.text().length());int last=0;
                // Spans must be sorted, non-empty, non-overlapping and end within the text's code
                // point count; one bad span aborts the rest of the file with IOException.
                for(Span span:value.spans()){if(span.start()<last||span.end()<=span.start()||span.end()>length)throw new IOException("Invalid narrative span: "+entry.getKey());last=span.end();}
                rows.put(entry.getKey(),value);}next.put(language.getKey(),Map.copyOf(rows));}
        }catch(IOException | RuntimeException failure){
            LoggerFactory.getLogger("belnerix/NarrativeText").warn("Narrative highlights unavailable; displaying plain text",failure);
        }
        // Languages completed before a failing entry are still in next and get published; the
        // failing language and those after it are dropped.
        languages=Map.copyOf(next);
        Map<String,Map<String,ReadingBreaks>> pauses=new HashMap<>();
        try(BufferedReader reader=manager.m_215597_(new ResourceLocation("belnerix","narrative/reading_breaks.json"))){
            JsonObject root=JsonParser.parseReader(reader).getAsJsonObject();Gson gson=new Gson();
            // Cuts must rise strictly and lie between 1 and length minus one, never at the very
            // start or end; omitted positions rise strictly from 0 and must point at '.' or code
            // point 12290.
            for(Map.Entry<String,JsonElement> language:root.entrySet()){Map<String,ReadingBreaks>rows=new HashMap<>();for(var entry:language.getValue().getAsJsonObject().entrySet()){ReadingBreaks value=gson.fromJson(entry.getValue(),ReadingBreaks.class);int last=0,length=value.text().codePointCount(0,value.text().length());for(int cut:value.after()){if(cut<=last||cut>=length)throw new IOException("Invalid reading break: "+entry.getKey());last=cut;}last=-1;if(value.omit()!=null)for(int remove:value.omit()){if(remove<=last||remove>=length)throw new IOException("Invalid omitted punctuation: "+entry.getKey());int codepoint=value.text().codePointAt(value.text().offsetByCodePoints(0,remove));if(codepoint!=12290&&codepoint!='.')throw new IOException("Only full stops may be omitted: "+entry.getKey());last=remove;}rows.put(entry.getKey(),value);}pauses.put(language.getKey(),Map.copyOf(rows));}
        }catch(IOException|RuntimeException failure){LoggerFactory.getLogger("belnerix/NarrativeText").warn("Reading pauses unavailable; using natural wrapping",failure);}
        // Published as one assignment, so readers see either the whole old map or the whole new
        // one.
        readingBreaks=Map.copyOf(pauses);
    }
    /**
     * Only items in the belnerix namespace are rewritten. "understanding.*.known" lines get
     * highlighted while keeping their original style, then every line is split at its line breaks.
     */
    @SubscribeEvent(priority=EventPriority.LOW)public static void tooltip(ItemTooltipEvent event){if(!BuiltInRegistries.f_257033_.m_7981_(event.getItemStack().m_41720_()).m_135827_().equals("belnerix"))return;List<Component> lines=event.getToolTip();List<Component>expanded=new ArrayList<>();for(Component original:lines){Component component=original;if(component.m_214077_()instanceof TranslatableContents contents&&contents.m_237508_().startsWith("tooltip.belnerix.understanding.")&&contents.m_237508_().endsWith(".known"))component=component(contents.m_237508_(),true).m_6881_().m_130948_(component.m_7383_());expanded.addAll(tooltipLines(component));}lines.clear();lines.addAll(expanded);}
    /**
     * Hooks reload into client resource reloading, so both files are read again whenever resources
     * reload.
     */
    @Mod.EventBusSubscriber(modid = "belnerix",value = Dist.CLIENT,bus = Mod.EventBusSubscriber.Bus.MOD)public static final class Setup{@SubscribeEvent public static void listeners(RegisterClientReloadListenersEvent e){e.registerReloadListener((ResourceManagerReloadListener)NarrativeText::reload);}}
    private NarrativeText(){}
}
