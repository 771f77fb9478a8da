/*
 * Keeps the loaded polls keyed by id, refreshes each poll's status from the clock whenever it is
 * read, and runs console commands on a player's first vote and on a poll's move to CLOSED. Every
 * lookup path calls checkStatus and fires the close command only on the transition into CLOSED.
 * The display manager is optional and set after construction, and each display call is skipped
 * while it is null. The full poll map is saved to storage after loading and after each accepted
 * vote.
 */
package de.jalnerio.stackmyhead.service;

import de.jalnerio.stackmyhead.display.HeadDisplayManager;
import de.jalnerio.stackmyhead.model.Poll;
import de.jalnerio.stackmyhead.model.PollStatus;
import de.jalnerio.stackmyhead.storage.YamlPollStorage;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;

public class PollService {

    private final YamlPollStorage storage;
    /**
     * Starts empty, so lookups before loadAll return null; loadAll and reload replace the whole
     * map with what storage returns.
     */
    private Map<String, Poll> polls = new LinkedHashMap<>();
    private HeadDisplayManager displayManager;
    /** Global default command fired on first vote. null = feature disabled. */
    private String onFirstVoteCommand = null;
    /** Global default command fired when a poll closes. null = feature disabled. */
    private String onPollCloseCommand = null;

    public PollService(YamlPollStorage storage) {
        this.storage = storage;
    }

    public void setDisplayManager(HeadDisplayManager displayManager) {
        this.displayManager = displayManager;
    }

    public void setOnFirstVoteCommand(String cmd) {
        this.onFirstVoteCommand = cmd;
    }

    public void setOnPollCloseCommand(String cmd) {
        this.onPollCloseCommand = cmd;
    }

    /**
     * Close commands read onPollCloseCommand when they fire, so setOnPollCloseCommand must be
     * called before loadAll for polls that ended while offline to use the global command.
     */
    public void loadAll() {
        polls = storage.loadPolls();
        // Refresh statuses on startup; polls that ended while offline fire their close command
        polls.keySet().forEach(this::getPoll);
        // Persist after refreshing statuses
        storage.saveVotes(polls);
    }

    /** Removes all display entities and then reloads polls from storage. */
    public void reload() {
        // Displays are cleared before the map is swapped and rebuilt only after statuses are
        // refreshed and saved, so the rebuild sees the new polls.
        if (displayManager != null) {
            displayManager.removeAll();
        }
        polls = storage.loadPolls();
        polls.keySet().forEach(this::getPoll);
        storage.saveVotes(polls); // persist before displays rebuild
        if (displayManager != null) {
            displayManager.rebuildAll();
        }
    }

    /**
     * Get a poll by ID. Also checks if its status has changed since last call.
     *
     * @return the poll, or null if not found
     */
    public Poll getPoll(String id) {
        Poll poll = polls.get(id);
        if (poll != null) {
            PollStatus before = poll.getStatus();
            poll.checkStatus();
            // Firing only on a change into CLOSED keeps repeated lookups of a closed poll from
            // rerunning the command; a poll reopened by moving its dates fires again when it next
            // closes.
            if (before != PollStatus.CLOSED && poll.getStatus() == PollStatus.CLOSED) {
                dispatchPollCloseCommand(poll);
            }
        }
        return poll;
    }

    public List<Poll> getActivePolls() {
        // peek performs the refresh; toList is terminal, so every poll is refreshed, not only the
        // returned ones.
        return polls.values().stream()
                .peek(poll -> {
                    PollStatus before = poll.getStatus();
                    poll.checkStatus();
                    if (before != PollStatus.CLOSED && poll.getStatus() == PollStatus.CLOSED) {
                        dispatchPollCloseCommand(poll);
                    }
                })
                .filter(Poll::isActive)
                .toList();
    }

    public List<Poll> getPendingPolls() {
        return polls.values().stream()
                .peek(poll -> {
                    PollStatus before = poll.getStatus();
                    poll.checkStatus();
                    if (before != PollStatus.CLOSED && poll.getStatus() == PollStatus.CLOSED) {
                        dispatchPollCloseCommand(poll);
                    }
                })
                .filter(Poll::isPending)
                .toList();
    }

