/*
 * Turns polls into Adventure chat components for the list view, per-status detail views, help,
 * vote confirmations and error or success lines. Every label comes from LangManager by key with
 * placeholder name/value pairs. Those strings, as well as user-written questions, option texts and
 * creator names, pass through TextUtil, so & codes in them override the default colors chosen
 * here. List and detail lines carry click events that run /smh commands with the poll id and, for
 * votes, a zero-based option index. The only state is the language manager and a shared date
 * formatter.
 */
package de.jalnerio.stackmyhead.chat;

import de.jalnerio.stackmyhead.lang.LangManager;
import de.jalnerio.stackmyhead.model.Poll;
import de.jalnerio.stackmyhead.model.PollOption;
import de.jalnerio.stackmyhead.model.PollStatus;

import java.time.Duration;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;

public final class PollMessageBuilder {

    /**
     * The attached zone lets the formatter print timestamps that carry no zone of their own; dates
     * appear in the server JVM's default zone as day.month.year.
     */
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("dd.MM.yyyy")
            .withZone(ZoneId.systemDefault());

    private final LangManager lang;

    public PollMessageBuilder(LangManager lang) {
        this.lang = lang;
    }

    /**
     * Sections appear in the order open, pending, closed, each only when its list is non-empty and
     * each preceded by a blank line. The empty message is added only when all three lists are
     * empty. Id colors mark the section: aqua for open, yellow for pending, dark gray for closed.
     */
    public Component buildPollList(List<Poll> activePolls, List<Poll> pendingPolls, List<Poll> closedPolls) {
        TextComponent.Builder builder = Component.text();
        builder.append(TextUtil.parseWithDefault(lang.get("list.header"), NamedTextColor.GOLD, TextDecoration.BOLD));
        builder.append(Component.newline());

        if (!activePolls.isEmpty()) {
            builder.append(Component.newline());
            builder.append(TextUtil.parseWithDefault(lang.get("list.open-header"), NamedTextColor.GREEN, TextDecoration.BOLD));
            builder.append(Component.newline());
            for (Poll poll : activePolls) {
                builder.append(buildPollListEntry(poll, NamedTextColor.AQUA, NamedTextColor.WHITE));
                builder.append(Component.newline());
            }
        }

        if (!pendingPolls.isEmpty()) {
            builder.append(Component.newline());
            builder.append(TextUtil.parseWithDefault(lang.get("list.pending-header"), NamedTextColor.YELLOW, TextDecoration.BOLD));
            builder.append(Component.newline());
            for (Poll poll : pendingPolls) {
                builder.append(buildPollListEntry(poll, NamedTextColor.YELLOW, NamedTextColor.GRAY));
                builder.append(Component.newline());
            }
        }

        if (!closedPolls.isEmpty()) {
            builder.append(Component.newline());
            builder.append(TextUtil.parseWithDefault(lang.get("list.closed-header"), NamedTextColor.GRAY, TextDecoration.BOLD));
            builder.append(Component.newline());
            for (Poll poll : closedPolls) {
                builder.append(buildPollListEntry(poll, NamedTextColor.DARK_GRAY, NamedTextColor.GRAY));
                builder.append(Component.newline());
            }
        }

        if (activePolls.isEmpty() && pendingPolls.isEmpty() && closedPolls.isEmpty()) {
            builder.append(Component.newline());
            builder.append(TextUtil.parseWithDefault(lang.get("list.empty"), NamedTextColor.GRAY));
        }

        return builder.build();
    }

    private Component buildPollListEntry(Poll poll, NamedTextColor idColor, NamedTextColor textColor) {
        // The total goes in through the count placeholder of list.entry.votes. The bracketed id is
        // clickable and runs /smh <id>, the form help lists as the detail command.
        String votesLabel = lang.get("list.entry.votes", "count", String.valueOf(poll.getTotalVotes()));
        return Component.text("  ")
                .append(Component.text("[" + poll.getId() + "]", idColor)
                        .clickEvent(ClickEvent.runCommand("/smh " + poll.getId()))
                        .hoverEvent(HoverEvent.showText(TextUtil.parse(lang.get("list.entry.hover")))))
                .append(Component.text(" "))
                .append(TextUtil.parseWithDefault(poll.getQuestion(), textColor))
                .append(Component.text(" (" + votesLabel + ")", NamedTextColor.DARK_GRAY));
    }

