/*
 * Exercises what ordinary players meet: listing and detail of polls, voting by command and by
 * linked button, first-vote and poll-close commands, reload, chunk loads, restarts, timing and
 * permission rules, and language messages. Tests that need other settings write config.yml,
 * polls.yml, votes.yml or a language file into the emptied data folder before start, so the plugin
 * reads those instead of its defaults. Results are compared as printed chat lines, dispatched
 * commands and the entity dump.
 */
package de.jalnerio.stackmyhead;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.junit.jupiter.api.Test;

class PlayerFeaturesTest extends ServerTestBase {

    /**
     * Five polls, each hitting one timing or permission rule: soon opens in the future, old ended
     * two days after a past start, vip needs smh.vip, short runs two hours from now, and odd has
     * an unreadable duration and start.
     */
    private static final String POLLS = """
            polls:
              soon:
                question: Later?
                start: '2999-06-15'
                options: [Red, Blue]
              old:
                question: Over?
                start: '2020-01-01T00:00:00Z'
                duration: 2d
                options: [Red, Blue]
              vip:
                question: Members only?
                duration: 90m
                permission: smh.vip
                options: [Red, Blue]
              short:
                question: Short?
                duration: 2h
                options: [Red, Blue]
              odd:
                question: Odd?
                duration: soon
                start: 'tomorrow'
                options: [Red, Blue]
            """;

    @Test
    void startSavesDefaultsAndListsTheExamplePoll() throws Exception {
        start();
        // The default files are copied into the emptied data folder on the first start.
        assertTrue(new File(DATA, "config.yml").exists());
        assertTrue(new File(DATA, "polls.yml").exists());
        assertTrue(new File(DATA, "lang/en.yml").exists());
        String list = run("alice /smh");
        assertTrue(list.contains("[favorite-biome] Which biome do you like best? (0 votes)"), list);
        assertTrue(run("alice /smh help").contains("/smh setbutton <id> <option>"));
    }

    @Test
    void voteConfirmsStacksTheHeadAndShowsInTheDetail() throws Exception {
        start();
        assertTrue(run("alice /smh favorite-biome vote 0").contains("alice: You voted for Forest."));
        // The first head stands at the option's place, 62.63 high and facing yaw 180. It is tagged
        // for the plugin and for this poll, and it wears alice's head.
        assertTrue(run("entities").contains("ArmorStand 0.50 62.63 3.50 yaw 180.0 tags [smh_managed, smh_poll_favorite-biome] name - helmet alice"));
        run("bob /smh favorite-biome vote 0");
        // Each further vote for an option raises the next stand by 0.6, so 62.63 + 0.6 = 63.23.
        assertTrue(run("entities").contains("ArmorStand 0.50 63.23 3.50"), "second head stacks 0.6 higher");
        String detail = run("alice /smh favorite-biome");
        assertTrue(detail.contains("Your vote: Forest"), detail);
        // The check mark marks the viewer's own option.
        assertTrue(detail.contains("[1] Forest (2 votes) ✔"), detail);
    }

    @Test
    void badVoteInputAnswersErrors() throws Exception {
        start();
        // An index out of range and a non-number both get the same message.
        assertTrue(run("bob /smh favorite-biome vote 5").contains("bob: That is not an option of this poll."));
        assertTrue(run("bob /smh favorite-biome vote x").contains("bob: That is not an option of this poll."));
        assertTrue(run("/smh favorite-biome vote 0").contains("CONSOLE: Only players can do that."));
        assertTrue(run("bob /smh nope").contains("bob: There is no poll 'nope'."));
        assertTrue(run("bob /smh favorite-biome pick 1").contains("bob: Unknown input. See /smh help."));
        // No rejected vote spawned a stand.
        assertFalse(run("entities").contains("ArmorStand"));
    }

    @Test
    void firstVoteRunsTheConfiguredCommandOnce() throws Exception {
        // The placeholders {player}, {poll-id} and {option} are filled in, with the option given
        // by its text.
        write("config.yml", "on-first-vote: 'give {player} diamond # {poll-id} {option}'\n");
        start();
        assertTrue(run("alice /smh favorite-biome vote 0").contains("Dispatched: give alice diamond # favorite-biome Forest"));
        // Changing the vote moves it from Forest to Desert without dispatching the command again.
        String changed = run("alice /smh favorite-biome vote 1", "alice /smh favorite-biome");
        assertFalse(changed.contains("Dispatched"), changed);
        assertTrue(changed.contains("[1] Forest (0 votes)") && changed.contains("[2] Desert (1 vote) ✔"), changed);
    }

