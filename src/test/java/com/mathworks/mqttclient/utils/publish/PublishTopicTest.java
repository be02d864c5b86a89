/*
 * Checks PublishTopic against the shared broker. A separate listener subscribes to the topic so
 * that each published payload can be read back from its queue. The test covers a normal payload,
 * an empty payload, and a topic containing a wildcard, which must be refused.
 */
package com.mathworks.mqttclient.utils.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mathworks.mqttclient.BrokerTestBase;
import com.mathworks.mqttclient.utils.MLException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.junit.Test;

public class PublishTopicTest extends BrokerTestBase {

    @Test
    public void publishConnectsAndDeliversPayloadsAndRejectsWildcards() throws Exception
    {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // The listener subscribes before anything is published, so both messages below reach its
        // queue.
        connect("listener", true, received).subscribe("robots/arm", 1).waitForCompletion(5000);
        // The publisher is never connected here, and the assertion below expects publishMessage to
        // succeed with it anyway.
        MqttAsyncClient publisher = newClient("publisher");
        PublishTopic publishTopic = new PublishTopic();

        assertTrue(publishTopic.publishMessage(publisher, null, "robots/arm", "move 10", false, 1, 5000));
        assertEquals("robots/arm:move 10", received.poll(5, TimeUnit.SECONDS));

        // An empty payload still arrives, and shows up as the topic followed by a bare colon.
        assertTrue(publishTopic.publishMessage(publisher, null, "robots/arm", "", false, 1, 5000));
        assertEquals("robots/arm:", received.poll(5, TimeUnit.SECONDS));

        try {
            // "+" is a wildcard, which is allowed in a filter but not in a publish topic, so
            // MLException is expected and the empty catch lets the test pass.
            publishTopic.publishMessage(publisher, null, "a/+/b", "stop", false, 1, 5000);
            throw new AssertionError("a topic with a wildcard was published");
        } catch (MLException expected) {
        }
    }
}
