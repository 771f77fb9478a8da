/*
 * Shows polls in the world as invisible marker armor stands: one stack of player heads per option
 * (one per voter, plus optional test heads), and floating text for each answer with its
 * percentage, the question and a status line. Every stand gets a common tag and a per-poll tag.
 * activeStands holds the stands spawned per poll id, while tag scans over all worlds catch stands
 * it does not track. rebuildPollDisplay first removes a poll's stands and then spawns new ones;
 * votes, test-head changes, chunk loads and rebuildAll all go through it. Head positions come from
 * applyStackOffset, scaled by the global or per-poll head scale.
 */
package de.jalnerio.stackmyhead.display;

import de.jalnerio.stackmyhead.chat.TextUtil;
import de.jalnerio.stackmyhead.model.Poll;
import de.jalnerio.stackmyhead.model.PollLocation;
import de.jalnerio.stackmyhead.model.PollOption;
import de.jalnerio.stackmyhead.model.PollStatus;
import de.jalnerio.stackmyhead.model.StackAlgorithm;
import de.jalnerio.stackmyhead.service.PollService;

import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class HeadDisplayManager implements Listener {

    /** Vertical distance between stacked heads, in blocks (before scaling). */
    private static final double HEAD_SPACING = 0.6;

    /** Y offset from the stand's root to the helmet slot, in blocks. */
    private static final double HELMET_PIVOT_Y = 0.5 + 11.0 / 16.0 + 0.25; // 1.4375

    /** Small gap between the root and the skull's base. */
    private static final double HEAD_BASE_Y_OFFSET = 1.0 / 16.0; // 0.0625 blocks ≈ 1 pixel

    /** Scoreboard tag on every managed ArmorStand, used to clean up orphaned entities. */
    private static final String TAG_MANAGED = "smh_managed";

    /** Per-poll tag used to remove stands when a poll display is rebuilt. */
    private static final String TAG_POLL_PREFIX = "smh_poll_";

    private static final DateTimeFormatter DATE_FMT =
        DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneId.systemDefault());

    /**
     * Skull owners for test heads, cycled with modulo so any count of test heads works.
     */
    private static final String[] TEST_HEAD_NAMES = {
        "MHF_Cow", "MHF_Pig", "MHF_Sheep", "MHF_Chicken", "MHF_Ocelot",
        "MHF_Blaze", "MHF_Spider", "MHF_Slime", "MHF_Squid", "MHF_Ghast"
    };

    private final JavaPlugin plugin;
    private final PollService pollService;
    private final Logger logger;

    /**
     * Poll id to the stands spawned by its last rebuild; an entry is stored only when that list is
     * non-empty.
     */
    private final Map<String, List<ArmorStand>> activeStands = new HashMap<>();
    /**
     * Poll id to option index to number of extra test heads; these counts live only in this object
     * and are read on every rebuild.
     */
    private final Map<String, Map<Integer, Integer>> testHeadCounts = new HashMap<>();

    /**
     * Used unless a poll has its own override; it only affects stands spawned by later rebuilds.
     */
    private double headScale = 1.0;

    public double getHeadScale() { return headScale; }

    public void setHeadScale(double scale) {
        // Out-of-range values are clamped with a warning and NaN becomes 1.0; for example 20
        // becomes 16.0 and 0.01 becomes 0.0625.
        if (Double.isNaN(scale) || scale < 0.0625 || scale > 16.0) {
            double clamped = Math.max(0.0625, Math.min(16.0, Double.isNaN(scale) ? 1.0 : scale));
            logger.warning("head-scale " + scale + " is out of range [0.0625, 16.0], clamped to " + clamped + ".");
            scale = clamped;
        }
        this.headScale = scale;
    }

    public HeadDisplayManager(JavaPlugin plugin, PollService pollService) {
        this.plugin = plugin;
        this.pollService = pollService;
        this.logger = plugin.getLogger();
    }

    // ── Chunk events ─────────────────────────────────────────────────────────

    /**
     * Removes managed entities found in a loading chunk and rebuilds the displays of the
     * polls they belonged to. All affected poll ids are collected before any rebuild runs.
     */
    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Collecting ids first means a poll with several stands in this chunk is rebuilt once, not
        // once per stand.
        Set<String> pollsToRebuild = new HashSet<>();
        for (Entity entity : event.getChunk().getEntities()) {
            if (!entity.getScoreboardTags().contains(TAG_MANAGED)) continue;
            for (String tag : entity.getScoreboardTags()) {
                if (tag.startsWith(TAG_POLL_PREFIX)) {
                    pollsToRebuild.add(tag.substring(TAG_POLL_PREFIX.length()));
                }
            }
            // Managed stands are removed even if their poll no longer exists; those are simply not
            // recreated.
            entity.remove();
        }
        // Rebuild only the polls that had stands here
        for (String pollId : pollsToRebuild) {
            // Clears the tracked list even when the poll is gone and no rebuild follows.
            activeStands.remove(pollId);
            Poll poll = pollService.getPoll(pollId);
            if (poll != null) rebuildPollDisplay(poll);
        }
    }

    // ── Startup ──────────────────────────────────────────────────────────────

    /**
     * Scans all loaded worlds for managed entities and removes them.
     */
    public void cleanupOrphanedStands() {
        int removed = 0;
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity.getScoreboardTags().contains(TAG_MANAGED)) {
                    entity.remove();
                    removed++;
                }
            }
        }
        // The tracked lists now refer to removed entities, so they are dropped too.
        activeStands.clear();
        if (removed > 0) logger.info("Removed " + removed + " orphaned armor stand(s).");
    }

    // ── Display lifecycle ────────────────────────────────────────────────────

    /** Spawns stands for all loaded polls. */
    public void rebuildAll() {
        for (Poll poll : pollService.getAllPolls()) {
            rebuildPollDisplay(poll);
        }
    }

    /** Removes and re-creates all stands for a poll. */
    public void rebuildPollDisplay(Poll poll) {
        removePollDisplay(poll.getId());

        Map<Integer, List<UUID>> votesByOption = poll.getVotesByOption();
        List<PollOption> options = poll.getOptions();
        List<ArmorStand> stands = new ArrayList<>();
        Map<Integer, Integer> pollTestCounts = testHeadCounts.get(poll.getId());

        // A per-poll override is clamped on every rebuild, so an invalid override logs a warning
        // each time; the global value was already clamped by setHeadScale.
        double effectiveScale = poll.getHeadScaleOverride() != null
            ? clampScale(poll.getHeadScaleOverride(), poll.getId())
            : headScale;

        for (int i = 0; i < options.size(); i++) {
            // A null head location means this option has no head column, so only its text may
            // appear.
            PollLocation pollLocation = poll.getHeadLocation(i);
            if (pollLocation == null) continue;

            Location baseLoc = pollLocation.toBukkitLocation();
            // A null location is treated as an unloaded or missing world and the option's heads
            // are skipped.
            if (baseLoc == null) {
                logger.warning("World \"" + pollLocation.worldName() + "\" not found for poll \"" + poll.getId() + "\" \u2014 skipping.");
                continue;
            }

            // Real voter heads
            List<UUID> voters = votesByOption.getOrDefault(i, List.of());
            // The stack index j is the voter's position in the list, so the first voter sits at
            // the bottom.
            for (int j = 0; j < voters.size(); j++) {
                Location headLoc = applyStackOffset(baseLoc, j, poll.getStackAlgorithm(), pollLocation.yaw(), effectiveScale);
                ArmorStand stand = spawnHeadStand(headLoc, poll.getId(), voters.get(j), effectiveScale);
                if (stand != null) stands.add(stand);
            }

            // Test heads — count continues after real heads without gap
            if (pollTestCounts != null) {
                Integer testCount = pollTestCounts.get(i);
                if (testCount != null && testCount > 0) {
                    // Test heads continue the indices; with 3 voters and 2 test heads they take
                    // stack indices 3 and 4 and use names 0 and 1.
                    int startJ = voters.size();
                    for (int j = startJ; j < startJ + testCount; j++) {
                        String name = TEST_HEAD_NAMES[(j - startJ) % TEST_HEAD_NAMES.length];
                        // Hashing "OfflinePlayer:" plus a name gives the UUID Bukkit derives for
                        // an offline-mode player of that name, so each test name always maps to
                        // the same skull owner.
                        UUID testUuid = UUID.nameUUIDFromBytes(
                            ("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
                        Location headLoc = applyStackOffset(baseLoc, j, poll.getStackAlgorithm(), pollLocation.yaw(), effectiveScale);
                        ArmorStand stand = spawnHeadStand(headLoc, poll.getId(), testUuid, effectiveScale);
                        if (stand != null) stands.add(stand);
                    }
                }
            }
        }

        // Answer text stands (vote percent appended)
        int totalVotes = poll.getTotalVotes();
        for (int i = 0; i < options.size(); i++) {
            PollLocation answerLoc = poll.getAnswerTextLocation(i);
            if (answerLoc == null) continue;
            Location loc = answerLoc.toBukkitLocation();
            if (loc == null) continue;
            int optionVotes = votesByOption.getOrDefault(i, List.of()).size();
            // Rounded per option, so the shares need not add up to 100 (1, 1 and 1 of 3 each show
            // 33%); no votes gives 0% and avoids dividing by zero. Test heads are not counted.
            int percent = totalVotes > 0 ? Math.round((float) optionVotes / totalVotes * 100) : 0;
            String text = options.get(i).text() + " (" + percent + "%)";
            ArmorStand stand = spawnTextStand(loc, poll.getId(), text, NamedTextColor.YELLOW);
            if (stand != null) stands.add(stand);
        }

        // Question text stand
        if (poll.getQuestionTextLocation() != null) {
            Location loc = poll.getQuestionTextLocation().toBukkitLocation();
            if (loc != null) {
                ArmorStand stand = spawnTextStand(loc, poll.getId(), poll.getQuestion(), NamedTextColor.GOLD);
                if (stand != null) stands.add(stand);
            }
        }

        // Status text stand (pending / active with end date / finished)
        if (poll.getStatusTextLocation() != null) {
            Location loc = poll.getStatusTextLocation().toBukkitLocation();
            if (loc != null) {
                String statusText;
                NamedTextColor color;
                // PENDING is checked first, then isActive; any other state shows the end date in
                // red.
                if (poll.getStatus() == PollStatus.PENDING) {
                    statusText = "Starts on " + DATE_FMT.format(poll.getStartDate());
                    color = NamedTextColor.YELLOW;
                } else if (poll.isActive()) {
                    statusText = "Ends on " + DATE_FMT.format(poll.getEndDate());
                    color = NamedTextColor.GREEN;
                } else {
                    statusText = "Voting ended on " + DATE_FMT.format(poll.getEndDate());
                    color = NamedTextColor.RED;
                }
                ArmorStand stand = spawnTextStand(loc, poll.getId(), statusText, color);
                if (stand != null) stands.add(stand);
            }
        }

        // An empty list is not stored; later removal still finds stray stands through the tag
        // scan.
        if (!stands.isEmpty()) activeStands.put(poll.getId(), stands);
    }

    /** Adds test heads to a specific answer option and rebuilds. */
    public void addTestHeads(Poll poll, int optionIndex, int count) {
        // Counts add up: adding 5 and then 3 to the same option stores 8.
        testHeadCounts
            .computeIfAbsent(poll.getId(), k -> new HashMap<>())
            .merge(optionIndex, count, Integer::sum);
        rebuildPollDisplay(poll);
    }

    /** Removes all test heads from a specific answer option and rebuilds. */
    public void removeTestHeads(String pollId, int optionIndex) {
        Map<Integer, Integer> pollCounts = testHeadCounts.get(pollId);
        if (pollCounts != null) {
            // Drops the whole count for that option, and the poll's map once it is empty, so the
            // rebuild sees null.
            pollCounts.remove(optionIndex);
            if (pollCounts.isEmpty()) testHeadCounts.remove(pollId);
        }
        // The rebuild only runs if the service still has the poll.
        Poll poll = pollService.getPoll(pollId);
        if (poll != null) rebuildPollDisplay(poll);
    }

    public void updateAfterVote(Poll poll) {
        rebuildPollDisplay(poll);
    }

    // ── Cleanup ──────────────────────────────────────────────────────────────

    public void removeAll() {
        for (List<ArmorStand> stands : activeStands.values()) {
            for (ArmorStand stand : stands) {
                // isValid skips stands that are already removed or unloaded.
                if (stand.isValid()) stand.remove();
            }
        }
        activeStands.clear();
        // The world-wide tag scan also removes managed stands that were never tracked.
        removeTaggedEntities(TAG_MANAGED);
    }

    public void removePollDisplay(String pollId) {
        List<ArmorStand> stands = activeStands.remove(pollId);
        if (stands != null) {
            for (ArmorStand stand : stands) {
                if (stand.isValid()) stand.remove();
            }
        }
        // Also remove tagged stands of this poll that are not tracked
        removeTaggedEntities(TAG_POLL_PREFIX + pollId);
    }

    private void removeTaggedEntities(String tag) {
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity.getScoreboardTags().contains(tag)) {
                    entity.remove();
                }
            }
        }
    }

    // ── Positioning ──────────────────────────────────────────────────────────

    private Location applyStackOffset(Location base, int index, StackAlgorithm algorithm, float baseYaw, double scale) {
        // Worked example at scale 1: index 0 gives 0.0625 - 1.4375 = -1.375, which puts the helmet
        // one pixel above the base, and index 1 gives -0.775. Multiplying by scale scales both the
        // pivot and the spacing, so at scale 2 index 0 gives -2.75.
        double y = HEAD_BASE_Y_OFFSET - HELMET_PIVOT_Y + index * HEAD_SPACING;
        y *= scale;
        double dx = 0, dz = 0;
        float yaw = baseYaw;

        // (cos, sin) of the yaw is perpendicular to the facing direction in Minecraft's yaw
        // convention; ZIGZAG and WAVE use it to shift heads sideways.
        double yawRad = Math.toRadians(baseYaw);
        double rx = Math.cos(yawRad);
        double rz = Math.sin(yawRad);

        switch (algorithm) {
            case WOBBLE -> {
                // Seeded by index, so a given stack position gets the same jitter on every
                // rebuild: up to ±0.12 blocks on each axis and ±12° of yaw.
                Random rng = new Random(index * 997L + 1013L);
                dx = (rng.nextDouble() - 0.5) * 0.24;
                dz = (rng.nextDouble() - 0.5) * 0.24;
                yaw += (float) ((rng.nextDouble() - 0.5) * 24.0);
            }
            case SPIRAL -> {
                // 45° per head at a fixed 0.15 radius, so the spiral completes a turn every 8
                // heads.
                double angle = Math.toRadians(index * 45.0);
                double radius = 0.15;
                dx = Math.cos(angle) * radius;
                dz = Math.sin(angle) * radius;
                yaw += index * 45f;
            }
            case ZIGZAG -> {
                // Even indices shift +0.20 and odd indices -0.20 sideways, with a ±10° yaw tilt.
                double side = (index % 2 == 0) ? 1.0 : -1.0;
                dx = rx * side * 0.20;
                dz = rz * side * 0.20;
                yaw += (float) (side * 10.0);
            }
            case WAVE -> {
                // Steps of 60°, so the wave repeats every 6 heads; index 1 gives sin 60° ≈ 0.866,
                // an offset of about 0.173 and about +13° of yaw.
                double waveAngle = index * (Math.PI / 3.0);
                double offset = Math.sin(waveAngle) * 0.20;
                dx = rx * offset;
                dz = rz * offset;
                yaw += (float) (Math.sin(waveAngle) * 15.0);
            }
            case CONE -> {
                // The radius grows by 0.04 per head, so index 5 sits 0.20 out at 300°; yaw is
                // unchanged.
                double radius = index * 0.04;
                double angle = Math.toRadians(index * 60.0);
                dx = Math.cos(angle) * radius;
                dz = Math.sin(angle) * radius;
            }
            // Any other algorithm value stacks heads straight up with the base yaw.
            default -> {}
        }

        // Horizontal offsets are scaled here; y was already scaled above.
        Location result = base.clone().add(dx * scale, y, dz * scale);
        // Java's % keeps the sign, so -370 becomes -10, and SPIRAL index 9 (yaw + 405) wraps back
        // into range.
        result.setYaw(yaw % 360f);
        return result;
    }

    // ── Entity spawning ──────────────────────────────────────────────────────

    private ArmorStand spawnHeadStand(Location location, String pollId, UUID voterUuid, double scale) {
        World world = location.getWorld();
        // Returns null without spawning; callers skip null results.
        if (world == null) return null;

        // With Bukkit's spawn consumer, these settings are applied before the entity joins the
        // world, so the stand never appears in its default state.
        return world.spawn(location, ArmorStand.class, as -> {
            as.setVisible(false);
            as.setGravity(false);
            as.setBasePlate(false);
            as.setMarker(true);
            as.setCanPickupItems(false);
            as.addScoreboardTag(TAG_MANAGED);
            as.addScoreboardTag(TAG_POLL_PREFIX + pollId);

            applyScale(as, scale);

            ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) skull.getItemMeta();
            // The skull shows the skin of the player with this UUID; test heads use the derived
            // offline UUIDs.
            meta.setOwningPlayer(Bukkit.getOfflinePlayer(voterUuid));
            skull.setItemMeta(meta);
            as.getEquipment().setHelmet(skull);
        });
    }

    /** Warned at most once if the attribute is unavailable on the running server. */
    private boolean scaleWarningLogged = false;

    /**
     * Sets the {@code GENERIC_SCALE} attribute on an {@link ArmorStand}.
     * No-op when {@code scale == 1.0}. Logs a warning (once) when the attribute is unavailable.
     */
    private void applyScale(ArmorStand as, double scale) {
        // Exact comparison: 1.0 leaves the attribute at its default, so no lookup is made.
        if (scale == 1.0) return;
        try {
            AttributeInstance attr = as.getAttribute(Attribute.GENERIC_SCALE);
            if (attr != null) {
                attr.setBaseValue(scale);
            } else if (!scaleWarningLogged) {
                logger.warning("ArmorStand has no GENERIC_SCALE attribute on this server \u2014 "
                    + "head-scale will have no effect.");
                scaleWarningLogged = true;
            }
        } catch (NoSuchFieldError | NoClassDefFoundError e) {
            // Attribute constant not present on this server version
            if (!scaleWarningLogged) {
                logger.warning("GENERIC_SCALE attribute not available on this server (" + e.getMessage()
                    + ") \u2014 head-scale will have no effect.");
                scaleWarningLogged = true;
            }
        }
    }

    /**
     * Clamps {@code scale} to [0.0625, 16.0]; NaN becomes 1.0. Logs a warning when clamping occurs.
     */
    private double clampScale(double scale, String pollId) {
        // Same range and NaN rule as setHeadScale, but the clamped value is returned and the
        // warning names the poll.
        if (Double.isNaN(scale) || scale < 0.0625 || scale > 16.0) {
            double clamped = Math.max(0.0625, Math.min(16.0, Double.isNaN(scale) ? 1.0 : scale));
            logger.warning("head-scale " + scale + " on poll \"" + pollId + "\" is out of range, clamped to " + clamped + ".");
            return clamped;
        }
        return scale;
    }

    private ArmorStand spawnTextStand(Location location, String pollId, String text, NamedTextColor color) {
        World world = location.getWorld();
        if (world == null) return null;

        return world.spawn(location, ArmorStand.class, as -> {
            as.setVisible(false);
            as.setGravity(false);
            as.setBasePlate(false);
            as.setMarker(true);
            as.setCanPickupItems(false);
            as.customName(TextUtil.parseWithDefault(text, color));
            // The stand itself is invisible, so this visible name is the only thing players see.
            as.setCustomNameVisible(true);
            as.addScoreboardTag(TAG_MANAGED);
            as.addScoreboardTag(TAG_POLL_PREFIX + pollId);
        });
    }
}
