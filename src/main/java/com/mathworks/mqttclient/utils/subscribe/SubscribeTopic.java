package com.mathworks.mqttclient.utils.subscribe;

import com.mathworks.mqttclient.client.Client;
import com.mathworks.mqttclient.utils.MLException;

import java.util.UUID;

import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttTopic;

/**
 * Each instance holds one subscription, keyed in the Client by its own random UUID.
 */
public class SubscribeTopic {

    private int []AcceptedQOS;

    MqttAsyncClient mqttClient = null;
    IMqttToken subscriptionToken = null;
    Client  javaClient = null;
    String subscriptionUUID = UUID.randomUUID().toString();


    public IMqttToken subscribeToTopic(Client javaClient,MqttAsyncClient subscribeBrokerClient, String topicString, Integer qos, Integer timeout) throws MLException {
        try {
            this.javaClient = javaClient;
            // Wildcards are allowed here, unlike in publishing.
            MqttTopic.validate(topicString,true);
            subscriptionToken =  subscribeBrokerClient.subscribe(topicString, qos);
            subscriptionToken.waitForCompletion(timeout);
             // The granted QoS values can be lower than the requested value; the failure code
             // 0x80 means that the broker refused the subscription.
             AcceptedQOS  = subscriptionToken.getGrantedQos();
             if (AcceptedQOS[0] == 0x80)
                 throw new Exception("The broker refused the subscription");
            this.mqttClient = subscribeBrokerClient;

            // The subscription is registered only after the broker acknowledges it within the
            // timeout.
            javaClient.addToSubscribedList(subscriptionUUID,topicString);
        }
        catch (Exception e)
        {
            throw new MLException(e.getMessage());
        }
        return subscriptionToken;
    }

    /**
     * Only valid after subscribeToTopic has succeeded; before that mqttClient and javaClient are
     * null.
     */
    public void unsubscribe(String topicString) throws MLException
    {
        try
        {
            // reconnect if the client is not connected
            if(!mqttClient.isConnected())
            {
                mqttClient.reconnect();
                // Reconnect returns at once: wait up to 5 seconds for the connection to be restored.
                for (int waited = 0; waited < 50 && !mqttClient.isConnected(); waited++)
                    Thread.sleep(100);
            }
            //  Unsubscribe from the topic only if this subscription is still registered
            if(javaClient.isSubscribedID(subscriptionUUID)) {
                mqttClient.unsubscribe(topicString).waitForCompletion();
            }
            // The UUID is removed even when it was not registered, so calling this twice is
            // harmless.
            javaClient.removeFromSubscribedList(subscriptionUUID);
        }
        catch (Exception e)
        {
            throw new MLException(e.getMessage());
        }
    }

    public  int[] getQos()
    {
        return AcceptedQOS;
    }

    public MqttAsyncClient getBrokerObj()
    {
        return this.mqttClient;
    }

}
