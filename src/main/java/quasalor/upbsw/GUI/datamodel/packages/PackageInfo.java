/*
 * Holds one installation package's name, version, description and local flag, all set only in the
 * constructor and read through getters.
 */
package quasalor.upbsw.GUI.datamodel.packages;

/**
 * Contains information about a single installation package.
 *
 */
public class PackageInfo {

    private String name;
    private String version;
    private String description;
    private boolean isLocal;

    public PackageInfo(String name, String version, String description, boolean isLocal) {
        this.name = name;
        // A null version or description becomes an empty string, so those getters never return
        // null; name is stored as given.
        this.version = version == null ? "" : version;
        this.description = description == null ? "" : description;
        this.isLocal = isLocal;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public boolean isLocal() {
        return isLocal;
    }

}
