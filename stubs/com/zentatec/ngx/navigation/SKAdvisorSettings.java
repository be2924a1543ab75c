// Stand-in for the map SDK com.zentatec.ngx: where the spoken advice comes from.
package com.zentatec.ngx.navigation;

public class SKAdvisorSettings {

    public enum SKAdvisorLanguage {
        LANGUAGE_NL
    }

    private String advisorConfigPath;
    private String resourcePath;
    private SKAdvisorLanguage language;
    private String advisorVoice;

    public void setAdvisorConfigPath(String advisorConfigPath) {
        this.advisorConfigPath = advisorConfigPath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public void setLanguage(SKAdvisorLanguage language) {
        this.language = language;
    }

    public void setAdvisorVoice(String advisorVoice) {
        this.advisorVoice = advisorVoice;
    }
}
