/*
 * Callback that an AsyncStreamReceiver hands each received item to.
 */
package com.ericsson.cea.simulator.esr.stream.api;

public interface ReceiveCallback<T>
{
    void receive(T item);
}
