package quasalor.upbsw.GUI.datamodel.main;

/**
 * Provides a user interface for the login procedure of {@link RemoteManager}.
 */
public interface LoginUserInterface {

    /**
     * User name choice dialog.
     * @param options User names
     * @return Chosen user name or {@code null} if dialog canceled
     */
    String getUser(String[] options);

    /**
     * Password input dialog.
     * @return Password or {@code null} if dialog canceled
     */
    String getPassword();

    /**
     * Call when user provided incorrect password.
     */
    void handleFailure();

    /**
     * Call when user provided correct password.
     */
    void handleSuccess();

}
