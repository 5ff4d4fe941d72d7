/*
 * Declares a single hook for pushing a raw byte array outward.
 */
package com.synono.bts;

public interface CommunicationInterface {
    void send(byte[] data);
}
