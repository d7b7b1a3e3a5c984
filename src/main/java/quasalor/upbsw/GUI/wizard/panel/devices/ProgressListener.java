/*
 * Callbacks for a counted job: start, per-step updates, end, and a cancellation poll.
 */
package quasalor.upbsw.GUI.wizard.panel.devices;

public interface ProgressListener
{
	void progressStarted(int totalSteps);
	void progressUpdate(int currentStep);
	void progressEnded();
	
	boolean progressInterrupted();
}
