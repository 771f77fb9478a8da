/*
 * Checks that PollLocation.parse reads four or five comma-separated parts, trimming spaces and
 * defaulting yaw to 0, and gives null for any other input.
 */
package de.jalnerio.stackmyhead.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class PollLocationTest {

    @Test
    void parsesWithAndWithoutYawAndRoundTrips() {
        assertEquals(new PollLocation("world", 1.5, 64, -3, 0f), PollLocation.parse("world,1.5,64,-3"));
        PollLocation withYaw = PollLocation.parse("world, 1.5, 64, -3, 90");
        assertEquals(new PollLocation("world", 1.5, 64, -3, 90f), withYaw);
        // serialize produces text that parse turns back into an equal location.
        assertEquals(withYaw, PollLocation.parse(withYaw.serialize()));
    }

    @Test
    void malformedIsNull() {
        assertNull(PollLocation.parse(null));
        assertNull(PollLocation.parse("world,1,2"));
        assertNull(PollLocation.parse("world,1,2,3,4,5"));
        // A coordinate that is not a number also gives null.
        assertNull(PollLocation.parse("world,1,up,3"));
    }
}
