/*
 * Handles the /stackmyhead command and its tab completion. The first argument picks listing, help,
 * reload or an admin display subcommand; anything else is read as a poll id, which shows the
 * poll's details or casts a vote. Replies are components built by PollMessageBuilder from message
 * keys, and poll state is read and changed through PollService. A display subcommand changes one
 * poll's stored places, then saves all polls and rebuilds that poll's display, in that order. Vote
 * indexes count from 0 and display options count from 1, and parseNumber turns non-numbers into -1
 * so that the range checks reject them.
 */
package de.jalnerio.stackmyhead.command;

import de.jalnerio.stackmyhead.chat.PollMessageBuilder;
import de.jalnerio.stackmyhead.model.Poll;
import de.jalnerio.stackmyhead.model.PollLocation;
import de.jalnerio.stackmyhead.service.PollService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** Executor and tab completer of /stackmyhead (/smh). */
public class StackMyHeadCommand implements CommandExecutor, TabCompleter {

    /** Admin display commands that take {@code <id> <option>}. */
    private static final List<String> OPTION_COMMANDS = List.of("setlocation", "removelocation", "setanswer",
            "removeanswer", "setbutton", "removebutton", "addtestheads", "removetestheads");
    /** Admin display commands that take {@code <id>} only. */
    private static final List<String> POLL_COMMANDS = List.of("setquestion", "removequestion", "setstatus",
            "removestatus", "cleardisplay");

    private final PollService pollService;
    private final PollMessageBuilder messages;
    private final String version;
    private final Runnable reloadConfig;

    public StackMyHeadCommand(PollService pollService, PollMessageBuilder messages, String version, Runnable reloadConfig) {
        this.pollService = pollService;
        this.messages = messages;
        this.version = version;
        this.reloadConfig = reloadConfig;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments this behaves like "list". Lowercasing with Locale.ROOT lets "LIST" or
        // "Help" match whatever the server locale is.
        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "list";
        if (sub.equals("list")) {
            sender.sendMessage(messages.buildPollList(
                    pollService.getActivePolls(), pollService.getPendingPolls(), pollService.getClosedPolls()));
        } else if (sub.equals("help")) {
            sender.sendMessage(messages.buildHelp(version));
        } else if (sub.equals("reload")) {
            if (!sender.hasPermission("stackmyhead.admin")) {
                sender.sendMessage(messages.buildError("error.no-permission"));
                return true;
            }
            // The reload branch runs this callback before pollService.reload().
            reloadConfig.run();
            pollService.reload();
            sender.sendMessage(messages.buildSuccess("success.reload"));
        } else if (OPTION_COMMANDS.contains(sub) || POLL_COMMANDS.contains(sub)) {
            display(sender, sub, args);
        } else {
            // The raw args[0] is used here, not the lowercased sub, so the id keeps the case it
            // was typed in.
            Poll poll = pollService.getPoll(args[0]);
            if (poll == null) {
                sender.sendMessage(messages.buildError("error.unknown-poll", "id", args[0]));
            } else if (args.length == 1) {
                // The console has no UUID, so the detail view gets null as viewer.
                UUID viewer = sender instanceof Player player ? player.getUniqueId() : null;
                sender.sendMessage(messages.buildPollDetail(poll, viewer));
            } else if (args.length == 3 && args[1].equalsIgnoreCase("vote")) {
                vote(sender, poll, args[2]);
            } else {
                sender.sendMessage(messages.buildError("error.usage"));
            }
        }
        // This always returns true, so errors reach the sender only as the messages sent above.
        return true;
    }