    public List<Poll> getClosedPolls() {
        return polls.values().stream()
                .peek(poll -> {
                    PollStatus before = poll.getStatus();
                    poll.checkStatus();
                    if (before != PollStatus.CLOSED && poll.getStatus() == PollStatus.CLOSED) {
                        dispatchPollCloseCommand(poll);
                    }
                })
                .filter(p -> !p.isActive() && !p.isPending())
                .toList();
    }

    public Collection<Poll> getAllPolls() {
        // A live view with no status refresh, so statuses may be stale.
        return polls.values();
    }

    /**
     * Records a vote and persists it immediately.
     *
     * @return true if the vote was accepted
     */
    public boolean castVote(UUID player, String pollId, int optionIndex) {
        // Going through getPoll refreshes the status first, so a poll that has just ended fires
        // its close command and then refuses the vote.
        Poll poll = getPoll(pollId);
        if (poll == null) {
            return false;
        }
        // Captured before castVote writes the vote; a player who changes their vote later does not
        // trigger the command again.
        boolean isFirstVote = poll.getPlayerVote(player) == null;
        boolean success = poll.castVote(player, optionIndex);
        if (success) {
            // Every accepted vote saves all polls, not only this one.
            storage.saveVotes(polls);
            if (displayManager != null) {
                displayManager.updateAfterVote(poll);
            }
            if (isFirstVote) {
                // A per-poll override wins over the global command; with both null the step is
                // skipped.
                String template = poll.getOnFirstVoteCommandOverride() != null
                        ? poll.getOnFirstVoteCommandOverride() : onFirstVoteCommand;
                if (template != null) {
                    // The name can be null for a player the server has no name for, in which case
                    // the UUID string is used.
                    String name = Bukkit.getOfflinePlayer(player).getName();
                    // Placeholders are replaced literally and the values go in unescaped; for
                    // example, "give {player} {option}" becomes the player's name and the chosen
                    // option's text.
                    String cmd = template
                            .replace("{player}", name != null ? name : player.toString())
                            .replace("{poll-id}", pollId)
                            .replace("{option}", poll.getOptions().get(optionIndex).text());
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                }
            }
        }
        return success;
    }

    /**
     * Uses the same override-then-global rule as the first-vote command, and substitutes {poll-id}
     * and {question}.
     */
    private void dispatchPollCloseCommand(Poll poll) {
        String template = poll.getOnPollCloseCommandOverride() != null
                ? poll.getOnPollCloseCommandOverride() : onPollCloseCommand;
        if (template == null) return;
        String cmd = template
                .replace("{poll-id}", poll.getId())
                .replace("{question}", poll.getQuestion());
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
    }

    /** Persists all current votes. */
    public void saveAll() {
        storage.saveVotes(polls);
    }

    /** Rebuilds all display entities for a single poll. */
    public void rebuildDisplay(Poll poll) {
        if (displayManager != null) {
            displayManager.rebuildPollDisplay(poll);
        }
    }

    /** Adds test heads for the given poll/option. */
    public void addTestHeads(String pollId, int optionIndex, int count) {
        // getPoll also refreshes the status; an unknown id or a missing display manager makes this
        // a silent no-op.
        Poll poll = getPoll(pollId);
        if (poll != null && displayManager != null) {
            displayManager.addTestHeads(poll, optionIndex, count);
        }
    }

    /** Removes test heads for the given poll/option. */
    public void removeTestHeads(String pollId, int optionIndex) {
        // Unlike addTestHeads, the poll id is passed through without checking that it exists.
        if (displayManager != null) {
            displayManager.removeTestHeads(pollId, optionIndex);
        }
    }

    /** All loaded poll IDs. */
    public Set<String> getPollIds() {
        // A key-set view backed by the map, so it reflects later loads only until loadAll or
        // reload replaces the map.
        return polls.keySet();
    }
}
