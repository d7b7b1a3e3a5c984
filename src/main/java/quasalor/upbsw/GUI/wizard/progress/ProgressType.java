package quasalor.upbsw.GUI.wizard.progress;

/**
 * Types of our displaying style.
 *
 */
enum ProgressType {
    /**
     * BOX ignores position; ARROW takes its shape from the position.
     */
    BOX, ARROW,
}
