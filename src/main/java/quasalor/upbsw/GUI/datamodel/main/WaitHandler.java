/*
 * Wait callbacks plus an abort flag, which RemoteManager.updateSoftware polls once per second.
 */
package quasalor.upbsw.GUI.datamodel.main;

public interface WaitHandler {
    void stopWait();
    void startWait();
    boolean isAborted();
}
