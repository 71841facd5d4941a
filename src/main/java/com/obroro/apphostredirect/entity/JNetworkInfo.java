/*
 * Holds one dated snapshot of an interface's received and sent bytes and packets. Only the date is
 * fixed at construction, and the four counters are filled by setters.
 */
package com.obroro.apphostredirect.entity;

import java.util.Date;

/**
 * Traffic counters of one interface at a moment: received and sent bytes and packets.
 */
public class JNetworkInfo {

    private final Date date;

    /**
     * Each counter is a primitive long starting at 0, so a counter that was never set cannot be
     * told apart from a zero reading.
     */
    private long receivedBytes;

    private long receivedPackets;

    private long sentBytes;

    private long sentPackets;

    public JNetworkInfo(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public long getReceivedBytes() {
        return receivedBytes;
    }

    public void setReceivedBytes(long receivedBytes) {
        this.receivedBytes = receivedBytes;
    }

    public long getReceivedPackets() {
        return receivedPackets;
    }

    public void setReceivedPackets(long receivedPackets) {
        this.receivedPackets = receivedPackets;
    }

    public long getSentBytes() {
        return sentBytes;
    }

    public void setSentBytes(long sentBytes) {
        this.sentBytes = sentBytes;
    }

    public long getSentPackets() {
        return sentPackets;
    }

    public void setSentPackets(long sentPackets) {
        this.sentPackets = sentPackets;
    }
}
