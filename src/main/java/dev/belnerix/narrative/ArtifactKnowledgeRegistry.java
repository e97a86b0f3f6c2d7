/*
 * Builds the narrative tooltip for artifact items from a JSON mapping loaded once at class load.
 * Each item id maps to one or more Form variants, chosen by whether the stack is forged, and each
 * Form lists knowledge Groups. Their headings and bodies appear or stay veiled depending on what
 * the viewing player has learned. The tooltip handler assembles an opening bookend, controls,
 * group blocks, per-item state lines and a closing bookend into a separate list, then splices it
 * into Forge's tooltip. finish lets later code move the closing lines, which carry CLOSING_MARKER,
 * back to the very end.
 */
package dev.belnerix.narrative;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.belnerix.AchillesSpearItem;
import dev.belnerix.ModItems;
import dev.belnerix.brazen.BrazenModule;
import dev.belnerix.brazen.BrazenTooltip;
import dev.belnerix.brazen.CoreData;
import dev.belnerix.castalia.knowledge.KnowledgeView;
import dev.belnerix.castalia.knowledge.SpringKnowledge;
import dev.belnerix.coeus.CoeusTooltip;
import dev.belnerix.combat.SpearCombatEvents;
import dev.belnerix.cornucopia.CornucopiaText;
import dev.belnerix.crown.CrownTooltip;
import dev.belnerix.faith.FaithProofItem;
import dev.belnerix.forge.DivineForgeProgress;
import dev.belnerix.hebe.ForgedChalice;
import dev.belnerix.hydra.HydraMarrowItem;
import dev.belnerix.mirror.MirrorItem;
import dev.belnerix.oracle.OracleReclamation;
import dev.belnerix.relics.ForgedBow;
import dev.belnerix.relics.ForgedGauntlet;
import dev.belnerix.relics.ForgedSpear;
import dev.belnerix.sacred.OracleItem;
import dev.belnerix.sacred.OracleType;
import dev.belnerix.thyrsus.ThyrsusText;
import dev.belnerix.titan.TitanForgeLevel;
import dev.belnerix.titan.TitanKnowledge;
import dev.belnerix.titan.TitanTooltip;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Data-driven narrative layer for mapped artifacts. This registry owns item-form identity, knowledge grouping,
 * tooltip order and closing quote together.
 */
