/*
 * Sender contract: call init before produce, and call close when done.
 */
package com.ericsson.cea.simulator.esr.stream.api;

public interface StreamProducer<T>
{
    void init();

    void produce(T stringToProduce);

    void close();
}
