/*
 * Holds one poll: its question, a fixed option list, a time window (start plus duration), a stored
 * status, each player's chosen option and optional display positions. The stored status changes
 * only through checkStatus or setStatus, while the time checks read the clock directly; isActive
 * needs both, so checkStatus must run after construction before castVote can accept a vote. Votes
 * map each player to one option index, and getVotesByOption turns them into per-option voter
 * lists. Head positions resolve through a per-index override first, then the option's own
 * location.
 */
package de.jalnerio.stackmyhead.model;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Poll {

    private final String id;
    private final String question;
    private final List<PollOption> options;
    private final String creatorName;
    /**
     * Mutable through setters; together with startDate and duration it is never checked, so the
     * end instant is simply startDate plus duration.
     */
    private Instant createdAt;
    private Instant startDate;
    private Duration duration;
    private PollStatus status;

    // votes map: player UUID → option index
    private final Map<UUID, Integer> votes;

    /** Optional permission node. */
    private String permission;
    /** Per-poll head scale override; null when unset. */
    private Double headScaleOverride;
    /** Per-poll first-vote command override; present only when overriding global config. */
    private String onFirstVoteCommandOverride;
    /** Per-poll poll-close command override; present only when overriding global config. */
    private String onPollCloseCommandOverride;
    /** Stacking algorithm used when placing heads for this poll. */
    private StackAlgorithm stackAlgorithm = StackAlgorithm.STRAIGHT;
    /** Per-head location overrides; take priority over the option's own location. */
    private final Map<Integer, PollLocation> headLocations = new HashMap<>();
    /** Optional answer text positions per option index. */
    private final Map<Integer, PollLocation> answerTextLocations = new HashMap<>();
    /** Optional per-option vote button positions. */
    private final Map<Integer, PollLocation> buttonLocations = new HashMap<>();
    /** Optional question text display position. */
    private PollLocation questionTextLocation;
    /** Optional status display position. */
    private PollLocation statusTextLocation;

    /**
     * Delegates with a null permission, so the poll has no permission node.
     */
    public Poll(String id, String question, List<PollOption> options, String creatorName,
                Instant createdAt, Instant startDate, Duration duration) {
        this(id, question, options, creatorName, createdAt, startDate, duration, null);
    }

    public Poll(String id, String question, List<PollOption> options, String creatorName,
                Instant createdAt, Instant startDate, Duration duration, String permission) {
        this.id = id;
        this.question = question;
        // List.copyOf gives an unmodifiable copy, so later edits to the caller's list do not reach
        // the poll, getOptions cannot be modified, and a null element throws NullPointerException.
        this.options = List.copyOf(options);
        this.creatorName = creatorName;
        this.createdAt = createdAt;
        this.startDate = startDate;
        this.duration = duration;
        // Every new poll starts PENDING whatever its dates are, and isActive stays false until
        // checkStatus has run.
        this.status = PollStatus.PENDING;
        this.votes = new LinkedHashMap<>();
        this.permission = permission;
    }

    /** True while the poll's start date is in the future (no voting allowed yet). */
    public boolean isPending() {
        // Reads only the clock, not the status field; a start instant equal to now counts as not
        // pending.
        return startDate.isAfter(Instant.now());
    }

    public boolean isExpired() {
        // The check is strict: with start 10:00 and duration 1h, the poll is not expired at
        // exactly 11:00 and is expired one instant later.
        return startDate.plus(duration).isBefore(Instant.now());
    }

    public boolean isActive() {
        // Both tests must pass. A poll still marked PENDING because checkStatus never ran is
        // inactive even inside its window, and one marked ACTIVE is inactive once the clock leaves
        // the window.
        return status == PollStatus.ACTIVE && !isPending() && !isExpired();
    }

    /** Update status based on current date/time. */
    public void checkStatus() {
        // Pending is tested before expired, and the result overwrites whatever setStatus stored
        // earlier.
        if (isPending()) {
            status = PollStatus.PENDING;
        } else if (isExpired()) {
            status = PollStatus.CLOSED;
        } else {
            status = PollStatus.ACTIVE;
        }
    }

    /** Returns true if the vote was accepted (poll must be active, option index valid). */
    public boolean castVote(UUID player, int optionIndex) {
        // The vote is refused unless the poll is active, so the votes map is left unchanged.
        if (!isActive()) {
            return false;
        }
        // Valid indices run from 0 to size minus 1; with 3 options, 3 or -1 is refused.
        if (optionIndex < 0 || optionIndex >= options.size()) {
            return false;
        }
        // A plain put on a LinkedHashMap keeps the key's old position; removing first puts the
        // changed vote last in the order.
        votes.remove(player); // allow changing vote
        votes.put(player, optionIndex);
        return true;
    }

    /** Returns map from option index to list of voter UUIDs. */
    public Map<Integer, List<UUID>> getVotesByOption() {
        // Every option index is pre-seeded with an empty list, so options with no votes still
        // appear, with keys in order 0 to n-1.
        Map<Integer, List<UUID>> result = new LinkedHashMap<>();
        for (int i = 0; i < options.size(); i++) {
            result.put(i, new ArrayList<>());
        }
        for (Map.Entry<UUID, Integer> entry : votes.entrySet()) {
            // castVote stores only in-range indices, so each stored value finds a pre-seeded list;
            // voters keep the votes map's insertion order.
            result.get(entry.getValue()).add(entry.getKey());
        }
        return result;
    }

    public int getTotalVotes() {
        // Counts players, not ballots, because each player has exactly one entry.
        return votes.size();
    }

    /**
     * Null means the player has not voted; PollService uses this to detect a first vote.
     */
    public Integer getPlayerVote(UUID player) {
        return votes.get(player);
    }

    public Duration getRemainingTime() {
        Instant end = startDate.plus(duration);
        Duration remaining = Duration.between(Instant.now(), end);
        // Clamped to zero once the end has passed, for example 5 minutes after the end. Before the
        // start, the result includes the wait until start plus the full duration.
        return remaining.isNegative() ? Duration.ZERO : remaining;
    }

    public Instant getEndDate() {
        return startDate.plus(duration);
    }

    // --- Getters ---

    public String getId() { return id; }
    public String getQuestion() { return question; }
    public List<PollOption> getOptions() { return options; }
    public String getCreatorName() { return creatorName; }
    public Instant getCreatedAt() { return createdAt; }
    public Instant getStartDate() { return startDate; }
    public Duration getDuration() { return duration; }
    public PollStatus getStatus() { return status; }
    /**
     * Returns the live map, so changes made through it bypass castVote's checks.
     */
    public Map<UUID, Integer> getVotes() { return votes; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }

    public Double getHeadScaleOverride() { return headScaleOverride; }
    public void setHeadScaleOverride(Double scale) { this.headScaleOverride = scale; }

    public String getOnFirstVoteCommandOverride() { return onFirstVoteCommandOverride; }
    public void setOnFirstVoteCommandOverride(String cmd) { this.onFirstVoteCommandOverride = cmd; }

    public String getOnPollCloseCommandOverride() { return onPollCloseCommandOverride; }
    public void setOnPollCloseCommandOverride(String cmd) { this.onPollCloseCommandOverride = cmd; }

    public StackAlgorithm getStackAlgorithm() { return stackAlgorithm; }
    public void setStackAlgorithm(StackAlgorithm stackAlgorithm) { this.stackAlgorithm = stackAlgorithm; }

    // --- Setters ---

    public void setStatus(PollStatus status) { this.status = status; }
    public void setCreatedAt(Instant createdAt) { this.createdAt = createdAt; }
    public void setStartDate(Instant startDate) { this.startDate = startDate; }
    public void setDuration(Duration duration) { this.duration = duration; }

    /** Returns the effective head location for the given option index.
     *  The per-head override takes priority; falls back to the option's own location; null if neither. */
    public PollLocation getHeadLocation(int optionIndex) {
        // The override is consulted before any bounds check, so an override stored under an index
        // with no option is still returned.
        PollLocation cmdLoc = headLocations.get(optionIndex);
        if (cmdLoc != null) return cmdLoc;
        // The bounds check avoids an IndexOutOfBoundsException and gives null for unknown indices.
        if (optionIndex >= 0 && optionIndex < options.size()) {
            return options.get(optionIndex).location();
        }
        return null;
    }

    /** Per-head location overrides by option index. */
    public Map<Integer, PollLocation> getHeadLocations() { return headLocations; }

    public void setHeadLocation(int optionIndex, PollLocation location) {
        headLocations.put(optionIndex, location);
    }

    public Map<Integer, PollLocation> getAnswerTextLocations() { return answerTextLocations; }
    public PollLocation getAnswerTextLocation(int optionIndex) { return answerTextLocations.get(optionIndex); }
    public void setAnswerTextLocation(int optionIndex, PollLocation location) {
        answerTextLocations.put(optionIndex, location);
    }
    public Map<Integer, PollLocation> getButtonLocations() { return buttonLocations; }
    public PollLocation getButtonLocation(int optionIndex) { return buttonLocations.get(optionIndex); }
    public void setButtonLocation(int optionIndex, PollLocation location) {
        buttonLocations.put(optionIndex, location);
    }
    public void removeButtonLocation(int optionIndex) {
        buttonLocations.remove(optionIndex);
    }

    public PollLocation getQuestionTextLocation() { return questionTextLocation; }
    public void setQuestionTextLocation(PollLocation location) { this.questionTextLocation = location; }
    public PollLocation getStatusTextLocation() { return statusTextLocation; }
    public void setStatusTextLocation(PollLocation location) { this.statusTextLocation = location; }

    public void removeHeadLocation(int optionIndex) {
        headLocations.remove(optionIndex);
    }

    public void removeAnswerTextLocation(int optionIndex) {
        answerTextLocations.remove(optionIndex);
    }

    public void removeQuestionTextLocation() {
        this.questionTextLocation = null;
    }

    public void removeStatusTextLocation() {
        this.statusTextLocation = null;
    }
}
