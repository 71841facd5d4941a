/*
 * Read-only view of one network sample.
 */
package com.obroro.apphostredirect.dto;

import com.obroro.apphostredirect.entity.JNetworkInfo;

import java.util.Date;

public class JNetworkInfoDTO {

    private final Date date;

    private final long receivedBytes;

    private final long receivedPackets;

    private final long sentBytes;

    private final long sentPackets;

    /**
     * The constructor copies the time and the received and sent byte and packet counts from a
     * non-null entity, reading each getter once. The getters then hand these values back unchanged
     * as primitive longs.
     */
    public JNetworkInfoDTO(JNetworkInfo networkInfo) {
        this.date = networkInfo.getDate();
        this.receivedBytes = networkInfo.getReceivedBytes();
        this.receivedPackets = networkInfo.getReceivedPackets();
        this.sentBytes = networkInfo.getSentBytes();
        this.sentPackets = networkInfo.getSentPackets();
    }

    public Date getDate() {
        return this.date;
    }

    public long getReceivedBytes() {
        return this.receivedBytes;
    }

    public long getReceivedPackets() {
        return this.receivedPackets;
    }

    public long getSentBytes() {
        return this.sentBytes;
    }

    public long getSentPackets() {
        return this.sentPackets;
    }

}
