package de.jalnerio.stackmyhead.command;

import de.jalnerio.stackmyhead.chat.PollMessageBuilder;
import de.jalnerio.stackmyhead.model.Poll;
import de.jalnerio.stackmyhead.service.PollService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** Executor and tab completer of /stackmyhead (/smh). */
public class StackMyHeadCommand implements CommandExecutor, TabCompleter {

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
            reloadConfig.run();
            pollService.reload();
            sender.sendMessage(messages.buildSuccess("success.reload"));
        } else {
            Poll poll = pollService.getPoll(args[0]);
            if (poll == null) {
                sender.sendMessage(messages.buildError("error.unknown-poll", "id", args[0]));
            } else if (args.length == 1) {
                UUID viewer = sender instanceof Player player ? player.getUniqueId() : null;
                sender.sendMessage(messages.buildPollDetail(poll, viewer));
            } else if (args.length == 3 && args[1].equalsIgnoreCase("vote")) {
                vote(sender, poll, args[2]);
            } else {
                sender.sendMessage(messages.buildError("error.usage"));
            }
        }
        return true;
    }

    /** Votes from chat, with the checks of ButtonVoteListener; the index counts from 0. */
    private void vote(CommandSender sender, Poll poll, String indexArg) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(messages.buildError("error.players-only"));
            return;
        }
        Component error = voteError(player, poll);
        if (error != null) {
            player.sendMessage(error);
            return;
        }
        int index = parseIndex(indexArg, poll);
        if (index < 0) {
            player.sendMessage(messages.buildError("error.invalid-option"));
        } else if (pollService.castVote(player.getUniqueId(), poll.getId(), index)) {
            player.sendMessage(messages.buildVoteConfirmation(poll, index));
        } else {
            player.sendMessage(messages.buildError("error.poll-closed"));
        }
    }

    private Component voteError(Player player, Poll poll) {
        if (!player.hasPermission("stackmyhead.vote")) return messages.buildError("error.no-permission");
        if (poll.isPending()) return messages.buildError("error.poll-pending", "date", poll.getStartDate().toString());
        if (!poll.isActive()) return messages.buildError("error.poll-ended", "id", poll.getId());
        String pollPerm = poll.getPermission();
        if (pollPerm != null && !player.hasPermission(pollPerm)) return messages.buildError("error.poll-no-permission");
        return null;
    }

    /** The option index, or -1 when it is not one of the poll's options. */
    private static int parseIndex(String arg, Poll poll) {
        try {
            int index = Integer.parseInt(arg);
            return index >= 0 && index < poll.getOptions().size() ? index : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        return new ArrayList<>();
    }
}
