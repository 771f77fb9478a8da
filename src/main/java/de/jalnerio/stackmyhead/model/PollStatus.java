package de.jalnerio.stackmyhead.model;

/**
 * Stored status; Poll.checkStatus sets it from start date and duration.
 */
public enum PollStatus {
    PENDING,   // start date is in the future — not yet open for voting
    ACTIVE,    // within voting window
    CLOSED     // end date has passed
}