    @Test
    void pressingALinkedButtonVotes() throws Exception {
        // The button link is preloaded. Since votes.yml keys are 0-based, key '1' is option 2,
        // Desert.
        write("votes.yml", "polls:\n  favorite-biome:\n    display:\n      button-locations:\n        '1': world,7.0,64.0,5.0,0.0\n");
        start();
        // Bob at 5.5 64 5.5, looking at yaw -90 and pitch 30, targets 7 64 5, the linked button.
        String click = run("block 7 64 5 STONE_BUTTON", "tp bob 5.5 64 5.5 -90 30", "click bob");
        assertTrue(click.contains("bob: You voted for Desert."), click);
        assertTrue(click.contains("bob hears UI_BUTTON_CLICK"), click);
        // The same position turned into stone does not vote.
        assertFalse(run("block 7 64 5 STONE", "click bob").contains("voted"), "only buttons count");
        // With the vote permission taken from everyone, clicking an unlinked button prints
        // nothing, not even a permission message. The link is therefore checked before the
        // permission.
        Bukkit.getServer().getDefaultPermissions().remove("stackmyhead.vote");
        assertEquals("", run("block 7 64 6 OAK_BUTTON", "tp bob 5.5 64 6.5 -90 30", "click bob"), "an unlinked button is left alone");
        // The linked button then refuses bob for lacking the permission.
        assertTrue(run("block 7 64 5 STONE_BUTTON", "tp bob 5.5 64 5.5 -90 30", "click bob").contains("bob: You don't have permission to do that."));
    }

    @Test
    void reloadReadsConfigAndPollsForAdminsOnly() throws Exception {
        start();
        run("alice /smh favorite-biome vote 0");
        // Files rewritten while the server runs take effect on reload: head-scale 2.0, and
        // favorite-biome cut to one option A at world,0,64,0.
        write("config.yml", "head-scale: 2.0\n");
        write("polls.yml", "polls:\n  favorite-biome:\n    question: Again?\n    options:\n      - text: A\n        location: world,0,64,0\n  second:\n    question: New?\n    options: [A, B]\n");
        assertTrue(run("alice /smh reload").contains("alice: You don't have permission to do that."));
        assertTrue(run("/smh reload").contains("CONSOLE: Configuration and polls reloaded."));
        assertTrue(run("alice /smh").contains("[second] New?"));
        String entities = run("entities");
        // At scale 2.0 the stand drops 2.75 below 64, to 61.25, which is twice the drop of about
        // 1.37 seen at scale 1. Alice's vote on index 0 is kept.
        assertTrue(entities.contains("ArmorStand 0.00 61.25 0.00") && entities.contains("helmet alice scale 2.0"), entities);
    }

    @Test
    void chunkLoadRebuildsTheStandsInThatChunk() throws Exception {
        start();
        run("alice /smh favorite-biome vote 0");
        // The one stand, at x 0.5 and z 3.5, lies in chunk 0 0, because floor(x) >> 4 and floor(z)
        // >> 4 are both 0.
        Entity before = Bukkit.getWorld("world").getEntities().get(0);
        String stands = run("entities");
        run("chunk 1 1");
        // Loading another chunk leaves the stand alone.
        assertTrue(before.isValid(), "stands of other chunks stay");
        run("chunk 0 0");
        // Loading its own chunk replaces the stand with a new one, while the dump stays identical.
        assertFalse(before.isValid());
        assertEquals(stands, run("entities"));
    }