    /**
     * PENDING is tested before isActive, so a pending poll gets the pending view whatever isActive
     * returns; every other non-active poll falls through to the closed view.
     */
    public Component buildPollDetail(Poll poll, UUID viewer) {
        if (poll.getStatus() == PollStatus.PENDING) {
            return buildPendingPollDetail(poll);
        } else if (poll.isActive()) {
            return buildActivePollDetail(poll, viewer);
        } else {
            return buildClosedPollDetail(poll);
        }
    }

    private Component questionHeader(Poll poll) {
        return Component.text("=== ", NamedTextColor.GOLD, TextDecoration.BOLD)
                .append(TextUtil.parseWithDefault(poll.getQuestion(), NamedTextColor.GOLD, TextDecoration.BOLD))
                .append(Component.text(" ===", NamedTextColor.GOLD, TextDecoration.BOLD));
    }

    /**
     * Shows the start date and the options numbered from 1, with no vote counts and no click
     * events.
     */
    private Component buildPendingPollDetail(Poll poll) {
        TextComponent.Builder builder = Component.text();

        builder.append(questionHeader(poll));
        builder.append(Component.newline());
        builder.append(Component.text(lang.get("poll.created-by") + " ", NamedTextColor.GRAY));
        builder.append(TextUtil.parseWithDefault(poll.getCreatorName(), NamedTextColor.WHITE));
        builder.append(Component.newline());
        // The formatted start date fills the date placeholder of poll.starts-on.
        builder.append(TextUtil.parseWithDefault(lang.get("poll.starts-on",
                        "date", DATE_FMT.format(poll.getStartDate())), NamedTextColor.YELLOW));
        builder.append(Component.newline());
        builder.append(Component.newline());

        List<PollOption> options = poll.getOptions();
        for (int i = 0; i < options.size(); i++) {
            builder.append(Component.text("  [" + (i + 1) + "] ", NamedTextColor.GRAY));
            builder.append(TextUtil.parseWithDefault(options.get(i).text(), NamedTextColor.GRAY));
            builder.append(Component.newline());
        }

        return builder.build();
    }

    /**
     * playerVote is the viewer's zero-based option index, or null if they have not voted.
     * votesByOption must hold a list for every option index, including options with no votes,
     * because each list's size is read without a check.
     */
    public Component buildActivePollDetail(Poll poll, UUID viewer) {
        TextComponent.Builder builder = Component.text();

        builder.append(questionHeader(poll));
        builder.append(Component.newline());
        builder.append(Component.text(lang.get("poll.created-by") + " ", NamedTextColor.GRAY));
        builder.append(TextUtil.parseWithDefault(poll.getCreatorName(), NamedTextColor.WHITE));
        builder.append(Component.text(" " + lang.get("poll.expires-in") + " ", NamedTextColor.GRAY));
        builder.append(Component.text(formatDuration(poll.getRemainingTime()), NamedTextColor.YELLOW));
        builder.append(Component.newline());

        Integer playerVote = poll.getPlayerVote(viewer);

        if (playerVote != null) {
            builder.append(Component.text(lang.get("poll.your-vote") + " ", NamedTextColor.GRAY));
            builder.append(TextUtil.parseWithDefault(poll.getOptions().get(playerVote).text(), NamedTextColor.GREEN));
            builder.append(Component.newline());
        }

        builder.append(Component.newline());

        Map<Integer, List<UUID>> votesByOption = poll.getVotesByOption();
        List<PollOption> options = poll.getOptions();

        for (int i = 0; i < options.size(); i++) {
            PollOption option = options.get(i);
            int voteCount = votesByOption.get(i).size();
            // The null test comes first, so an unvoted viewer never reaches the unboxing
            // comparison.
            boolean isPlayerChoice = playerVote != null && playerVote == i;

            NamedTextColor color = isPlayerChoice ? NamedTextColor.GREEN : NamedTextColor.AQUA;
            // Only a count of exactly 1 uses the singular key; 0 and anything above 1 use
            // vote-count-plural.
            String voteCountLabel = voteCount == 1
                    ? lang.get("poll.vote-count", "count", String.valueOf(voteCount))
                    : lang.get("poll.vote-count-plural", "count", String.valueOf(voteCount));
            String hoverText = lang.get("poll.option.hover", "option", option.text());

            // The number shown is 1-based while the vote command uses the 0-based index. For
            // example, the second option shows [2] but clicking runs /smh <id> vote 1. Click and
            // hover are set on the whole line, so children inherit them: number, text, count and
            // checkmark all trigger the same vote.
            Component line = Component.text("  ")
                    .append(Component.text("[" + (i + 1) + "] ", color))
                    .append(TextUtil.parseWithDefault(option.text(), color))
                    .append(Component.text(" (" + voteCountLabel + ")", NamedTextColor.DARK_GRAY))
                    .append(isPlayerChoice ? Component.text(" ")
                            .append(TextUtil.parseWithDefault(lang.get("poll.checkmark"), NamedTextColor.GREEN)) : Component.empty())
                    .clickEvent(ClickEvent.runCommand("/smh " + poll.getId() + " vote " + i))
                    .hoverEvent(HoverEvent.showText(TextUtil.parse(hoverText)));

            builder.append(line);
            builder.append(Component.newline());
        }

        builder.append(Component.newline());
        builder.append(TextUtil.parseWithDefault(lang.get("poll.click-hint"), NamedTextColor.YELLOW));

        return builder.build();
    }

