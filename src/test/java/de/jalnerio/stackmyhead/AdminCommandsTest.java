/*
 * Drives the admin subcommands of /smh through console lines against the favorite-biome example
 * poll. Before each test the server starts with an op named admin standing at 5.5 64 5.5 facing
 * yaw 90. Each test sends lines with run and checks the printed chat, the entity dump or the saved
 * votes.yml, and restart checks that a display survives a stop and start. Admin commands number
 * options from 1 while vote numbers them from 0, so admin option 1 is Forest, the same option as
 * vote 0.
 */
package de.jalnerio.stackmyhead;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AdminCommandsTest extends ServerTestBase {

    /**
     * The stand placed at admin's position: x, z and yaw come from 5.5 64 5.5 yaw 90, and the
     * stand sits about 1.37 below the feet (64 down to 62.63).
     */
    private static final String HERE = "ArmorStand 5.50 62.63 5.50 yaw 90.0";

    @BeforeEach
    void startWithAnAdmin() throws Exception {
        start();
        run("op admin", "tp admin 5.5 64 5.5 90");
    }

    @Test
    void setLocationStacksHeadsThereUntilRemovedAndAcrossRestarts() throws Exception {
        assertTrue(run("admin /smh setlocation favorite-biome 1").contains("admin: Heads of option 1 of favorite-biome now stack here."));
        // The location is written to votes.yml right away, not only on stop, and keyed by the
        // 0-based index, so option 1 is saved under '0'.
        assertTrue(Files.readString(new File(DATA, "votes.yml").toPath()).contains("'0': world,5.5,64.0,5.5,90.0"), "saved at once");
        run("alice /smh favorite-biome vote 0");
        assertTrue(run("entities").contains(HERE + " tags [smh_managed, smh_poll_favorite-biome] name - helmet alice"));
        restart();
        assertTrue(run("entities").contains(HERE));
        // Op status does not survive the restart, so admin is made op again before the admin
        // command.
        run("op admin", "admin /smh removelocation favorite-biome 1");
        String entities = run("entities");
        // Once the location is removed, the stand goes back to the option's default place at 0.50
        // 62.63 3.50.
        assertTrue(!entities.contains(HERE) && entities.contains("ArmorStand 0.50 62.63 3.50"), "back to polls.yml's place");
    }

    @Test
    void textsShowTheAnswerWithItsShareTheQuestionAndTheStatus() {
        // Alice and bob split two votes, so option 1, Forest, shows 50%.
        run("alice /smh favorite-biome vote 0", "bob /smh favorite-biome vote 1");
        run("admin /smh setanswer favorite-biome 1", "admin /smh setquestion favorite-biome", "admin /smh setstatus favorite-biome");
        String entities = run("entities");
        assertTrue(entities.contains("name \"Forest (50%)\""), entities);
        assertTrue(entities.contains("name \"Which biome do you like best?\""), entities);
        assertTrue(entities.contains("name \"Ends on "), entities);
        run("admin /smh removeanswer favorite-biome 1", "admin /smh removequestion favorite-biome", "admin /smh removestatus favorite-biome");
        // After the three removals no named entity is left.
        assertFalse(run("entities").contains("name \""));
    }

    @Test
    void aLinkedButtonVotesForItsOption() {
        // From 5.5 64 5.5 with yaw -90 and pitch 30, the view runs toward +x and down from eye
        // height 65.62. It reaches x 7 at about y 64.75, so it hits the button at 7 64 5. The
        // stone at 5 64 7 is what a yaw of 0 hits instead.
        run("block 7 64 5 STONE_BUTTON", "block 5 64 7 STONE", "tp admin 5.5 64 5.5 -90 30", "tp bob 5.5 64 5.5 -90 30");
        assertTrue(run("admin /smh setbutton favorite-biome 2").contains("admin: The button now votes for option 2 of favorite-biome."));
        assertTrue(run("click bob").contains("bob: You voted for Desert."));
        run("admin /smh removebutton favorite-biome 2");
        assertFalse(run("click bob").contains("voted"));
        // With yaw 0 the view meets the stone at 5 64 7 first, which is not a button, so the link
        // is refused.
        assertTrue(run("tp admin 5.5 64 5.5 0 30", "admin /smh setbutton favorite-biome 2").contains("admin: Look at a button within 5 blocks."));
    }

    @Test
    void testHeadsStackAfterTheVotesAndGo() {
        run("admin /smh setlocation favorite-biome 1", "alice /smh favorite-biome vote 0");
        run("admin /smh addtestheads favorite-biome 1 3");
        String entities = run("entities");
        // One voted head plus three test heads gives four stands at x 5.50, the top one at 62.63 +
        // 3 × 0.6 = 64.43.
        assertEquals(4, entities.split("ArmorStand 5.50 ", -1).length - 1, entities);
        assertTrue(entities.contains("ArmorStand 5.50 64.43 5.50"), entities);
        // A count of 0 is rejected.
        assertTrue(run("admin /smh addtestheads favorite-biome 1 0").contains("must be a whole number above 0"));
        run("admin /smh removetestheads favorite-biome 1");
        // Removing the test heads leaves only alice's real vote.
        assertEquals(1, run("entities").split("ArmorStand 5.50 ", -1).length - 1);
    }

    @Test
    void clearDisplayRemovesWhatTheCommandsSet() throws Exception {
        run("block 7 64 5 STONE_BUTTON", "tp admin 5.5 64 5.5 -90 30", "admin /smh setbutton favorite-biome 1");
        run("admin /smh setlocation favorite-biome 3", "admin /smh setanswer favorite-biome 3", "admin /smh setquestion favorite-biome");
        run("alice /smh favorite-biome vote 2");
        assertTrue(run("admin /smh cleardisplay favorite-biome").contains("admin: Cleared the display of favorite-biome."));
        // Once bob's join line is dropped, the entity dump and a click on the former button print
        // nothing: no stands remain and the button no longer votes.
        assertEquals("", run("entities", "tp bob 5.5 64 5.5 -90 30", "click bob").replace("bob joined the game\n", ""));
        restart();
        // The cleared display stays gone after a restart too.
        assertEquals("", run("entities"));
    }

    @Test
    void onlyAdminsAndPlayersWithCompleteArguments() {
        assertTrue(run("alice /smh setlocation favorite-biome 1").contains("alice: You don't have permission to do that."));
        assertTrue(run("/smh setquestion favorite-biome").contains("CONSOLE: Only players can do that."));
        assertTrue(run("admin /smh setlocation favorite-biome").contains("admin: Usage: /smh setlocation <id> <option>"));
        assertTrue(run("admin /smh setlocation nope 1").contains("admin: There is no poll 'nope'."));
        // Admin option numbers run from 1 to 3 for this three-option poll, so 0 and 4 are both
        // rejected.
        assertTrue(run("admin /smh setanswer favorite-biome 0").contains("admin: That is not an option of this poll"));
        assertTrue(run("admin /smh removeanswer favorite-biome 4").contains("admin: That is not an option of this poll"));
        // None of the refused commands placed a stand.
        assertFalse(run("entities").contains("ArmorStand"));
    }

    @Test
    void tabCompletionOffersWhatFitsTheSender() {
        // Completions are filtered by the typed prefix, here 'set'.
        assertTrue(run("complete admin /smh set").contains("admin completions: setlocation setanswer setbutton setquestion setstatus\n"));
        // Alice has no admin rights and is offered no admin subcommands at the top level.
        assertTrue(run("complete alice /smh ").contains("alice completions: list help favorite-biome\n"));
        assertTrue(run("complete alice /smh favorite-biome ").contains("alice completions: vote\n"));
        // Vote offers 0-based indexes, while admin commands offer 1-based ones.
        assertTrue(run("complete alice /smh favorite-biome vote ").contains("alice completions: 0 1 2\n"));
        assertTrue(run("complete admin /smh removelocation fav").contains("admin completions: favorite-biome\n"));
        assertTrue(run("complete admin /smh setlocation favorite-biome ").contains("admin completions: 1 2 3\n"));
        // setquestion takes no option, so nothing is offered.
        assertTrue(run("complete admin /smh setquestion favorite-biome ").contains("admin completions: \n"));
    }
}
