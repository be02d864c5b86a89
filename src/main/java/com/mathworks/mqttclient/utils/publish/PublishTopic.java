package com.mathworks.mqttclient.utils.publish;

import com.mathworks.mqttclient.utils.MLException;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;

/** Class to publish the message to the particular topic
 * 
 */
public class PublishTopic {
    // method to actually publish a message
    // Returns success boolean
    public boolean publishMessage(MqttAsyncClient publishBrokerClient,MqttConnectOptions connectOptions ,String topic, String message, boolean retained, Integer qos, Integer timeout) throws MLException {
        // Delivery is attempted at most 3 times for QoS 1 and 2; QoS 0 gets exactly one attempt.
        final int totalRetries = 3;
        boolean failed = true;

        try{

            // Validate mqtt topic by the inbuilt function of paho-java library
            MqttTopic.validate(topic, false);

            MqttMessage messageToPublish;

            // An empty payload is published by leaving the payload unset.
            if (!message.isEmpty()) 
            {
                messageToPublish = new MqttMessage (message.getBytes("UTF-8"));
             }
            else{
                messageToPublish = new MqttMessage ();
                // The no-argument MqttMessage is cleared explicitly, so the broker receives a
                // zero-length payload.
                messageToPublish.clearPayload (); 
            }            
            messageToPublish.setQos (qos);
            messageToPublish.setRetained (retained);

            // connect first if the client is not connected
            if(!publishBrokerClient.isConnected())
            {
                if (connectOptions == null) 
                {
                    // Without options the client connects with Paho defaults; the call blocks
                    // until the connection completes or fails.
                    publishBrokerClient.connect (). waitForCompletion ();
                } else {
                    publishBrokerClient. connect (connectOptions). waitForCompletion ();
                }
            }

            int retries = 0;
            IMqttDeliveryToken token = null;
            // The loop exits on the first successful completion or after the third failed wait for
            // QoS 1 and 2.
            while (failed && retries < totalRetries) {
                // Each retry publishes the same MqttMessage object again, so QoS and retained
                // flags stay the same on every attempt.
                token = publishBrokerClient.publish (topic, messageToPublish);

                // Check if message has been sent and not timedout.
                if (qos == 0) { // QoS 0 is not retried; any error propagates
                    token.waitForCompletion(timeout);
                    failed = false;
                }
                else {
                    try {
                        token.waitForCompletion (timeout); // Throws exception on timeout or error
                        failed = false;
                    } catch (Exception e) {
                        failed = true;
                        retries++;
                    }
                }
            }

            // Plain Exception has a null message, so exhausted retries surface as an MLException
            // with a null message.
            if (failed)
               throw new Exception();
               
            return true;

        } catch (Exception e){
            // Every failure, including a topic rejected by validation, is rethrown with only its
            // message text.
            throw new MLException(e.getMessage());
        }
    }
}
