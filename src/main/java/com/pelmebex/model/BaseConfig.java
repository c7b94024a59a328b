/*
 * Holds one t_base_config row as plain fields: configId names the setting and configValue keeps
 * its value as text, so numbers such as a counter must be parsed by the reader. The setters do no
 * checks, so null passes through unchanged.
 */
package com.pelmebex.model;

/**
 * One key/value row of t_base_config, e.g. the rating prompt counter.
 */
public class BaseConfig {

    private String configId;
    private String configValue;
    private long lastModified;

    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public String getConfigValue() {
        return configValue;
    }

    public void setConfigValue(String configValue) {
        this.configValue = configValue;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
