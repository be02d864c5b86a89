/*
 * Runs the library against a real broker from the command line. It connects one Paho client,
 * subscribes it to a topic filter through SubscribeTopic, and prints the granted QoS. It then
 * publishes each remaining argument through PublishTopic and prints each message as it arrives.
 * Finally it unsubscribes and disconnects, and it exits with status 1 if the library throws
 * MLException.
 */
package com.mathworks.mqttclient;

import com.mathworks.mqttclient.client.Client;
import com.mathworks.mqttclient.utils.MLException;
import com.mathworks.mqttclient.utils.publish.PublishTopic;
import com.mathworks.mqttclient.utils.subscribe.SubscribeTopic;

import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Plays the host program's part: subscribes, publishes and unsubscribes through this library.
 * Arguments: broker URI, topic filter to subscribe to, topic to publish to, one or more messages.
 */
public class Example {

    public static void main(String[] args) throws Exception
    {
        MqttAsyncClient brokerClient = new MqttAsyncClient(args[0], MqttAsyncClient.generateClientId(), new MemoryPersistence());
        brokerClient.setCallback(new MqttCallback() {
            public void connectionLost(Throwable cause) {}
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                System.out.println("arrived on " + topic + ": " + new String(message.getPayload(), "UTF-8"));
            }
            public void deliveryComplete(IMqttDeliveryToken token) {}
        });
        brokerClient.connect().waitForCompletion(5000);
        SubscribeTopic subscription = new SubscribeTopic();
        try {
            // A fresh Client is passed in and not kept, so the subscription record is used only
            // inside the library.
            subscription.subscribeToTopic(new Client(), brokerClient, args[1], 1, 5000);
            System.out.println("granted QoS: " + Arrays.toString(subscription.getQos()));
            // Messages start at index 3 because indexes 0 to 2 hold the URI, filter and topic:
            // with arguments "uri robots/# robots/arm a b", both "a" and "b" are published.
            for (int i = 3; i < args.length; i++) {
                boolean published = new PublishTopic().publishMessage(brokerClient, null, args[2], args[i], false, 1, 5000);
                System.out.println("published " + args[i] + ": " + published);
            }
            // The pause gives arriving messages time to be printed before the subscription is
            // removed.
            Thread.sleep(1000);
            subscription.unsubscribe(args[1]);
        } catch (MLException e) {
            System.out.println("error: " + e.getMessage());
            // Exiting here skips the disconnect and close below.
            System.exit(1);
        }
        brokerClient.disconnect().waitForCompletion(5000);
        brokerClient.close();
    }
}
