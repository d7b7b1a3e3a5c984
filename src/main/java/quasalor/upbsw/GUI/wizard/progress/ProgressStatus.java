package quasalor.upbsw.GUI.wizard.progress;

/**
 * A status of one of our steps.
 *
 */
enum ProgressStatus {
    /**
     * COMPLETED paints green; every other status paints grey.
     */
    DEFAULT, COMPLETED,
}