    /** Votes from chat, with the checks of ButtonVoteListener; the index counts from 0. */
    private void vote(CommandSender sender, Poll poll, String indexArg) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(messages.buildError("error.players-only"));
            return;
        }
        // Permission and poll state are checked before the index is parsed, so a pending poll
        // reports its start date even when the number is bad.
        Component error = voteError(player, poll);
        if (error != null) {
            player.sendMessage(error);
            return;
        }
        // "/smh p vote 1" picks the second option; "x" parses to -1 and gives
        // error.invalid-option.
        int index = parseNumber(indexArg);
        if (index < 0 || index >= poll.getOptions().size()) {
            player.sendMessage(messages.buildError("error.invalid-option"));
        } else if (pollService.castVote(player.getUniqueId(), poll.getId(), index)) {
            player.sendMessage(messages.buildVoteConfirmation(poll, index));
        } else {
            player.sendMessage(messages.buildError("error.poll-closed"));
        }
    }

    /**
     * Returns the message for the first failing check, in this order: vote permission, pending,
     * ended, then the poll's own permission. A null result means the player may vote.
     */
    private Component voteError(Player player, Poll poll) {
        if (!player.hasPermission("stackmyhead.vote")) return messages.buildError("error.no-permission");
        if (poll.isPending()) return messages.buildError("error.poll-pending", "date", poll.getStartDate().toString());
        if (!poll.isActive()) return messages.buildError("error.poll-ended", "id", poll.getId());
        String pollPerm = poll.getPermission();
        if (pollPerm != null && !player.hasPermission(pollPerm)) return messages.buildError("error.poll-no-permission");
        return null;
    }

    /** The admin display commands; {@code <option>} counts from 1, as the poll detail shows. */
    private void display(CommandSender sender, String sub, String[] args) {
        if (!sender.hasPermission("stackmyhead.admin")) {
            sender.sendMessage(messages.buildError("error.no-permission"));
            return;
        }
        boolean takesOption = OPTION_COMMANDS.contains(sub);
        // The usage text also sets the minimum argument count. "/smh addtestheads <id> <option>
        // <n>" has 5 words, so 4 arguments are needed; "/smh setquestion <id>" has 3 words, so 2
        // arguments are needed.
        String usage = "/smh " + sub + " <id>" + (takesOption ? " <option>" : "") + (sub.equals("addtestheads") ? " <n>" : "");
        if (args.length < usage.split(" ").length - 1) {
            sender.sendMessage(messages.buildError("error.usage-command", "usage", usage));
            return;
        }
        Poll poll = pollService.getPoll(args[1]);
        if (poll == null) {
            sender.sendMessage(messages.buildError("error.unknown-poll", "id", args[1]));
            return;
        }
        // The typed 1-based option becomes an index: "1" gives 0, while "0" or "abc" give -1 or -2
        // and are rejected. Subcommands without an option use -1, so the success message shows
        // option 0.
        int option = takesOption ? parseNumber(args[2]) - 1 : -1;
        if (takesOption && (option < 0 || option >= poll.getOptions().size())) {
            sender.sendMessage(messages.buildError("error.invalid-option-number", "usage", usage));
            return;
        }
        Player player = sender instanceof Player p ? p : null;
        // Only the set* subcommands need a player, because they use the player's position or view.
        // The remove* subcommands, cleardisplay and the test-head subcommands also run from the
        // console, where here stays null.
        if (sub.startsWith("set") && player == null) {
            sender.sendMessage(messages.buildError("error.players-only"));
            return;
        }
        PollLocation here = player != null ? PollLocation.fromBukkitLocation(player.getLocation()) : null;
        switch (sub) {
            case "setlocation" -> poll.setHeadLocation(option, here);
            case "removelocation" -> poll.removeHeadLocation(option);
            case "setanswer" -> poll.setAnswerTextLocation(option, here);
            case "removeanswer" -> poll.removeAnswerTextLocation(option);
            case "setquestion" -> poll.setQuestionTextLocation(here);
            case "removequestion" -> poll.removeQuestionTextLocation();
            case "setstatus" -> poll.setStatusTextLocation(here);
            case "removestatus" -> poll.removeStatusTextLocation();
            case "setbutton" -> {
                // setbutton stores the button the player looks at within 5 blocks, not the
                // player's own position. The material name must end in _BUTTON, as OAK_BUTTON
                // does, and the stored yaw is 0.
                Block block = player.getTargetBlockExact(5);
                if (block == null || !block.getType().name().endsWith("_BUTTON")) {
                    player.sendMessage(messages.buildError("error.not-a-button"));
                    return;
                }
                poll.setButtonLocation(option, new PollLocation(block.getWorld().getName(),
                        block.getX(), block.getY(), block.getZ(), 0f));
            }
            case "removebutton" -> poll.removeButtonLocation(option);
            case "addtestheads" -> {
                // The length check above guarantees args[3] for addtestheads; a count below 1,
                // including an unparsable one, is rejected.
                int count = parseNumber(args[3]);
                if (count < 1) {
                    sender.sendMessage(messages.buildError("error.invalid-number", "usage", usage));
                    return;
                }
                pollService.addTestHeads(poll.getId(), option, count);
            }
            case "removetestheads" -> pollService.removeTestHeads(poll.getId(), option);
            // Every other name in the two lists has its own case, so only cleardisplay reaches
            // this branch.
            default -> { // cleardisplay
                // Clears the head, answer and button places of every option, then the question and
                // status places.
                for (int i = 0; i < poll.getOptions().size(); i++) {
                    poll.removeHeadLocation(i);
                    poll.removeAnswerTextLocation(i);
                    poll.removeButtonLocation(i);
                }
                poll.removeQuestionTextLocation();
                poll.removeStatusTextLocation();
            }
        }
        // Only successful changes reach this point, because each early return above skips the save
        // and the rebuild.
        pollService.saveAll();
        pollService.rebuildDisplay(poll);
        // The success key comes from the subcommand name, for example "success.setlocation", and
        // option + 1 shows the number as typed.
        sender.sendMessage(messages.buildSuccess("success." + sub, "id", poll.getId(), "option", String.valueOf(option + 1)));
    }

    /** A whole number, or -1 when the argument is none. */
    private static int parseNumber(String arg) {
        try {
            return Integer.parseInt(arg);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        boolean admin = sender.hasPermission("stackmyhead.admin");
        // args[0] is compared as typed here, without the lowercasing that onCommand applies.
        boolean display = admin && (OPTION_COMMANDS.contains(args[0]) || POLL_COMMANDS.contains(args[0]));
        List<String> candidates = new ArrayList<>();
        if (args.length == 1) {
            candidates.addAll(List.of("list", "help"));
            if (admin) {
                candidates.add("reload");
                candidates.addAll(OPTION_COMMANDS);
                candidates.addAll(POLL_COMMANDS);
            }
            candidates.addAll(pollService.getPollIds());
        } else if (args.length == 2 && display) {
            candidates.addAll(pollService.getPollIds());
        } else if (args.length == 2 && pollService.getPollIds().contains(args[0])) {
            candidates.add("vote");
        } else if (args.length == 3) {
            boolean vote = args[1].equalsIgnoreCase("vote");
            Poll poll = pollService.getPoll(vote ? args[0] : args[1]);
            if (poll != null && (vote || display && OPTION_COMMANDS.contains(args[0]))) {
                // Options are numbered the way onCommand parses them. A poll with three options
                // offers 0 1 2 after "vote" and 1 2 3 after a display subcommand such as
                // setlocation.
                for (int i = 0; i < poll.getOptions().size(); i++) candidates.add(String.valueOf(vote ? i : i + 1));
            }
        }
        // Candidates, poll ids included, are kept when they start with the last typed word,
        // ignoring case; for example, "SET" keeps setlocation and setquestion.
        String typed = args[args.length - 1].toLowerCase(Locale.ROOT);
        candidates.removeIf(candidate -> !candidate.toLowerCase(Locale.ROOT).startsWith(typed));
        return candidates;
    }
}
