/*
 * Callbacks through which a QuestionnairePanel reports acceptance changes and asks for focus
 * moves.
 */
package quasalor.gui.components.questionnaire;

import javax.swing.JTextField;

public interface QuestionnaireInterface {
   public void updateAccepted(boolean isAccepted);

   public void focusChanged(JTextField source);

   public void focusNext();

   public void focusPrevious();
}
