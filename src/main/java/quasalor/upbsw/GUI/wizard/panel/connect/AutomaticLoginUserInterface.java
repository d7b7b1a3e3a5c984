/*
 * Supplies fixed credentials to a login without prompting. After handleFailure or interrupt, both
 * getters return null instead of resending the same credentials. reset clears only the interrupt
 * flag, so a failure stays final for the instance.
 */
package quasalor.upbsw.GUI.wizard.panel.connect;

class AutomaticLoginUserInterface implements WizardLoginUserInterface {
    /**
     * Volatile, so a flag set by another thread is seen by the thread that reads the credentials.
     */
    private volatile boolean interrupted;
    private String user;
    private String password;
    private boolean failure = false;

    public AutomaticLoginUserInterface(String user, String password) {
        this.user = user;
        this.password = password;
    }

    @Override
    public String getUser(String[] users) {
        return !failure && !interrupted ? user : null;
    }

    @Override
    public String getPassword() {
        return !failure && !interrupted ? password : null;
    }

    @Override
    public void handleFailure() {
        failure = true;
    }

    @Override
    public void handleSuccess() {
        // The automatic user interface does not display any information for the user.
    }

    @Override
    public void interrupt() {
        this.interrupted = true;
    }

    @Override
    public void reset() {
        this.interrupted = false;
    }
}