    /**
     * Lists each option with its share of all votes and, when it has any, the names of its voters.
     * Like the active view, it expects a voter list for every option index.
     */
    public Component buildClosedPollDetail(Poll poll) {
        TextComponent.Builder builder = Component.text();

        builder.append(questionHeader(poll));
        builder.append(Component.newline());
        builder.append(Component.text(lang.get("poll.created-by") + " ", NamedTextColor.GRAY));
        builder.append(TextUtil.parseWithDefault(poll.getCreatorName(), NamedTextColor.WHITE));
        builder.append(Component.newline());
        // The formatted end date fills the date placeholder of poll.ended-on.
        builder.append(TextUtil.parseWithDefault(lang.get("poll.ended-on",
                        "date", DATE_FMT.format(poll.getEndDate())), NamedTextColor.RED));
        builder.append(Component.newline());
        builder.append(Component.newline());

        Map<Integer, List<UUID>> votesByOption = poll.getVotesByOption();
        List<PollOption> options = poll.getOptions();
        int totalVotes = poll.getTotalVotes();

        for (int i = 0; i < options.size(); i++) {
            PollOption option = options.get(i);
            List<UUID> voters = votesByOption.get(i);
            int voteCount = voters.size();
            // Each option is rounded on its own. For example, 2 of 3 votes is 66.67, shown as 67,
            // and 1 of 3 shows 33. Three options with one vote each therefore show 33% each,
            // totalling 99. With zero votes the division is skipped and every option shows 0%.
            int percent = totalVotes > 0 ? Math.round((float) voteCount / totalVotes * 100) : 0;
            String voteCountLabel = voteCount == 1
                    ? lang.get("poll.vote-count", "count", String.valueOf(voteCount))
                    : lang.get("poll.vote-count-plural", "count", String.valueOf(voteCount));

            builder.append(Component.text("  [" + (i + 1) + "] ", NamedTextColor.AQUA));
            builder.append(TextUtil.parseWithDefault(option.text(), NamedTextColor.WHITE));
            builder.append(Component.text(" - " + percent + "% (" + voteCountLabel + ")", NamedTextColor.GRAY));
            builder.append(Component.newline());

            // Options nobody chose get no voters line at all.
            if (!voters.isEmpty()) {
                builder.append(Component.text("      " + lang.get("poll.voters-label") + " ", NamedTextColor.DARK_GRAY));
                builder.append(Component.text(formatPlayerNames(voters), NamedTextColor.GRAY));
                builder.append(Component.newline());
            }
        }

        return builder.build();
    }

