package com.mathworks.jmi.bean;

/**
 * Event data that can merge a newer event into itself while both wait in the EventQueue.
 */
public interface Coalesceable {
    /** Returns the merged event, or null when the two cannot be merged. */
    Object coalesce(Object newer);
}
