/*
 * Pairs a configuration with a version number for Gson mapping; the one-argument constructor sets
 * only the config and leaves lastVersion null until it is set.
 */
package com.pelvivio.endurance.spectatorapp.model.pojo;

public class VersionConfigEntity {
    /**
     * Boxed, so null means no version was supplied rather than version 0.
     */
    private Long lastVersion;

    private ConfigEntity config;

    /**
     * No args constructor for use in serialization
     */
    public VersionConfigEntity() {
        // GSon
    }

    public VersionConfigEntity(ConfigEntity config) {
        this.config = config;
    }

    public Long getLastVersion() {
        return lastVersion;
    }

    public void setLastVersion(Long lastVersion) {
        this.lastVersion = lastVersion;
    }

    public ConfigEntity getConfig() {
        return config;
    }

    public void setConfig(ConfigEntity config) {
        this.config = config;
    }
}
