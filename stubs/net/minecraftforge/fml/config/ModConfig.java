// Stand-in for FML's net.minecraftforge.fml.config.ModConfig: one registered config file (type, spec, file name), loaded from and saved to TOML.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.event.config.ModConfigEvent;

public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER
    }

    private final Type type;
    private final ForgeConfigSpec spec;
    private final ModContainer container;
    private final String fileName;
    private CommentedFileConfig data;

    public ModConfig(Type type, ForgeConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() { return type; }

    public String getFileName() { return fileName; }

    public String getModId() { return container.getModId(); }

    /**
     * Host hook: reads fileName under folder (writing it with defaults when missing or invalid),
     * hands it to the spec and fires ModConfigEvent.Loading on the mod's bus.
     */
    public void load(Path folder) {
        Path file = folder.resolve(fileName);
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        data = CommentedFileConfig.builder(file, TomlFormat.instance()).sync().preserveInsertionOrder().writingMode(WritingMode.REPLACE).build();
        boolean missing = !Files.exists(file);
        data.load();
        if (spec.correct(data) > 0 || missing) data.save();
        spec.setConfig(data);
        container.getEventBus().post(new ModConfigEvent.Loading(this));
    }
}
