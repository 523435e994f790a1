/*
 * Holds the creation version, current version and creation date of a database, and compares the
 * current version with a target. The comparisons use a tolerance of 0.000001, so values within a
 * millionth of the target count as equal. For example, a current version of 1.3199999 is not
 * before 1.32, because 1.3199999 + 0.000001 exceeds 1.32.
 */
package io.database;

import java.util.Date;

import utilities.gui.GuiUtilityMethods;

public class DatabaseProperties {
    private double creationVersion;
    private double currentVersion;
    private Date createdDate;

    public DatabaseProperties(double creationVersion, double currentVersion, Date createdDate) {
        this.creationVersion = creationVersion;
        this.currentVersion = currentVersion;
        this.createdDate = createdDate;
    }

    public double getCurrentVersion() {
        return currentVersion;
    }
    public void setCurrentVersion(double currentVersion) {
        this.currentVersion = currentVersion;
    }

    public double getCreationVersion() {
        return creationVersion;
    }

    public Date getCreatedDate() {
        return createdDate;
    }
    public String getCreatedDateString() {
        return GuiUtilityMethods.getDateAndTime(createdDate);
    }

    /**
     * After subtracting the tolerance, the version must still exceed the target, so equal versions
     * are neither after nor before.
     */
    public boolean currentVersionIsAfter(double version) {
        return this.getCurrentVersion()-0.000001 > version;
    }

    /**
     * Parses with Double.parseDouble, which throws NumberFormatException on a non-numeric string.
     */
    public boolean currentVersionIsAfter(String versionString) {
        return this.getCurrentVersion()-0.000001 > Double.parseDouble(versionString);
    }

    public boolean currentVersionIsBefore(double version) {
        return this.getCurrentVersion()+0.000001 < version;
    }

    public boolean currentVersionIsBefore(String versionString) {
        return this.getCurrentVersion()+0.000001 < Double.parseDouble(versionString);
    }

    @Override
    public String toString() {
        return creationVersion+", "+currentVersion+", "+getCreatedDateString();
    }
}
