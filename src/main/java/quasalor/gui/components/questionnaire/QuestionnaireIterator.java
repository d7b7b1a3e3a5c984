/*
 * Moves a cursor of panel index and field index over the children of a container, in reading order
 * and wrapping at both ends. Every child is cast to QuestionnairePanel. next and previous are the
 * single steps; setCurrent and the find-based searches repeat them until a match is found or the
 * cursor is back at its start.
 */
package quasalor.gui.components.questionnaire;

import javax.swing.JPanel;
import javax.swing.JTextField;

import quasalor.firmwarepackage.attribute.FirmwarePackageAttribute;

public class QuestionnaireIterator {

   private int currPanel;
   private int currField;
   private JPanel panels;

   public QuestionnaireIterator(JPanel panel) {
      this.panels = panel;
      this.currPanel = 0;
      this.currField = 0;
   }

   private QuestionnairePanel getPanel(int index) {
      return ((QuestionnairePanel)this.panels.getComponent(index));
   }

   private int getPanelCount() {
      return this.panels.getComponentCount();
   }

   /**
    * Advances within the panel, then to the next panel's first field; true means it wrapped to
    * (0,0). With panels of 3 and 2 fields, (0,2) goes to (1,0) and (1,1) wraps.
    */
   public boolean next() {
      if (getPanel(currPanel).getLength() > currField + 1) {
         currField++;
         return false;
      }
      if (getPanelCount() > currPanel + 1) {
         currPanel++;
         currField = 0;
         return false;
      }

      currPanel = 0;
      currField = 0;
      return true;
   }

   /**
    * On wrapping it lands on the last field of the last panel and returns true.
    */
   public boolean previous() {
      if (currField - 1 >= 0) {
         currField--;
         return false;
      }

      if (currPanel - 1 >= 0) {
         currPanel--;
         currField = getPanel(currPanel).getLength() - 1;
         return false;
      }

      currPanel = getPanelCount() - 1;
      currField = getPanel(currPanel).getLength() - 1;
      return true;
   }

   public JTextField getCurrentTextField() {
      return getPanel(currPanel).getTextField(currField);
   }

   public FirmwarePackageAttribute getCurrentAttribute() {
      return getPanel(currPanel).getAttribute(currField);
   }

   /**
    * Walks one full cycle forward; if the field is not found, the cursor ends where it began and
    * false is returned.
    */
   public boolean setCurrent(JTextField txtField) {
      int currPanel = this.currPanel;
      int currField = this.currField;
      boolean ret = false;

      do {
         if (getCurrentTextField().equals(txtField)) {
            ret = true;
            break;
         }

         next();
      }
      while (this.currField != currField || this.currPanel != currPanel);

      return ret;
   }

   public boolean setCurrent(FirmwarePackageAttribute attribute) {
      int currPanel = this.currPanel;
      int currField = this.currField;

      do {
         if (getCurrentAttribute().equals(attribute)) {
            break;
         }

         next();
      }
      while (this.currField != currField || this.currPanel != currPanel);

      return !(this.currField == currField && this.currPanel == currPanel);
   }

   public void first() {
      this.currPanel = 0;
      this.currField = 0;
   }

   public void last() {
      this.currPanel = getPanelCount() - 1;
      this.currField = getPanel(currPanel).getLength() - 1;
   }

   public boolean isAccepted() {
      FirmwarePackageAttribute attribute = getPanel(currPanel).getAttribute(currField);
      return attribute.hasAcceptedValue();
   }

   /**
    * Takes at least one step, then keeps stepping while the field is unsuitable or until it is
    * back at the start. A field is unsuitable when it is not asked and skipNotAsked is set, or
    * when its accepted state differs from the one wanted. true means a different matching field
    * was reached.
    */
   private boolean find(boolean fwd, boolean accepted, boolean skipNotAsked) {
      int currPanel = this.currPanel;
      int currField = this.currField;

      do {
         if (fwd) {
            next();
         } else {
            previous();
         }
      }
      while ((!(getCurrentAttribute().isQAsked() || !skipNotAsked) || isAccepted() != accepted) && (this.currField != currField || this.currPanel != currPanel));

      return !(this.currField == currField && this.currPanel == currPanel);
   }

   public boolean nextAccepted(boolean skipNotAsked) {
      return find(true, true, skipNotAsked);
   }

   public boolean nextDeclined(boolean skipNotAsked) {
      return find(true, false, skipNotAsked);
   }

   public boolean previousAccepted(boolean skipNotAsked) {
      return find(false, true, skipNotAsked);
   }

   public boolean previousDeclined(boolean skipNotAsked) {
      return find(false, false, skipNotAsked);
   }
}
