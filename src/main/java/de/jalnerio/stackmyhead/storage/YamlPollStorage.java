package de.jalnerio.stackmyhead.storage;

import de.jalnerio.stackmyhead.model.Poll;
import de.jalnerio.stackmyhead.model.PollLocation;
import de.jalnerio.stackmyhead.model.PollOption;
import de.jalnerio.stackmyhead.model.PollStatus;
import de.jalnerio.stackmyhead.model.StackAlgorithm;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * YAML-backed poll storage.
 *
 *  polls.yml  – poll definitions: questions, options, locations, overrides.
 *               Only read, never written.
 *
 *  votes.yml  – runtime state: status, creation and start dates, votes and
 *               display locations. Written by {@link #saveVotes(Map)}.
 */
public class YamlPollStorage {

    private final File    pollsFile;
    private final File    votesFile;
    private final Logger  logger;

    public YamlPollStorage(File dataFolder, Logger logger) {
        this.pollsFile = new File(dataFolder, "polls.yml");
        this.votesFile = new File(dataFolder, "votes.yml");
        this.logger    = logger;
    }

    // -------------------------------------------------------------------------
    // LOAD – poll definitions from polls.yml + runtime state from votes.yml
    // -------------------------------------------------------------------------

    public Map<String, Poll> loadPolls() {
        // Keeps polls in the key order read from polls.yml.
        Map<String, Poll> polls = new LinkedHashMap<>();

        if (!pollsFile.exists()) {
            logger.warning("polls.yml not found!");
            return polls;
        }

        YamlConfiguration pollsConfig = YamlConfiguration.loadConfiguration(pollsFile);
        ConfigurationSection pollsSection = pollsConfig.getConfigurationSection("polls");
        if (pollsSection == null) return polls;

        // A missing votes.yml yields an empty config, so every poll gets the defaults set below.
        YamlConfiguration votesConfig = votesFile.exists()
            ? YamlConfiguration.loadConfiguration(votesFile)
            : new YamlConfiguration();
        ConfigurationSection votesRoot = votesConfig.getConfigurationSection("polls");

        for (String id : pollsSection.getKeys(false)) {
            ConfigurationSection section = pollsSection.getConfigurationSection(id);
            if (section == null) continue;

            // ── poll definition from polls.yml ──────────────────────────
            String question           = section.getString("question", "");
            String durationStr        = section.getString("duration", "1d");
            String creator            = section.getString("creator", "Unknown");
            StackAlgorithm algorithm  = StackAlgorithm.parse(section.getString("stack-algorithm"));
            String permission         = section.getString("permission", null);
            // A blank permission counts as no permission.
            if (permission != null && permission.isBlank()) permission = null;
            String startStr           = section.getString("start");
            Instant pollsYmlStart     = (startStr != null) ? parseStartDate(startStr) : null;

            // ── options from polls.yml ───────────────────────────────────
            List<?> rawOptions = section.getList("options", List.of());
            List<PollOption> options = new ArrayList<>();
            for (Object raw : rawOptions) {
                if (raw instanceof String s) {
                    options.add(new PollOption(s, null));
                } else if (raw instanceof Map<?, ?> map) {
                    // A map without "text" becomes the literal option text "null". Entries that
                    // are neither strings nor maps are skipped, which shifts later option indices.
                    String text   = String.valueOf(map.get("text"));
                    String locStr = map.containsKey("location") ? String.valueOf(map.get("location")) : null;
                    PollLocation loc = locStr != null ? PollLocation.parse(locStr) : null;
                    options.add(new PollOption(text, loc));
                }
            }

            Duration duration    = parseDuration(durationStr);
            Instant createdAt    = Instant.now();
            // Without a start in either file, the poll starts at load time. createdAt likewise
            // becomes the load time until votes.yml supplies one.
            Instant startDate    = (pollsYmlStart != null) ? pollsYmlStart : Instant.now();
            // Stays PENDING when votes.yml has no status or an unknown one.
            PollStatus status    = PollStatus.PENDING;
            Map<UUID, Integer> votes = new LinkedHashMap<>();

            // ── runtime state from votes.yml ─────────────────────────────
            if (votesRoot != null) {
                ConfigurationSection voteSection = votesRoot.getConfigurationSection(id);
                if (voteSection != null) {
                    String createdAtStr = voteSection.getString("created-at");
                    // A malformed timestamp throws and is not caught.
                    if (createdAtStr != null) createdAt = Instant.parse(createdAtStr);

                    // A start date set in polls.yml takes precedence over the stored one
                    String startDateStr = voteSection.getString("start-date");
                    if (startDateStr != null && pollsYmlStart == null)
                        startDate = Instant.parse(startDateStr);

                    String statusStr = voteSection.getString("status");
                    if (statusStr != null) {
                        try {
                            status = PollStatus.valueOf(statusStr);
                        } catch (IllegalArgumentException e) {
                            logger.warning("Unknown status '" + statusStr + "' for poll '" + id + "', re-deriving from dates.");
                        }
                    }

                    ConfigurationSection votesData = voteSection.getConfigurationSection("votes");
                    if (votesData != null) {
                        for (String uuidStr : votesData.getKeys(false)) {
                            // A key that is not a valid UUID throws here and aborts loading every
                            // poll, not just this one.
                            UUID uuid = UUID.fromString(uuidStr);
                            // The value is an index into the options list, so reordering options
                            // in polls.yml changes which option stored votes count for. Bukkit
                            // returns 0 for a non-integer value.
                            int optionIndex = votesData.getInt(uuidStr);
                            votes.put(uuid, optionIndex);
                        }
                    }
                }
            }

            Poll poll = new Poll(id, question, options, creator, createdAt, startDate, duration, permission);
            // Checked with contains so that no override is set when the key is absent. Bukkit
            // returns 0.0 for a non-numeric value.
            if (section.contains("head-scale")) {
                poll.setHeadScaleOverride(section.getDouble("head-scale"));
            }
            String onFirstVote = section.getString("on-first-vote", null);
            if (onFirstVote != null && !onFirstVote.isBlank()) {
                poll.setOnFirstVoteCommandOverride(onFirstVote);
            }
            String onPollClose = section.getString("on-poll-close", null);
            if (onPollClose != null && !onPollClose.isBlank()) {
                poll.setOnPollCloseCommandOverride(onPollClose);
            }
            poll.setStackAlgorithm(algorithm);
            poll.setStatus(status);
            poll.getVotes().putAll(votes);

            // Display locations are applied here rather than above because their setters need the
            // constructed Poll.
            if (votesRoot != null) {
                ConfigurationSection voteSection = votesRoot.getConfigurationSection(id);
                if (voteSection != null) {
                    ConfigurationSection displaySection = voteSection.getConfigurationSection("display");
                    if (displaySection != null) {
                        String qLoc = displaySection.getString("question-text-location");
                        if (qLoc != null) poll.setQuestionTextLocation(PollLocation.parse(qLoc));

                        String sLoc = displaySection.getString("status-text-location");
                        if (sLoc != null) poll.setStatusTextLocation(PollLocation.parse(sLoc));

                        ConfigurationSection headLocs = displaySection.getConfigurationSection("head-locations");
                        if (headLocs != null) {
                            for (String key : headLocs.getKeys(false)) {
                                PollLocation loc = PollLocation.parse(headLocs.getString(key));
                                // A non-numeric key throws NumberFormatException and aborts the
                                // load. Entries whose location does not parse are skipped.
                                if (loc != null) poll.setHeadLocation(Integer.parseInt(key), loc);
                            }
                        }

                        ConfigurationSection answerLocs = displaySection.getConfigurationSection("answer-text-locations");
                        if (answerLocs != null) {
                            for (String key : answerLocs.getKeys(false)) {
                                PollLocation loc = PollLocation.parse(answerLocs.getString(key));
                                if (loc != null) poll.setAnswerTextLocation(Integer.parseInt(key), loc);
                            }
                        }

                        ConfigurationSection buttonLocs = displaySection.getConfigurationSection("button-locations");
                        if (buttonLocs != null) {
                            for (String key : buttonLocs.getKeys(false)) {
                                PollLocation loc = PollLocation.parse(buttonLocs.getString(key));
                                if (loc != null) poll.setButtonLocation(Integer.parseInt(key), loc);
                            }
                        }
                    }
                }
            }

            polls.put(id, poll);
        }

        return polls;
    }

    // -------------------------------------------------------------------------
    // SAVE – only writes votes.yml
    // -------------------------------------------------------------------------

    public void saveVotes(Map<String, Poll> polls) {
        // The file is rebuilt from scratch on every save, so a poll or location missing from the
        // map is dropped from votes.yml.
        YamlConfiguration config = new YamlConfiguration();

        for (Map.Entry<String, Poll> entry : polls.entrySet()) {
            String id   = entry.getKey();
            Poll poll   = entry.getValue();
            String path = "polls." + id;

            config.set(path + ".status",     poll.getStatus().name());
            // Instant.toString writes ISO-8601, which Instant.parse reads back on load.
            config.set(path + ".created-at",  poll.getCreatedAt().toString());
            config.set(path + ".start-date",  poll.getStartDate().toString());

            for (Map.Entry<UUID, Integer> vote : poll.getVotes().entrySet()) {
                // Keys are written as UUID strings so that UUID.fromString can read them back on
                // load.
                config.set(path + ".votes." + vote.getKey().toString(), vote.getValue());
            }

            // Display locations
            String displayPath = path + ".display";
            if (poll.getQuestionTextLocation() != null) {
                config.set(displayPath + ".question-text-location", poll.getQuestionTextLocation().serialize());
            }
            if (poll.getStatusTextLocation() != null) {
                config.set(displayPath + ".status-text-location", poll.getStatusTextLocation().serialize());
            }
            for (Map.Entry<Integer, PollLocation> e : poll.getHeadLocations().entrySet()) {
                config.set(displayPath + ".head-locations." + e.getKey(), e.getValue().serialize());
            }
            for (Map.Entry<Integer, PollLocation> e : poll.getAnswerTextLocations().entrySet()) {
                config.set(displayPath + ".answer-text-locations." + e.getKey(), e.getValue().serialize());
            }
            for (Map.Entry<Integer, PollLocation> e : poll.getButtonLocations().entrySet()) {
                config.set(displayPath + ".button-locations." + e.getKey(), e.getValue().serialize());
            }
        }

        try {
            // A failed save is only logged. The caller is not told, and the in-memory votes stay
            // unsaved.
            config.save(votesFile);
        } catch (IOException e) {
            logger.severe("Failed to save votes: " + e.getMessage());
        }
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    // Accepts an ISO instant or an ISO date (start of day, UTC)
    private Instant parseStartDate(String input) {
        if (input == null || input.isBlank()) return null;
        input = input.trim();
        // Needs a full instant with a 'Z' or an offset. A plain yyyy-MM-dd value falls through to
        // the date parse and means 00:00 UTC that day.
        try { return Instant.parse(input); } catch (Exception ignored) {}
        try { return LocalDate.parse(input).atStartOfDay(ZoneOffset.UTC).toInstant(); } catch (Exception ignored) {}
        // Returning null makes the caller start the poll at load time.
        logger.warning("Invalid start date '" + input + "' \u2014 defaulting to immediate start.");
        return null;
    }

    // Accepts <n>m, <n>h or <n>d; anything else falls back to one day
    private Duration parseDuration(String input) {
        // A blank value trims to "" in the next step and falls back to one day without a warning.
        if (input == null || input.isEmpty()) return Duration.ofDays(1);
        input = input.trim().toLowerCase();
        try {
            // Examples: "90m" gives 90 minutes and "2H" gives 2 hours. "1.5h" logs a warning and
            // gives one day. "10s" matches no unit and gives one day silently.
            if (input.endsWith("m")) return Duration.ofMinutes(Long.parseLong(input.substring(0, input.length() - 1)));
            if (input.endsWith("h")) return Duration.ofHours(Long.parseLong(input.substring(0, input.length() - 1)));
            if (input.endsWith("d")) return Duration.ofDays(Long.parseLong(input.substring(0, input.length() - 1)));
        } catch (NumberFormatException e) {
            logger.warning("Invalid duration: " + input + ", defaulting to 1d");
        }
        return Duration.ofDays(1);
    }
}
