/*
 * Checks SubscribeTopic against the shared broker. A test client both publishes and receives
 * through the shared received queue. The checks cover recording the subscription ID in Client, the
 * granted QoS, and refusal of both a malformed filter and a filter the broker's access list
 * denies. They also confirm that unsubscribing stops delivery, can be repeated, and works on a
 * client that has been disconnected.
 */
package com.mathworks.mqttclient.utils.subscribe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mathworks.mqttclient.BrokerTestBase;
import com.mathworks.mqttclient.client.Client;
import com.mathworks.mqttclient.utils.MLException;
import com.mathworks.mqttclient.utils.publish.PublishTopic;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.junit.Test;

public class SubscribeTopicTest extends BrokerTestBase {

    /**
     * JUnit 4 builds a new instance for each test method, so each test starts with an empty Client
     * and an empty queue.
     */
    private final Client javaClient = new Client();
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    private void publish(MqttAsyncClient client, String topic) throws Exception
    {
        // The publish result is ignored, and each test then checks delivery through the queue
        // instead.
        new PublishTopic().publishMessage(client, null, topic, "stop", false, 1, 5000);
    }

    @Test
    public void subscribeRegistersAndReceivesOrRejectsAnInvalidFilter() throws Exception
    {
        MqttAsyncClient client = connect("subscriber", true, received);
        SubscribeTopic subscription = new SubscribeTopic();
        subscription.subscribeToTopic(javaClient, client, "robots/+/state", 1, 5000);

        // The broker grants the QoS 1 that was asked for, one entry for the single filter.
        assertArrayEquals(new int[] {1}, subscription.getQos());
        assertTrue(javaClient.isSubscribedID(subscription.subscriptionUUID));
        // The subscriber publishes on its own filter, so the message comes back to its own queue.
        publish(client, "robots/arm/state");
        assertEquals("robots/arm/state:stop", received.poll(5, TimeUnit.SECONDS));

        SubscribeTopic invalid = new SubscribeTopic();
        try {
            // "#" is allowed only as the last level of a filter, so "a/#/b" must be refused.
            invalid.subscribeToTopic(javaClient, client, "a/#/b", 1, 5000);
            throw new AssertionError("an invalid filter was subscribed");
        } catch (MLException expected) {
        }
        try {
            // The broker refuses topics outside robots/ (acl.conf).
            invalid.subscribeToTopic(javaClient, client, "denied", 1, 5000);
            throw new AssertionError("a refused subscription was subscribed");
        } catch (MLException expected) {
        }
        // Neither failed attempt may leave the ID of invalid recorded in Client.
        assertFalse(javaClient.isSubscribedID(invalid.subscriptionUUID));
    }

    @Test
    public void unsubscribeStopsMessagesAndCanBeRepeated() throws Exception
    {
        MqttAsyncClient client = connect("unsubscriber", true, received);
        SubscribeTopic subscription = new SubscribeTopic();
        subscription.subscribeToTopic(javaClient, client, "robots/leg", 1, 5000);

        // unsubscribe is given only the topic, so it acts on the client passed to
        // subscribeToTopic.
        subscription.unsubscribe("robots/leg");
        assertFalse(javaClient.isSubscribedID(subscription.subscriptionUUID));
        publish(client, "robots/leg");
        // A one-second poll that returns null shows no message was delivered after unsubscribing.
        assertNull(received.poll(1, TimeUnit.SECONDS));

        // A second unsubscribe of the same topic must not throw.
        subscription.unsubscribe("robots/leg");

        // A client that was disconnected is reconnected before it unsubscribes.
        MqttAsyncClient persistent = connect("persistent", false, received);
        SubscribeTopic kept = new SubscribeTopic();
        kept.subscribeToTopic(javaClient, persistent, "robots/head", 1, 5000);
        // The broker keeps this subscription across the disconnect because cleanSession was false,
        // so removing it takes a working unsubscribe.
        persistent.disconnect().waitForCompletion(5000);
        kept.unsubscribe("robots/head");
        assertFalse(javaClient.isSubscribedID(kept.subscriptionUUID));
        // The publish goes through persistent again, and the poll below expects the kept
        // subscription to be gone.
        publish(persistent, "robots/head");
        assertNull(received.poll(1, TimeUnit.SECONDS));
    }
}
