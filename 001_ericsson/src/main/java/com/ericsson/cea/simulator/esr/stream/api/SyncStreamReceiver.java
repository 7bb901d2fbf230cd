/*
 * Pull-style receiver offering polling receive and waiting blockingReceive between init and close.
 */
package com.ericsson.cea.simulator.esr.stream.api;

public interface SyncStreamReceiver<T>
{
    void init();

    T receive();

    T blockingReceive();

    void close();
}
