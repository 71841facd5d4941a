/*
 * Holds the download and upload rates measured at one time. The date is fixed at construction, and
 * both rates read 0.0 until they are set.
 */
package com.obroro.apphostredirect.entity;

import java.util.Date;

/**
 * Download and upload rates measured at a moment.
 */
public class JNetworkStatus {

    private final Date date;

    private double download;

    private double upload;

    public JNetworkStatus(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public double getDownload() {
        return download;
    }

    public void setDownload(double download) {
        this.download = download;
    }

    public double getUpload() {
        return upload;
    }

    public void setUpload(double upload) {
        this.upload = upload;
    }
}
