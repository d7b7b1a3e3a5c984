package quasalor.upbsw.GUI.wizard.progress;

/**
 * Where a step is positioned among other ones.
 *
 */
enum ProgressPosition {
    /**
     * Chooses the arrow shape; START and END round one end.
     */
    START, MIDDLE, END,
}