@Mod.EventBusSubscriber(modid = "belnerix") public final class ArtifactKnowledgeRegistry {
    /**
     * One knowledge block inside a form; knowledge is the lesson id that reveals it, and a null or
     * blank lesson counts as always learned.
     */
    public record Group(String id,
                        String knowledge,
                        String heading,
                        String unknown,
                        String known,
                        boolean alwaysVisible,
                        String flavor,
                        String emphatic,
                        String counter,
                        String after,
                        boolean hidden,
                        boolean hideWhenLearned,
                        boolean inline,
                        String seal) {}

    /**
     * Optional layout switches for a form; the map keys are decimal strings of a forge tier or
     * core level, such as "2".
     */
    public record Presentation(boolean revised,
                               boolean controlsFirst,
                               boolean topGap,
                               Map<String, String> openingByTier,
                               Map<String, String> closingByTier,
                               Map<String, String> controlsByCoreLevel,
                               Map<String, Boolean> learnedTopGapByCoreLevel,
                               Map<String, Boolean> learnedGapAfterControlsByCoreLevel) {}

    /**
     * One tooltip variant of an item; several forms may share an item and are told apart by the
     * forged flag.
     */
    public record Form(String id, String item, boolean forged, String identity, String controls, String stats,
        List<Group> groups, Integer identityColor, String closingQuote, String section, String footer, String knowledge,
        boolean sealedPowers, boolean concise, Presentation presentation) {}

    /**
     * Item key string from the JSON mapped to its form variants; immutable after class load.
     */
    private static final Map<String, List<Form>> FORMS;
    /**
     * Knowledge id, stored as "belnerix:" plus the JSON key, mapped to the faith-trial core tag
     * name read by priority.
     */
    private static final Map<String, String> CORE;
    public static final String CLOSING_MARKER = "belnerix:mythic_closing";
    static { Map<String, List<Form>> forms = new HashMap<>(); Map<String, String> cores = new HashMap<>();
    // Any read or parse failure becomes ExceptionInInitializerError, so the class fails to load
    // rather than running with a partial mapping.
    try (InputStream is = ArtifactKnowledgeRegistry.class.getResourceAsStream("/assets/belnerix/narrative/artifact_knowledge.json")) {
        if (is == null) throw new IOException("Missing artifact knowledge mapping");
        JsonObject root = JsonParser.parseReader(new InputStreamReader(is, StandardCharsets.UTF_8)).getAsJsonObject();
        Gson gson = new Gson();
        // Forms are grouped by their item string in JSON order; that order decides which variant
        // form() picks first.
        for (JsonElement e : root.getAsJsonArray("forms")) { Form f = gson.fromJson(e, Form.class);
            forms.computeIfAbsent(f.item(), ignored -> new ArrayList<>()).add(f); }
        for (Map.Entry<String, JsonElement> k : root.getAsJsonObject("knowledge").entrySet()) {
            String core = k.getValue().getAsJsonObject().get("core").getAsString();
            // Knowledge entries with an empty core are skipped, so priority returns false for
            // them.
            if (!core.isEmpty()) cores.put("belnerix:"+k.getKey(), core);
        }
    } catch (IOException | RuntimeException failure) { throw new ExceptionInInitializerError(failure); }
    // Variant lists and both maps are copied into immutable collections before being published.
    forms.replaceAll((item, variants) -> List.copyOf(variants)); FORMS = Map.copyOf(forms); CORE = Map.copyOf(cores); }

    /** Finds this item's definition. A registry without a matching form leaves Forge's tooltip untouched. */
    public static Form form(ItemStack stack) {
        // FORMS is keyed by the item strings in the JSON, so the key built here must match them
        // exactly or the stack gets no narrative.
        List<Form> forms = FORMS.get(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString());
        if (forms == null) return null;
        // A stack counts as forged if any of the four forged checks accepts it.
        boolean forged = ForgedSpear.isForged(stack) || ForgedBow.isForged(stack) || ForgedGauntlet.isForged(stack)
            || ForgedChalice.isForged(stack);
        for (Form form : forms) if (form.forged() == forged) return form;
        // With no variant matching the forged state, a lone variant is still used; with several
        // non-matching variants the item gets no form.
        return forms.size() == 1 ? forms.get(0) : null;
    }

    /** Is a canonical knowledge id learned? */
    public static boolean known(Player player, String id) {
        // With no player, for example a tooltip built without a viewer, nothing counts as known.
        if (player == null) return false;
        // Server players are checked through SpringKnowledge; any other player goes through
        // KnowledgeView by the value of m_20148_.
        return player instanceof ServerPlayer server ? SpringKnowledge.knows(server, id)
            : KnowledgeView.knows(player.m_20148_(), id);
    }

    private static boolean unsealed(Player player) {
        // A null player fails the instanceof test and then the null check, so it is never
        // unsealed.
        return player instanceof ServerPlayer server ? SpringKnowledge.allUnlocked(server)
            : player != null && KnowledgeView.allUnlocked(player.m_20148_());
    }

    /** A group is revealed when its lesson is blank or known, unless the form's powers are still sealed. */
    public static boolean learned(Player player, Form form, Group group) {
        // Sealed powers hide every group until all knowledge is unlocked, even groups with a blank
        // lesson.
        if (form.sealedPowers() && !unsealed(player)) return false;
        String lesson = group.knowledge(); return lesson == null || lesson.isBlank() || known(player, lesson);
    }

    public static boolean detailsKnown(Player player, Form form) {
        if (form.sealedPowers() && !unsealed(player)) return false;
        // A form-level knowledge id overrides the groups; otherwise every group must be learned,
        // which is vacuously true for a form with no groups.
        if (form.knowledge() != null && !form.knowledge().isBlank()) return known(player, form.knowledge());
        return form.groups().stream().allMatch(group -> learned(player, form, group));
    }

    public static boolean learned(Player player, ItemStack stack, Form form, Group group) {
        // Titan-enhanced stacks ignore group lessons and use TitanKnowledge for the whole stack.
        return TitanKnowledge.enhanced(stack) ? TitanKnowledge.known(player, stack) : learned(player, form, group);
    }

    public static boolean detailsKnown(Player player, ItemStack stack) {
        if (TitanKnowledge.enhanced(stack)) return TitanKnowledge.known(player, stack);
        Form form = form(stack);
        // Items without a form report details as known, so callers don't hide anything for
        // unmapped items.
        return form == null || detailsKnown(player, form);
    }

    /** True when the knowledge's patron trial has already granted its replica or awakened reward. */
    public static boolean priority(ServerPlayer player, String knowledge) {
        // Knowledge ids without a mapped core never take priority.
        String core = CORE.get(knowledge);
        if (core == null) return false;
        // Both tag reads go through the nested "belnerix:faith_trials" then core tags; receiving
        // either the replica or the awakened reward is enough.
        CompoundTag state = player.getPersistentData().m_128469_("belnerix:faith_trials")
            .m_128469_(core);
        return state.m_128471_("legal_replica_received") || state.m_128471_("legal_awakened_received");
    }

    private static String bodyKey(ItemStack stack, Player player, Form form, Group group) {
        // The form "ex" swaps two body keys; its guard text changes once the defence_hesperides
        // group is learned by this player.
        if (form.id().equals("ex")) {
            if (group.id().equals("defence_hesperides")) return "tooltip.belnerix.understanding.ex.hesperides.unique";
            if (group.id().equals("guard") && form.groups().stream()
                .anyMatch(other -> other.id().equals("defence_hesperides") && learned(player, stack, form, other)))
                return "tooltip.belnerix.understanding.ex.guard.unique";
        }
        return group.known();
    }

    /**
     * Assembles the narrative into its own list and inserts it in one step, so the ordering below
     * decides the final tooltip layout.
     */
    @SubscribeEvent public static void tooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        Form form = form(stack);
        if (form == null) return;
        // Computed before fold because fold receives whether the "ex" legacy group is learned.
        boolean learnedEx = form.id().equals("ex") && form.groups().stream().anyMatch(group ->
            group.id().equals("legacy") && learned(event.getEntity(), stack, form, group));
        MythicAttributeText.fold(stack, event.getToolTip(), learnedEx);
        MythicTooltipStyle.Palette palette = MythicTooltipStyle.palette(stack);
        List<Component> lines = new ArrayList<>();
        // Concise forms show only the bodies of learned groups, with no headings, bookends or
        // gaps, appended after the existing tooltip.
        if (form.concise()) {
            for (Group group : form.groups()) if (learned(event.getEntity(), stack, form, group))
                addLines(lines, Component.m_237115_(group.known()), palette.body());
            event.getToolTip().addAll(lines); return;
        }
        boolean details = detailsKnown(event.getEntity(), stack);
        boolean revised = revised(form);
        addBookend(stack, lines, bookendKey(form, stack, false), false, revised);
        // Numbers are styled only from here on, so the opening bookend keeps its own styling.
        int mechanismStart = lines.size();

        // Controls go before the section heading only for revised forms that ask for it; otherwise
        // they follow the section.
        boolean controlsFirst = revised && form.presentation().controlsFirst();
        String controls = controlsKey(form, stack);
        if (details && controlsFirst && controls != null && !Component.m_237115_(controls).getString().isBlank())
            addLines(lines, TitanTooltip.text(stack, controls), palette.muted());
        // For a Brazen core with known details the core-level map can override the form's topGap.
        if (revised && coreFlag(
            form, stack, details, form.presentation().learnedTopGapByCoreLevel(), form.presentation().topGap()
        )) {
            // gap() does nothing on an empty list, so a top gap with no opening bookend is added
            // directly.
            if (lines.isEmpty()) {
                lines.add(Component.m_237119_());
            } else {
                gap(lines);
            }
        }
        if (form.section() != null && !Component.m_237115_(form.section()).getString().isBlank())
            lines.add(Component.m_237115_(form.section()).m_130938_(style -> style
                .m_178520_(palette.accent()).m_131136_(true)));
        if (details && !controlsFirst && controls != null && !Component.m_237115_(controls).getString().isBlank())
            addLines(lines, TitanTooltip.text(stack, controls), palette.muted());
        // The gap after controls defaults to off and can only be switched on through the
        // core-level map.
        if (revised && details && coreFlag(
            form, stack, true, form.presentation().learnedGapAfterControlsByCoreLevel(), false
        )) {
            gap(lines);
        }

        if (details && stack.m_41720_() instanceof MirrorItem) addLines(lines, Component.m_237110_(
            "tooltip.belnerix.mirror.mode", Component.m_237115_("tooltip.belnerix.mirror.mode."
                + (stack.m_41782_() && stack.m_41783_().m_128471_("Self") ? "self" : "enemy"))), palette.muted());
        // Stance and forge-state lines appear only in the non-revised layout.
        if (!revised && details && stack.m_41720_() instanceof AchillesSpearItem) lines.add(Component.m_237110_(
            "tooltip.belnerix.spear.stance", Component.m_237115_(
            "tooltip.belnerix.spear.mode." + (AchillesSpearItem.isSweep(stack) ? "sweep" : "thrust")))
            .m_130938_(style -> style.m_178520_(palette.muted())));
        if (!revised && DivineForgeProgress.level(stack) > 0)
            lines.add(Component.m_237110_("tooltip.belnerix.mythic.forge_state",
                DivineForgeProgress.roman(DivineForgeProgress.level(stack)))
                .m_130938_(style -> style.m_178520_(palette.accent())));

        // Non-revised layouts always separate the header part from the knowledge blocks.
        if (!revised) gap(lines);
        if (details) {
            BrazenTooltip.state(stack, event.getEntity(), lines);
            CornucopiaText.state(stack, event.getEntity(), lines);
            ThyrsusText.state(stack, event.getEntity(), lines);
        }
        // Powers are added whether or not details are known; the state lines above need details.
        BrazenTooltip.powers(stack, event.getEntity(), lines);
        List<CoeusTooltip.Span> spans = new ArrayList<>();
        for (Group group : form.groups()) {
            boolean learned = learned(event.getEntity(), stack, form, group);
            // Hidden groups, and learned groups flagged hideWhenLearned, add no lines and no span.
            if (group.hidden() || learned && group.hideWhenLearned()) continue;
            // Start index of this group's lines, used for its Coeus span.
            int start = lines.size();
            lines.add(heading(group.heading(), group.flavor(), learned, palette.accent()));
            if (learned) {
                // A learned legacy group on a weapon shows attribute lines instead of its text
                // key; IMAGINATION_KILLER_EX adds the extra set.
                if (group.id().equals("legacy") && MythicAttributeText.weapon(stack)) {
                    addLines(lines, MythicAttributeText.basics(stack, event.getEntity()), palette.body());
                    if (stack.m_150930_(ModItems.IMAGINATION_KILLER_EX.get()))
                        addLines(lines, MythicAttributeText.extras(stack, event.getEntity()), palette.body());
                } else {
                    if (stack.m_150930_(ModItems.SEEKER_CROWN.get()))
                        addLines(lines, CrownTooltip.body(event.getEntity(), group.id()), palette.body());
                    else if (group.inline()) {
                        List<Component> body = TitanTooltip.lines(TitanTooltip.text(
                            stack, bodyKey(stack, event.getEntity(), form, group)), palette.body());
                        // Inline groups join the first body line to the heading line and add the
                        // rest as separate lines; an empty body leaves the heading unchanged.
                        if (!body.isEmpty()) {
                            int last = lines.size() - 1;
                            lines.set(last, lines.get(last).m_6881_().m_7220_(body.get(0).m_6881_().m_130938_(style ->
                                style.m_131136_(false).m_131155_(false))));
                            for (int i = 1; i < body.size(); i++) lines.add(body.get(i));
                        }
                    } else addLines(lines, TitanTooltip.text(stack, bodyKey(stack, event.getEntity(), form, group)),
                        palette.body());
                }
                TitanTooltip.additions(stack, form.id(), group.id(), lines);
                if (group.counter() != null) lines.add(Component.m_237110_(group.counter(),
                    SpearCombatEvents.tooltipBonusPercent(event.getEntity(), stack))
                    .m_130938_(style -> style.m_178520_(palette.accent())));
                if (group.after() != null) addLines(lines, Component.m_237115_(group.after()), palette.muted());
                if (group.emphatic() != null) addLines(lines, Component.m_237115_(group.emphatic()),
                    palette.accent());
            }
            // Unlearned groups still get a span covering just their veiled heading.
            spans.add(new CoeusTooltip.Span(start, lines.size(), group.seal()));
        }

        if (stack.m_41720_() instanceof FaithProofItem proof) proof.appendMythicTrials(event.getEntity(), lines);
        if (stack.m_41720_() instanceof OracleItem oracle && oracle.type == OracleType.FRAGMENT) {
            String hint = OracleReclamation.hint(stack); if (hint != null) addLines(lines,
                Component.m_237115_("tooltip.belnerix.oracle.reclaim." + hint), palette.muted());
        }
        // Revised layouts show the forged-bow heading even without details, veiled; the effect
        // needs details.
        if ((details || revised) && ForgedBow.isForged(stack)) {
            lines.add(heading("tooltip.belnerix.bow.forged.heading",
                "tooltip.belnerix.bow.forged.flavor", details, palette.accent()));
            if (details) {
                addLines(lines, Component.m_237115_("tooltip.belnerix.bow.forged.effect"), palette.body());
                // The value passed is 3 minus the completed shot count.
                if (!revised) lines.add(Component.m_237110_(
                    "tooltip.belnerix.bow.forged.next", 3 - ForgedBow.completedShots(stack))
                    .m_130938_(style -> style.m_178520_(palette.muted())));
            }
        }
        if (details && stack.m_150930_(ModItems.LERNAEAN_MARROW.get()))
            lines.add(Component.m_237110_("tooltip.belnerix.lernaean_marrow.mode",
                Component.m_237115_("tooltip.belnerix.lernaean_marrow.mode."
                + (HydraMarrowItem.corrupt(stack) ? "corrupt" : "undying")))
                .m_130938_(s -> s.m_178520_(palette.muted())));
        if (details && stack.m_150930_(ModItems.GOLDEN_FLEECE.get())) {
            // Stacks without a tag read from an empty tag, so every value is 0 and the block is
            // skipped by the height check.
            CompoundTag state = stack.m_41783_()==null ? new CompoundTag() : stack.m_41783_().m_128469_("belnerix:golden_fleece");
            double height = state.m_128459_("Maximum"), reserve = state.m_128459_("Reserve");
            if (height > 0) {
                // Shows the reserve against height scaled by TitanForgeLevel.value with 2.0, 3.0
                // or 4.0.
                lines.add(Component.m_237110_("tooltip.belnerix.fleece.reserve",
                    number(reserve), number(height * TitanForgeLevel.value(stack, 2.0, 3.0, 4.0)))
                    .m_130938_(style -> style.m_178520_(palette.accent())));
                int titan = TitanForgeLevel.level(stack);
                // Each whole fifth of reserve over height adds one step, capped at 5 or at 10 for
                // titan level 2; with height 10, reserve 14 and titan 0 the step is
                // floor(2.000001)=2, so cap = 10 × .06 × 2 = 1.2.
                double cap = height * (titan > 0 ? .10 : .06)
                    * Math.min(titan == 2 ? 10 : 5, Math.max(0, (int) Math.floor((reserve / height - 1) * 5 + 1.0E-6)));
                // Shown shield is clamped to the current cap.
                lines.add(Component.m_237110_("tooltip.belnerix.fleece.shield",
                    number(Math.min(cap, state.m_128459_("Shield"))), number(cap))
                    .m_130938_(style -> style.m_178520_(palette.accent())));
            }
        }
        if (details && form.id().equals("hebe_false") && stack.m_41782_() && stack.m_41783_()
            .m_128471_("hebe_ascension_armed")) addLines(lines,
            Component.m_237115_("tooltip.belnerix.hebe.armed"), palette.muted());
        if (details && form.footer() != null) addLines(lines, Component.m_237115_(form.footer()), palette.muted());
        // Styles numbers in everything after the opening bookend, including group bodies and state
        // lines.
        for (int i = mechanismStart; i < lines.size(); i++) lines.set(i, MythicTooltipStyle.numbers(stack, lines.get(i)));

        // Coeus marks its groups only after the complete knowledge block has been built and its numbers styled.
        CoeusTooltip.groups(event.getEntity(), stack, lines, spans);
        // Runs after Coeus marking, so Coeus spans still match the indices of lines built above.
        CrownTooltip.inherited(event.getEntity(), stack, lines);

        String closing = bookendKey(form, stack, true);
        // The closing bookend is skipped when its key is null or its text is blank, so no trailing
        // gap is added for it.
        if (closing != null && !Component.m_237115_(closing).getString().isBlank()) {
            gap(lines);
            addBookend(stack, lines, closing, true, revised);
        }
        // Inserts after the first existing tooltip line, or at the start when the tooltip is
        // empty.
        event.getToolTip().addAll(Math.min(1, event.getToolTip().size()), lines);
    }
    private static String number(double value) { return BrazenTooltip.number(value); }

    /**
     * TitanTooltip.lines may return several lines for one component, all colored the same.
     */
    private static void addLines(List<Component> out, Component component, int color) {
        out.addAll(TitanTooltip.lines(component, color));
    }
    private static boolean revised(Form form) { return form.presentation()!=null && form.presentation().revised(); }
    /**
     * Revised forms pick the bookend by forge level, such as level 2 looking up "2", falling back
     * to identity or closingQuote.
     */
    private static String bookendKey(Form form, ItemStack stack, boolean closing) {
        String fallback = closing ? form.closingQuote() : form.identity();
        if (!revised(form)) return fallback;
        Map<String,String> tiers = closing ? form.presentation().closingByTier() : form.presentation().openingByTier();
        return tiers==null ? fallback : tiers.getOrDefault(Integer.toString(DivineForgeProgress.level(stack)), fallback);
    }
    private static String controlsKey(Form form, ItemStack stack) {
        // The core-level controls map applies only to revised forms on a Brazen core stack; an
        // unmapped level falls back to the form's controls.
        if (revised(form) && form.presentation().controlsByCoreLevel()!=null
            && stack.m_150930_(BrazenModule.CORE.get())) {
            return form.presentation().controlsByCoreLevel()
                .getOrDefault(Integer.toString(CoreData.level(stack)), form.controls());
        }
        return form.controls();
    }
    private static boolean coreFlag(Form form, ItemStack stack, boolean details, Map<String,Boolean> values, boolean fallback) {
        // Returns the fallback unless details are known, a map is given and the stack is a Brazen
        // core; then the map's entry for the core level decides.
        if (!details || values==null || !stack.m_150930_(BrazenModule.CORE.get())) return fallback;
        return values.getOrDefault(Integer.toString(CoreData.level(stack)), fallback);
    }
    /**
     * The continuous flag receives the revised state from tooltip.
     */
    private static void addBookend(ItemStack stack, List<Component> out, String key, boolean closing, boolean continuous) {
        if (key == null) return;
        String full = Component.m_237115_(key).getString();
        // Splits the text on any line break; blank parts are dropped so empty lines never appear
        // inside a bookend.
        String[] parts = full.split("\\R");
        // In revised layouts, text starting with one of the three marker glyphs is kept as written
        // instead of using MythicTooltipStyle.bookend's text.
        boolean explicit = continuous && (full.startsWith("◇") || full.startsWith("◆") || full.startsWith("✦"));
        for (int i = 0; i < parts.length; ++i) {
            if (parts[i].isBlank()) continue;
            Component line = MythicTooltipStyle.bookend(stack, parts[i], closing);
            // The rebuilt line keeps only what m_7383_ returns from the MythicTooltipStyle.bookend
            // line.
            if (explicit) line = Component.m_237113_(parts[i]).m_130948_(line.m_7383_());
            // Closing lines carry CLOSING_MARKER so finish can find them later; opening lines pass
            // null.
            out.add(line.m_6881_().m_130938_(style -> style.m_131138_(closing ? CLOSING_MARKER : null)));
        }
    }
    /**
     * Moves closing-bookend lines to the end of a finished tooltip, removing trailing blank lines
     * first and leaving a single gap before them.
     */
    public static void finish(ItemStack stack,List<Component> lines) {
        // Unmapped items, or tooltips with no marked lines, are left untouched.
        if (form(stack)==null) return;
        List<Component> closing=new ArrayList<>();
        for(Component line:lines) if(CLOSING_MARKER.equals(line.m_7383_().m_131189_())) closing.add(line);
        if(closing.isEmpty()) return;
        lines.removeIf(line->CLOSING_MARKER.equals(line.m_7383_().m_131189_()));
        while(!lines.isEmpty()&&lines.get(lines.size()-1).getString().isBlank()) lines.remove(lines.size()-1);
        gap(lines); lines.addAll(closing);
    }

    /** Exposed for runtime headings whose color depends on the player's revealed knowledge. */
    public static Component heading(String key, String flavor, boolean learned) {
        return heading(key, flavor, learned, 0xE5CE98);
    }

    /** Exposed for runtime headings whose color depends on the player's revealed knowledge. */
    public static Component heading(String key, String flavor, boolean learned, int color) {
        // Drops one trailing colon, ASCII or full-width, since the heading is followed by flavor
        // or a veiled suffix.
        String title = Component.m_237115_(key).getString().replaceAll("[：:]$", "");
        MutableComponent result = Component.m_237113_(title).m_130938_(style ->
            style.m_178520_(learned ? color : 0xA3A8AE).m_131136_(true));
        // Flavor is added in quotes only when its text is not blank, and its style carries the
        // tooltip_flavor marker.
        if (flavor != null && !Component.m_237115_(flavor).getString().isBlank())
            result.m_7220_(Component.m_237113_("  “" + Component.m_237115_(flavor).getString() + "”")
                .m_130938_(style -> style.m_178520_(0xBDC6D0).m_131136_(false).m_131155_(true)
                    .m_131138_("belnerix:tooltip_flavor")));
        // Unlearned headings use a fixed color instead of the given one and end with the
        // knowledge_veiled suffix.
        if (!learned) result.m_7220_(Component.m_237113_(" · ")).m_7220_(Component.m_237115_("tooltip.belnerix.knowledge_veiled").m_130938_(style ->
            style.m_178520_(0x8793A5).m_131136_(false).m_131155_(true)));
        return result;
    }
    /**
     * Adds a blank line only after a non-blank line, so gaps never stack and never open an empty
     * list.
     */
    private static void gap(List<Component> lines) { if (!lines.isEmpty() && !lines.get(lines.size()-1).getString().isBlank()) lines.add(Component.m_237119_()); }
    private ArtifactKnowledgeRegistry() {}
}
