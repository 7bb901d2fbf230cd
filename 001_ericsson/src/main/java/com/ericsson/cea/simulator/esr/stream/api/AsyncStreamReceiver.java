/*
 * Push-style receiver: items arrive through the callback passed to init, until close.
 */
package com.ericsson.cea.simulator.esr.stream.api;

public interface AsyncStreamReceiver<T>
{
    void init(ReceiveCallback<T> receiverCallback);

    void close();
}
