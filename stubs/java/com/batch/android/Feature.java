/*
 * Stand-in for the Batch SDK's offer feature (com.batch.android), written for this project from
 * its callers: a reference naming what is unlocked and its value.
 */
package com.batch.android;

public class Feature {

    private final String reference;
    private final String value;

    public Feature(String reference, String value) {
        this.reference = reference;
        this.value = value;
    }

    public String getReference() {
        return reference;
    }

    public String getValue() {
        return value;
    }
}
