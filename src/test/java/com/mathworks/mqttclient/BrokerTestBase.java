/*
 * Starts one Moquette broker on a loopback port before each test class runs and stops it after the
 * last test. Subclasses use newClient for a client that is not yet connected, or connect for one
 * whose arriving messages land in a queue as "topic:payload" strings. Tests read that queue with a
 * timed poll to check what was, or was not, delivered.
 */
package com.mathworks.mqttclient;

import io.moquette.broker.Server;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts a real Moquette broker on a loopback port of the tests' own for the tests of each class.
 */
public abstract class BrokerTestBase {

    /**
     * One broker is shared by every test in a class, because it is started and stopped only in the
     * class-level hooks.
     */
    private static Server broker;
    /**
     * Host and port must match the "host" and "port" properties set in startBroker, or no client
     * can reach the broker.
     */
    protected static final String brokerURI = "tcp://127.0.0.1:18830";

    @BeforeClass
    public static void startBroker() throws Exception
    {
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", "18830");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        // The path is relative to the working directory, so tests must run from the project root
        // to load the access rules.
        config.setProperty("acl_file", "src/test/resources/acl.conf");
        broker = new Server();
        broker.startServer(config);
    }

    @AfterClass
    public static void stopBroker()
    {
        broker.stopServer();
    }

    protected static MqttAsyncClient newClient(String clientID) throws Exception
    {
        // The client is not connected yet, and MemoryPersistence keeps its in-flight state only in
        // memory.
        return new MqttAsyncClient(brokerURI, clientID, new MemoryPersistence());
    }

    // Connects a client that puts each message that arrives as "topic:payload" in received.
    protected static MqttAsyncClient connect(String clientID, boolean cleanSession, BlockingQueue<String> received) throws Exception
    {
        MqttAsyncClient client = newClient(clientID);
        client.setCallback(new MqttCallback() {
            public void connectionLost(Throwable cause) {}
            public void messageArrived(String topic, MqttMessage message) {
                // The payload bytes are decoded with the platform default charset, which suits the
                // ASCII payloads the tests send.
                received.add(topic + ":" + new String(message.getPayload()));
            }
            public void deliveryComplete(IMqttDeliveryToken token) {}
        });
        MqttConnectOptions options = new MqttConnectOptions();
        // With cleanSession false, the broker keeps this client's subscriptions after it
        // disconnects.
        options.setCleanSession(cleanSession);
        // The call blocks for up to 5000 ms, and Paho throws if the connection has not completed
        // by then.
        client.connect(options).waitForCompletion(5000);
        return client;
    }
}
