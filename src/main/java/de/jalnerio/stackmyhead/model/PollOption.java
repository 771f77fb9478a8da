package de.jalnerio.stackmyhead.model;

/** A single poll answer option along with the location where its head is displayed. */
public record PollOption(String text, PollLocation location) {}
