// Stand-in for Minecraft's net.minecraft.server.PlayerAdvancements: one player's advancement progress, announced in chat when one is completed and kept in the world's advancements/<uuid>.json.
package net.minecraft.server;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

public class PlayerAdvancements {
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(PlayerAdvancements.class);
    private static final int DATA_VERSION = 3465; // 1.20.1

    private final Map<Advancement, AdvancementProgress> progress = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Path file;
    private ServerPlayer player;

    /** file: where the progress is kept (null: nowhere); what it holds is read at once. */
    public PlayerAdvancements(PlayerList playerList, ServerAdvancementManager manager, Path file, ServerPlayer player) {
        this.playerList = playerList;
        this.file = file;
        this.player = player;
        if (file != null && Files.isRegularFile(file)) load(manager);
    }

    /** The player object now holding this progress (a respawn replaces it). */
    public void setPlayer(ServerPlayer player) { this.player = player; }

    public AdvancementProgress m_135996_(Advancement advancement) {
        return progress.computeIfAbsent(advancement, AdvancementProgress::new);
    }

    /** Marks a criterion met; true if that changed anything. Completing the advancement announces it to every player. */
    public boolean m_135988_(Advancement advancement, String criterion) {
        AdvancementProgress of = m_135996_(advancement);
        boolean done = of.m_8193_();
        if (!of.m_8196_(criterion)) return false;
        // Completing an advancement here only announces it; Minecraft also grants the
        // advancement's rewards, checks the announceAdvancements game rule and queues a progress
        // update for the client.
        Component line = done || !of.m_8193_() ? null : advancement.announcement(player);
        if (line != null) playerList.m_240416_(line, false);
        return true;
    }

    private static SimpleDateFormat format() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z"); }

    private void load(ServerAdvancementManager manager) {
        try {
            // The JSON is read as it stands, unlike Minecraft, which first runs it through the
            // data fixer up to the current data version.
            JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            for (String id : json.keySet()) {
                if (id.equals("DataVersion")) continue;
                Advancement advancement = manager.m_136041_(new ResourceLocation(id));
                if (advancement == null) {
                    LOGGER.warn("Ignored advancement '{}' in progress file {} - it doesn't exist anymore?", id, file);
                    continue;
                }
                JsonObject criteria = json.getAsJsonObject(id).getAsJsonObject("criteria");
                for (String criterion : criteria.keySet())
                    m_135996_(advancement).grant(criterion, format().parse(criteria.get(criterion).getAsString()));
            }
        } catch (IOException | RuntimeException | ParseException e) {
            LOGGER.error("Couldn't parse player advancements in {}", file, e);
        }
    }

    /** Writes the progress made (advancements with a met criterion) to the player's file. */
    public void save() {
        if (file == null) return;
        JsonObject json = new JsonObject();
        progress.forEach((advancement, of) -> {
            if (of.obtained().isEmpty()) return;
            JsonObject criteria = new JsonObject();
            of.obtained().forEach((criterion, when) -> criteria.addProperty(criterion, format().format(when)));
            JsonObject entry = new JsonObject();
            entry.add("criteria", criteria);
            entry.addProperty("done", of.m_8193_());
            json.add(advancement.id().toString(), entry);
        });
        json.addProperty("DataVersion", DATA_VERSION);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(json));
        } catch (IOException e) {
            LOGGER.error("Couldn't save player advancements to {}", file, e);
        }
    }
}
