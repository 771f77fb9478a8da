package de.jalnerio.stackmyhead.lang;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Messages from {@code lang/<language>.yml} in the data folder. */
public class LangManager {

    private final YamlConfiguration messages;

    public LangManager(JavaPlugin plugin, String language) {
        String path = "lang/" + language + ".yml";
        if (plugin.getClass().getClassLoader().getResource(path) == null) {
            plugin.getLogger().warning("No language file for '" + language + "', falling back to en.");
            path = "lang/en.yml";
        }
        plugin.saveResource(path, false);
        this.messages = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), path));
    }

    /** The message for the key (or the key itself when missing), with each {name} replaced by its value. */
    public String get(String key, String... placeholders) {
        String message = messages.getString(key, key);
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            message = message.replace("{" + placeholders[i] + "}", placeholders[i + 1]);
        }
        return message;
    }
}
