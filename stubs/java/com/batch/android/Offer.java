/*
 * Stand-in for the Batch SDK's unlock offer (com.batch.android), written for this project from
 * its callers: the features it unlocks and its additional parameters.
 */
package com.batch.android;

import java.util.List;
import java.util.Map;

public class Offer {

    private final List<Feature> features;
    private final Map<String, String> additionalParameters;

    public Offer(List<Feature> features, Map<String, String> additionalParameters) {
        this.features = features;
        this.additionalParameters = additionalParameters;
    }

    public List<Feature> getFeatures() {
        return features;
    }

    public Map<String, String> getOfferAdditionalParameters() {
        return additionalParameters;
    }
}
