/*
 * Read-only view of one network throughput reading, holding its time and the download and upload
 * figures copied from the entity when the DTO is built.
 */
package com.obroro.apphostredirect.dto;

import com.obroro.apphostredirect.entity.JNetworkStatus;

import java.util.Date;

public class JNetworkStatusDTO {

    private final Date date;

    private final double download;

    private final double upload;

    /**
     * Both figures are stored as doubles, so fractional values pass through unchanged.
     */
    public JNetworkStatusDTO(JNetworkStatus networkStatus) {
        this.date = networkStatus.getDate();
        this.download = networkStatus.getDownload();
        this.upload = networkStatus.getUpload();
    }

    public Date getDate() {
        return this.date;
    }

    public double getDownload() {
        return this.download;
    }

    public double getUpload() {
        return this.upload;
    }

}
