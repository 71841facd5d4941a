/*
 * Carries the sixteen backup settings between the JSON API and the backup service. They cover the
 * local folder or remote server to write to, the automatic schedule, and which data sets go into
 * an archive. Jackson reads and writes each field through its getter and setter. The two Boolean
 * flags exposed through is-prefixed getters carry @JsonProperty so they keep their JSON keys.
 */
package com.obroro.apphostredirect.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Backup settings. Every field is an object, so a null means "not sent" and JBackupService.save
 * fills it from the stored value.
 */
public class JBackupDTO {

    private Boolean remoteBackup;

    private String backupPath;

    /**
     * In the tests SHARE and FTP are accepted for a remote backup and SCP is rejected as invalid.
     */
    private String serverConnectionType;

    private String serverHost;

    /**
     * Kept as text, so the port arrives as a string such as 22.
     */
    private String serverPort;

    private String serverUser;

    private String serverPassword;

    private String serverPath;

    private Boolean automaticBackup;

    /**
     * The tests accept daily, weekly and monthly and reject hourly. Daily needs minute and hour,
     * weekly also needs dayOfWeek, and monthly also needs day.
     */
    private String automaticBackupType;

    /**
     * With hour, this forms the cron time. Daily at minute 30 and hour 2 becomes the Quartz
     * expression 0 30 2 * * ?.
     */
    private String minute;

    private String hour;

    private String day;

    private String dayOfWeek;

    /**
     * In the tests the general set puts a MySQL dump in the archive and the report set a
     * PostgreSQL dump. Backing up with neither selected is refused.
     */
    private Boolean generalBackup;

    private Boolean reportBackup;

    /**
     * Jackson treats an is-prefixed getter as a property only for primitive boolean, so this
     * annotation makes the Boolean readable under remoteBackup.
     */
    @JsonProperty("remoteBackup")
    public Boolean isRemoteBackup() {
        return remoteBackup;
    }

    public void setRemoteBackup(Boolean remoteBackup) {
        this.remoteBackup = remoteBackup;
    }

    public String getBackupPath() {
        return backupPath;
    }

    public void setBackupPath(String backupPath) {
        this.backupPath = backupPath;
    }

    public String getServerConnectionType() {
        return serverConnectionType;
    }

    public void setServerConnectionType(String serverConnectionType) {
        this.serverConnectionType = serverConnectionType;
    }

    public String getServerHost() {
        return serverHost;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public String getServerPort() {
        return serverPort;
    }

    public void setServerPort(String serverPort) {
        this.serverPort = serverPort;
    }

    public String getServerUser() {
        return serverUser;
    }

    public void setServerUser(String serverUser) {
        this.serverUser = serverUser;
    }

    public String getServerPassword() {
        return serverPassword;
    }

    public void setServerPassword(String serverPassword) {
        this.serverPassword = serverPassword;
    }

    public String getServerPath() {
        return serverPath;
    }

    public void setServerPath(String serverPath) {
        this.serverPath = serverPath;
    }

    /**
     * Needed for the same reason as on isRemoteBackup: without it, this Boolean is-getter would
     * not appear as automaticBackup.
     */
    @JsonProperty("automaticBackup")
    public Boolean isAutomaticBackup() {
        return automaticBackup;
    }

    public void setAutomaticBackup(Boolean automaticBackup) {
        this.automaticBackup = automaticBackup;
    }

    public String getAutomaticBackupType() {
        return automaticBackupType;
    }

    public void setAutomaticBackupType(String automaticBackupType) {
        this.automaticBackupType = automaticBackupType;
    }

    public String getMinute() {
        return minute;
    }

    public void setMinute(String minute) {
        this.minute = minute;
    }

    public String getHour() {
        return hour;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public Boolean getGeneralBackup() {
        return generalBackup;
    }

    public void setGeneralBackup(Boolean generalBackup) {
        this.generalBackup = generalBackup;
    }

    public Boolean getReportBackup() {
        return reportBackup;
    }

    public void setReportBackup(Boolean reportBackup) {
        this.reportBackup = reportBackup;
    }
}