    /**
     * The header embeds the version string passed in. Command syntax is fixed text here, while
     * each description comes from a help.cmd key and may carry & codes.
     */
    public Component buildHelp(String version) {
        TextComponent.Builder b = Component.text();
        b.append(Component.text("=== StackMyHead ", NamedTextColor.GOLD, TextDecoration.BOLD));
        b.append(Component.text("v" + version + " ", NamedTextColor.YELLOW));
        b.append(Component.text("by Plugin Author ===", NamedTextColor.GOLD, TextDecoration.BOLD));
        b.append(Component.newline());
        b.append(Component.newline());

        b.append(TextUtil.parseWithDefault(lang.get("help.player-header"), NamedTextColor.GREEN, TextDecoration.BOLD));
        b.append(Component.newline());
        helpLine(b, "/smh [list]", lang.get("help.cmd.list"));
        helpLine(b, "/smh <poll-id>", lang.get("help.cmd.detail"));

        b.append(Component.newline());
        b.append(TextUtil.parseWithDefault(lang.get("help.admin-header"), NamedTextColor.YELLOW, TextDecoration.BOLD));
        b.append(Component.newline());
        helpLine(b, "/smh reload", lang.get("help.cmd.reload"));
        helpLine(b, "/smh setlocation <id> <option>", lang.get("help.cmd.setlocation"));
        helpLine(b, "/smh setanswer <id> <option>", lang.get("help.cmd.setanswer"));
        helpLine(b, "/smh setquestion <id>", lang.get("help.cmd.setquestion"));
        helpLine(b, "/smh setstatus <id>", lang.get("help.cmd.setstatus"));
        helpLine(b, "/smh removelocation <id> <option>", lang.get("help.cmd.removelocation"));
        helpLine(b, "/smh removeanswer <id> <option>", lang.get("help.cmd.removeanswer"));
        helpLine(b, "/smh removequestion <id>", lang.get("help.cmd.removequestion"));
        helpLine(b, "/smh removestatus <id>", lang.get("help.cmd.removestatus"));
        helpLine(b, "/smh addtestheads <id> <option> <n>", lang.get("help.cmd.addtestheads"));
        helpLine(b, "/smh removetestheads <id> <option>", lang.get("help.cmd.removetestheads"));
        helpLine(b, "/smh setbutton <id> <option>", lang.get("help.cmd.setbutton"));
        helpLine(b, "/smh removebutton <id> <option>", lang.get("help.cmd.removebutton"));
        helpLine(b, "/smh cleardisplay <id>", lang.get("help.cmd.cleardisplay"));

        return b.build();
    }

    /**
     * Command text is aqua; the description defaults to gray unless its own codes set a color.
     */
    private void helpLine(TextComponent.Builder b, String command, String description) {
        b.append(Component.text("  " + command, NamedTextColor.AQUA));
        b.append(Component.text(" - "));
        b.append(TextUtil.parseWithDefault(description, NamedTextColor.GRAY));
        b.append(Component.newline());
    }

    /**
     * optionIndex is zero-based and must lie within the poll's options, since it indexes the list
     * directly.
     */
    public Component buildVoteConfirmation(Poll poll, int optionIndex) {
        String message = lang.get("vote.confirmed",
                "option", poll.getOptions().get(optionIndex).text());
        return TextUtil.parseWithDefault(message, NamedTextColor.GREEN);
    }

    /**
     * placeholders go straight to lang.get as alternating name and value strings, like the count
     * and option pairs above. Error text defaults to red; buildSuccess below does the same with
     * green.
     */
    public Component buildError(String key, String... placeholders) {
        return TextUtil.parseWithDefault(lang.get(key, placeholders), NamedTextColor.RED);
    }

    public Component buildSuccess(String key, String... placeholders) {
        return TextUtil.parseWithDefault(lang.get(key, placeholders), NamedTextColor.GREEN);
    }

    /**
     * Splits whole seconds into days, hours of the remaining day and minutes of the remaining
     * hour, then shows only the two largest units. For example, 90061 s gives 1 day and 1 hour,
     * dropping the 1 minute. 3700 s gives 1 hour and 1 minute, and anything under 60 s shows 0
     * minutes. getSeconds discards fractions of a second.
     */
    private String formatDuration(Duration duration) {
        long totalSeconds = duration.getSeconds();
        long days = totalSeconds / 86400;
        long hours = (totalSeconds % 86400) / 3600;
        long minutes = (totalSeconds % 3600) / 60;

        if (days > 0) {
            return lang.get("duration.days", "days", String.valueOf(days), "hours", String.valueOf(hours));
        } else if (hours > 0) {
            return lang.get("duration.hours", "hours", String.valueOf(hours), "minutes", String.valueOf(minutes));
        } else {
            return lang.get("duration.minutes", "minutes", String.valueOf(minutes));
        }
    }

    /**
     * Names come from Bukkit's offline player lookup. When that has no name, the first 8
     * characters of the UUID string, its first hex group, are used instead. Entries are joined
     * with a comma and a space.
     */
    private static String formatPlayerNames(List<UUID> uuids) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < uuids.size(); i++) {
            if (i > 0) sb.append(", ");
            String name = Bukkit.getOfflinePlayer(uuids.get(i)).getName();
            sb.append(name != null ? name : uuids.get(i).toString().substring(0, 8));
        }
        return sb.toString();
    }
}