    @Test
    void pollCloseCommandRunsOnceWhenTheEndPasses() throws Exception {
        // {question} and {poll-id} are filled into the close command.
        write("config.yml", "on-poll-close: 'say {question} closed ({poll-id})'\n");
        // Quick started 59 seconds ago and lasts 1m, so it ends about one second into the test.
        Instant start = Instant.now().minusSeconds(59);
        write("polls.yml", "polls:\n  quick:\n    question: Quick?\n    duration: 1m\n    start: '" + start + "'\n    options: [Red, Blue]\n"
                + "  gone:\n    question: Gone?\n    duration: 1m\n    start: '2020-01-01T00:00:00Z'\n    options: [Red, Blue]\n");
        // The saved statuses disagree with the times: quick is marked CLOSED while still running,
        // and gone is ACTIVE though it ended in 2020.
        String endedOffline = "polls:\n  quick:\n    status: CLOSED\n  gone:\n    status: ACTIVE\n";
        write("votes.yml", endedOffline);
        // On start, the close command runs for gone, whose end passed while the server was off.
        assertTrue(start().contains("Dispatched: say Gone? closed (gone)"), "a poll that ended while the server was off");
        while (Instant.now().isBefore(start.plusSeconds(61))) Thread.sleep(100);
        // After quick's end, two listings and a vote each come after the end, yet its close
        // command must appear exactly once, and the vote is refused.
        String out = run("/smh", "/smh", "alice /smh quick vote 0");
        assertEquals(1, out.split("Dispatched: say Quick\\? closed \\(quick\\)", -1).length - 1, out);
        assertTrue(out.contains("alice: Poll quick has ended."), out);
        write("votes.yml", endedOffline);
        // Resetting votes.yml to the same statuses and reloading dispatches gone's close again,
        // and nothing for quick.
        assertEquals("Dispatched: say Gone? closed (gone)\nCONSOLE: Configuration and polls reloaded.\n", run("/smh reload"));
    }

    @Test
    void stopSavesVotesAndAStartKeepsThem() throws Exception {
        start();
        run("alice /smh favorite-biome vote 0");
        restart();
        // After the restart alice has not joined, so her head is named by her UUID. That UUID is
        // built the offline-mode way, from 'OfflinePlayer:' plus the name.
        UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:alice".getBytes(StandardCharsets.UTF_8));
        assertTrue(run("entities").contains("ArmorStand 0.50 62.63 3.50 yaw 180.0 tags [smh_managed, smh_poll_favorite-biome] name - helmet " + alice));
        // Her vote is restored from the saved file.
        assertTrue(run("alice /smh favorite-biome").contains("Your vote: Forest"));
    }

    @Test
    void startDurationStatusAndPermissionRules() throws Exception {
        write("polls.yml", POLLS);
        start();
        String list = run("alice /smh");
        // Each poll is listed under its status heading: soon under Upcoming, old under Closed.
        assertTrue(list.indexOf("Upcoming") < list.indexOf("[soon]") && list.indexOf("Closed") < list.indexOf("[old]"), list);
        // The detail shows the start date as day.month.year.
        assertTrue(run("alice /smh soon").contains("Voting starts on 15.06.2999."));
        // Vip lasts 90m from start; after the seconds the test has taken, 1h 29m remains, and
        // short shows 1h 59m of its 2h the same way.
        assertTrue(run("alice /smh vip").contains("ends in 1h 29m"));
        assertTrue(run("alice /smh short").contains("ends in 1h 59m"));
        // Odd falls back to a one-day duration starting now, which shows as 23h 59m.
        assertTrue(run("alice /smh odd").contains("ends in 23h 59m"), "bad duration is one day, bad start is now");
        // The vote refusal shows the start as an ISO instant at midnight UTC instead.
        assertTrue(run("alice /smh soon vote 0").contains("alice: This poll opens on 2999-06-15T00:00:00Z."));
        assertTrue(run("alice /smh old vote 0").contains("alice: Poll old has ended."));
        assertTrue(run("alice /smh vip vote 0").contains("alice: You may not vote in this poll."));
        // Op gives every permission, so smh.vip is met.
        assertTrue(run("op alice", "alice /smh vip vote 0").contains("alice: You voted for Red."));
    }

    @Test
    void messagesComeFromTheLanguageFile() throws Exception {
        // Language xx has no bundled file, so en is used. Because saving the resource does not
        // overwrite an existing file, the en.yml written here stays and holds only vote.confirmed.
        write("config.yml", "language: xx\n");
        write("lang/en.yml", "vote:\n  confirmed: 'Counted {option}!'\n");
        start();
        assertTrue(run("alice /smh favorite-biome vote 0").contains("alice: Counted Forest!"));
        // list.header is missing from that file, so it is printed as the key itself.
        assertTrue(run("alice /smh").contains("list.header"), "a missing key shows as itself");
    }
}
