package com.mathworks.mqttclient.utils;

/** Checked exception that carries the message of the failure to the caller
 * 
 */
public class MLException extends Exception {

    /**
     * Only the message is kept, and no cause is attached.
     */
    public MLException(String message)
    {
        super(message);
    }
}
