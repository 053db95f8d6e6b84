/*
 * Plain holder for the license server's JSON reply, filled in by Gson in LicenseVerifier and
 * carried inside a VerificationResult to the callback. Gson matches JSON keys to these field names
 * by default, so renaming a field changes which key it reads.
 */
package elnotix.virtualapp.verification;

import java.util.ArrayList;

public class VerificationMetadata {
    /**
     * 10 means eligible and 20 not eligible; 0 means the reply had no such field.
     */
    private int isEligible;
    private String projectName;
    private String engineVersion;
    private String pluginVersion;
    private ArrayList<String> enabledPlugins;

    /**
     * Gson builds instances through this no-arg constructor and then sets the fields directly.
     */
    public VerificationMetadata(){

    }

    public VerificationMetadata(int isEligible, String projectName, String engineVersion, String pluginVersion, ArrayList<String> enabledPlugins) {
        this.isEligible = isEligible;
        this.projectName = projectName;
        this.engineVersion = engineVersion;
        this.pluginVersion = pluginVersion;
        this.enabledPlugins = enabledPlugins;
    }

    public int getIsEligible() {
        return isEligible;
    }

    public void setIsEligible(int isEligible) {
        this.isEligible = isEligible;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getEngineVersion() {
        return engineVersion;
    }

    public void setEngineVersion(String engineVersion) {
        this.engineVersion = engineVersion;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public void setPluginVersion(String pluginVersion) {
        this.pluginVersion = pluginVersion;
    }

    public ArrayList<String> getEnabledPlugins() {
        return enabledPlugins;
    }

    public void setEnabledPlugins(ArrayList<String> enabledPlugins) {
        this.enabledPlugins = enabledPlugins;
    }

    /**
     * Shows only the size of enabledPlugins, not the plugin names.
     */
    @Override
    public String toString() {
        return "VerificationMetadata{" +
                "isEligible=" + isEligible +
                ", projectName='" + projectName + '\'' +
                ", engineVersion='" + engineVersion + '\'' +
                ", pluginVersion='" + pluginVersion + '\'' +
                ", enabledPlugins=" + enabledPlugins.size() +
                '}';
    }
}
