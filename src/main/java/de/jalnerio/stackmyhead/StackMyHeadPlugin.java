/*
 * Wires the plugin together on enable. It reads the config and language, builds the message
 * builder, YAML storage, poll service, head display manager and button vote listener, registers
 * both listeners and binds the stackmyhead command. Config-driven values are pushed into the
 * service and listener before polls load, and the command can re-apply them later through the
 * reload callback. On disable, displays are removed before polls are saved.
 */
package de.jalnerio.stackmyhead;

import de.jalnerio.stackmyhead.chat.PollMessageBuilder;
import de.jalnerio.stackmyhead.command.StackMyHeadCommand;
import de.jalnerio.stackmyhead.display.ButtonVoteListener;
import de.jalnerio.stackmyhead.display.HeadDisplayManager;
import de.jalnerio.stackmyhead.lang.LangManager;
import de.jalnerio.stackmyhead.service.PollService;
import de.jalnerio.stackmyhead.storage.YamlPollStorage;

import java.util.Locale;

import org.bukkit.Sound;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class StackMyHeadPlugin extends JavaPlugin {

    private PollService pollService;
    private HeadDisplayManager displayManager;
    private ButtonVoteListener buttonVoteListener;

    @Override
    public void onEnable() {
        // Save default files
        saveResource("polls.yml", false);
        saveDefaultConfig();

        // Read language and create LangManager
        String language = getConfig().getString("language", "en");
        LangManager langManager = new LangManager(this, language);
        PollMessageBuilder messageBuilder = new PollMessageBuilder(langManager);

        // Storage
        YamlPollStorage storage = new YamlPollStorage(getDataFolder(), getLogger());

        // Service
        pollService = new PollService(storage);

        // Display manager
        displayManager = new HeadDisplayManager(this, pollService);
        // The display manager is set on the service before loadAll and rebuildAll run below.
        pollService.setDisplayManager(displayManager);
        getServer().getPluginManager().registerEvents(displayManager, this);

        // Button vote listener
        buttonVoteListener = new ButtonVoteListener(pollService, messageBuilder, null);
        getServer().getPluginManager().registerEvents(buttonVoteListener, this);

        // Set config-based values on service and listener
        applyConfigValues();
        // Load polls once the close command is known: polls that ended while offline fire it
        pollService.loadAll();

        // Cleanup and rebuild
        displayManager.cleanupOrphanedStands();
        displayManager.rebuildAll();

        // Command
        StackMyHeadCommand commandExecutor = new StackMyHeadCommand(
                pollService, messageBuilder, getDescription().getVersion(), this::reloadPluginConfig);
        PluginCommand command = getCommand("stackmyhead");
        // Bukkit returns null here when the command name is not declared in plugin.yml; the plugin
        // then enables without an executor.
        if (command != null) {
            command.setExecutor(commandExecutor);
            command.setTabCompleter(commandExecutor);
        }

        getLogger().info("StackMyHead enabled with " + pollService.getAllPolls().size()
                + " poll(s), language: " + language);
    }

    /**
     * Passed to the command as its reload callback: re-reads config.yml and re-applies its values
     * to the existing service, listener and display manager; the language setting is not re-read.
     */
    public void reloadPluginConfig() {
        reloadConfig();
        applyConfigValues();
    }

    private void applyConfigValues() {
        // Missing or blank command strings become null, so an on-poll-close of only spaces clears
        // the close command instead of storing whitespace.
        String onFirstVote = getConfig().getString("on-first-vote", null);
        String onPollClose = getConfig().getString("on-poll-close", null);
        pollService.setOnFirstVoteCommand(onFirstVote != null && !onFirstVote.isBlank() ? onFirstVote : null);
        pollService.setOnPollCloseCommand(onPollClose != null && !onPollClose.isBlank() ? onPollClose : null);

        String buttonSoundName = getConfig().getString("button-sound", "UI_BUTTON_CLICK");
        Sound buttonSound = null;
        if (buttonSoundName != null && !buttonSoundName.isBlank()) {
            try {
                // Matching ignores case, e.g. ui_button_click resolves to UI_BUTTON_CLICK; an
                // unknown name logs a warning and leaves buttonSound null, as does a blank value,
                // meaning no sound.
                buttonSound = Sound.valueOf(buttonSoundName.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                getLogger().warning("Invalid button-sound '" + buttonSoundName + "', no sound will be played.");
            }
        }
        if (buttonVoteListener != null) {
            buttonVoteListener.setButtonSound(buttonSound);
        }

        double headScale = getConfig().getDouble("head-scale", 1.0);
        if (displayManager != null) {
            displayManager.setHeadScale(headScale);
        }
    }

    @Override
    public void onDisable() {
        // The null checks cover an onEnable that stopped before these fields were assigned.
        if (displayManager != null) {
            displayManager.removeAll();
        }
        if (pollService != null) {
            pollService.saveAll();
        }
        getLogger().info("StackMyHead disabled.");
    }
}
