/*
 * Stand-in for the IMA SDK, which no registry reachable here serves: no network, no ad server. An
 * app builds against the real SDK instead.
 */
package com.google.ads.interactivemedia.v3.api;

public class ImaSdkSettings {
    private String language;
    private String ppid;

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    public void setPpid(String ppid) {
        this.ppid = ppid;
    }

    public String getPpid() {
        return ppid;
    }
}
