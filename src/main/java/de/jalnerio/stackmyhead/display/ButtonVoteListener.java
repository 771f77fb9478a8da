/*
 * Turns a right-click on any button block into a vote by matching the block's world and
 * coordinates against every poll's button locations; the first hit gives the poll and its option
 * index. Before voting, it checks the general vote permission, fetches the poll again by id, and
 * rejects pending or ended polls and players without the poll's own permission. It then calls
 * castVote: true sends a confirmation and an optional sound, false sends an error.
 */
package de.jalnerio.stackmyhead.display;

import de.jalnerio.stackmyhead.chat.PollMessageBuilder;
import de.jalnerio.stackmyhead.model.Poll;
import de.jalnerio.stackmyhead.model.PollLocation;
import de.jalnerio.stackmyhead.service.PollService;

import java.util.Map;

import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

public class ButtonVoteListener implements Listener {

    private final PollService pollService;
    private final PollMessageBuilder messages;
    /**
     * Not final, so setButtonSound can swap it at runtime; null turns the click sound off.
     */
    private Sound buttonSound;

    public ButtonVoteListener(PollService pollService, PollMessageBuilder messages, Sound buttonSound) {
        this.pollService = pollService;
        this.messages = messages;
        this.buttonSound = buttonSound;
    }

    public void setButtonSound(Sound buttonSound) {
        this.buttonSound = buttonSound;
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block block = event.getClickedBlock();
        if (block == null) return;
        // Matches by material name, so every button variant such as OAK_BUTTON or STONE_BUTTON
        // counts, and any other block returns at once.
        if (!block.getType().name().endsWith("_BUTTON")) return;

        Player player = event.getPlayer();

        String worldName = block.getWorld().getName();
        int bx = block.getX();
        int by = block.getY();
        int bz = block.getZ();

        Poll matchedPoll = null;
        int matchedOption = -1;

        // Linear scan over all polls and all their button entries; the first match wins, so if two
        // polls link the same block, the one iterated first receives the vote.
        for (Poll poll : pollService.getAllPolls()) {
            for (Map.Entry<Integer, PollLocation> entry : poll.getButtonLocations().entrySet()) {
                PollLocation loc = entry.getValue();
                // Stored coordinates are doubles, so they are floored to block integers before
                // comparing; for x = -0.5 the floor gives -1, which matches block -1, whereas a
                // plain int cast would give 0.
                if (loc.worldName().equals(worldName)
                        && (int) Math.floor(loc.x()) == bx
                        && (int) Math.floor(loc.y()) == by
                        && (int) Math.floor(loc.z()) == bz) {
                    matchedPoll = poll;
                    matchedOption = entry.getKey();
                    break;
                }
            }
            if (matchedPoll != null) break;
        }

        // Clicks on buttons that no poll links return silently, and the event is left as is.
        if (matchedPoll == null) return;

        if (!player.hasPermission("stackmyhead.vote")) {
            player.sendMessage(messages.buildError("error.no-permission"));
            return;
        }

        // The poll is looked up again by id; if the service no longer knows it, the player is told
        // the button is not linked.
        matchedPoll = pollService.getPoll(matchedPoll.getId());
        if (matchedPoll == null) {
            player.sendMessage(messages.buildError("error.button-not-linked"));
            return;
        }

        // Pending is tested before active, so a poll that has not started reports its start date
        // rather than "ended".
        if (matchedPoll.isPending()) {
            player.sendMessage(messages.buildError("error.poll-pending",
                    "date", matchedPoll.getStartDate().toString()));
            return;
        }

        if (!matchedPoll.isActive()) {
            player.sendMessage(messages.buildError("error.poll-ended", "id", matchedPoll.getId()));
            return;
        }

        String pollPerm = matchedPoll.getPermission();
        if (pollPerm != null && !player.hasPermission(pollPerm)) {
            player.sendMessage(messages.buildError("error.poll-no-permission"));
            return;
        }

        // A false result from castVote is reported as a closed poll.
        boolean success = pollService.castVote(player.getUniqueId(), matchedPoll.getId(), matchedOption);
        if (success) {
            player.sendMessage(messages.buildVoteConfirmation(matchedPoll, matchedOption));
            if (buttonSound != null) {
                player.playSound(player.getLocation(), buttonSound, 1f, 1f);
            }
        } else {
            player.sendMessage(messages.buildError("error.poll-closed"));
        }
    }
}
