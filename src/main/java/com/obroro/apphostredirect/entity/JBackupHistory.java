/*
 * Persists one backup run as a row of backup_history. The history endpoint lists these rows, and
 * the tests read the entry at index 0 as the latest run, expecting success or error.
 */
package com.obroro.apphostredirect.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One backup run: its status (progress, success or error) and its begin and end in milliseconds.
 */
@Entity
@Table(name = "backup_history")
public class JBackupHistory {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String status;

    /**
     * Epoch milliseconds held in a primitive long, so a run whose end was never set reads 0 rather
     * than null.
     */
    private long dateBegin;

    private long dateEnd;

    public Long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getDateBegin() {
        return dateBegin;
    }

    public void setDateBegin(long dateBegin) {
        this.dateBegin = dateBegin;
    }

    public long getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(long dateEnd) {
        this.dateEnd = dateEnd;
    }
}
