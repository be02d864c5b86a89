/*
 * Records each subscription ID with its topic, so callers can check whether an ID is still
 * subscribed and drop it once it is no longer active.
 */
package com.mathworks.mqttclient.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the subscriptions of this client, each subscription ID with its topic.
 */
public class Client {

    private final Map<String, String> subscribedList = new HashMap<>();

    public void addToSubscribedList(String subscriptionID, String topicString)
    {
        // Putting an ID that is already present replaces its topic, so each ID keeps only its
        // latest topic.
        subscribedList.put(subscriptionID, topicString);
    }

    public boolean isSubscribedID(String subscriptionID)
    {
        return subscribedList.containsKey(subscriptionID);
    }

    public void removeFromSubscribedList(String subscriptionID)
    {
        // Removing an ID that is not present leaves the map unchanged.
        subscribedList.remove(subscriptionID);
    }
}
