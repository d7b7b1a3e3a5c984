/*
 * Keeps two user-level directory settings, each read once from its own child node of the
 * java.util.prefs user node for this package when the constants are created, with a default when
 * nothing is stored. setValue updates both the cached field and the stored entry.
 */
package quasalor.upbsw.GUI.wizard.panel.utility;

import quasalor.upbsw.GUI.wizard.main.WizardGUIMainFrame;

/**
 * Preferences that should be saved permanently.
 *
 */
public enum Preferences {
    PACKAGE_DIR(Constants.NODE_PACKAGE, Constants.KEY_PATH, Constants.DEFAULT_PACKAGE_PATH),
    LOG_DIR(Constants.NODE_LOG, Constants.KEY_PATH, Constants.DEFAULT_LOG_PATH);

    /**
     * Constants to define a preferences-related values: node, key, value.
     */
    private static class Constants {
        private static final String NODE_PACKAGE = "package",
                                    NODE_LOG     = "log",
                                    KEY_PATH     = "path";
        private static final String DEFAULT_PACKAGE_PATH = System.getProperty("user.home");
        private static final String DEFAULT_LOG_PATH = WizardGUIMainFrame.WORK_DIR;
    }

    private String node;
    private String key;
    private String value;

    private Preferences(String node, String key, String defValue) {
        this.node = node;
        this.key = key;
        // The stored value is read only here, so getValue returns this cached copy, and a change
        // made to the store by other means is not seen until the next run.
        value = java.util.prefs.Preferences.userNodeForPackage(getClass()).node(node).get(key, defValue);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        java.util.prefs.Preferences.userNodeForPackage(getClass()).node(node).put(key, value);
    }
}
