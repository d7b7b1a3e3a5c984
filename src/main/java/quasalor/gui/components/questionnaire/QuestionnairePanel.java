/*
 * Shows a group of firmware package attributes as label and text field rows and keeps each row in
 * step with its attribute both ways. Typing validates the text, colors asked fields green or red,
 * writes the value back unless in preview mode, and reports to the QuestionnaireInterface. Changes
 * made to an attribute elsewhere arrive through valueChanged and update the row. setup registers
 * this panel as a listener on every attribute and finish removes it again, so finish must run once
 * the questionnaire closes.
 */
package quasalor.gui.components.questionnaire;

import java.awt.AWTKeyStroke;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Collections;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import quasalor.firmwarepackage.attribute.AttributeChangeListener;
import quasalor.firmwarepackage.attribute.FirmwarePackageAttribute;

public class QuestionnairePanel extends JPanel implements AttributeChangeListener {

   private static final Color COLOR_ACCEPTED = new Color(192, 255, 192);
   private static final Color COLOR_DENIED = new Color(255, 192, 192);

   private QuestionnaireInterface qInterface;
   private FirmwarePackageAttribute[] attributes;
   private JTextField[] txtValues;
   private boolean preview;

   public QuestionnairePanel(boolean preview) {
      this.preview = preview;
      GridBagLayout gbl = new GridBagLayout();
      // Labels sit in column 0 with no weight, while column 1 takes all the weight and stretches
      // the text fields.
      gbl.columnWidths = new int[] { 100, 100, 0 };
      gbl.columnWeights = new double[] { 0.0, 1.0, Double.MIN_VALUE };

      setLayout(gbl);
   }

   private GridBagConstraints createLeftGBC(int row) {
      GridBagConstraints gbcL = new GridBagConstraints();
      gbcL.anchor = GridBagConstraints.WEST;
      gbcL.insets = new Insets(0, 5, 5, 5);
      gbcL.gridx = 0;
      gbcL.gridy = row;

      return gbcL;
   }

   private GridBagConstraints createRightGBC(int row) {
      GridBagConstraints gbcR = new GridBagConstraints();
      gbcR.fill = GridBagConstraints.HORIZONTAL;
      gbcR.insets = new Insets(0, 5, 5, 5);
      gbcR.gridx = 1;
      gbcR.gridy = row;

      return gbcR;
   }

   public void setup(String title, FirmwarePackageAttribute[] attributes, QuestionnaireInterface qInterface) {
      this.qInterface = qInterface;
      this.attributes = (attributes != null ? attributes : new FirmwarePackageAttribute[0]);
      // A null array gives an empty panel. The two arrays are index-aligned, so txtValues[i] edits
      // attributes[i].
      this.txtValues = (attributes != null ? new JTextField[attributes.length] : new JTextField[0]);

      if (title != null) {
         this.setBorder(new TitledBorder(null, title, TitledBorder.LEADING, TitledBorder.TOP, null, null));
      }

      // Row i holds attribute i, so earlier rows are cleared before the new ones are added.
      removeAll();

      int accepted = 0;
      int i = 0;
      for (i = 0; i < this.attributes.length; i++) {
         attributes[i].addChangeListener(this);

         String desc = attributes[i].getDescription();

         if (desc == null || desc.isEmpty()) {
            desc = attributes[i].getAlias();
         }

         JLabel label = new JLabel(desc);
         add(label, createLeftGBC(i));

         String value = attributes[i].getSetupValue();
         JTextField txtValue = new JTextField(value);
         this.txtValues[i] = txtValue;

         // txtValue is captured so the listener can pass its own field. changedUpdate stays empty
         // because it reports attribute changes in the document, not text.
         this.txtValues[i].getDocument().addDocumentListener(new DocumentListener() {

            public void removeUpdate(DocumentEvent e) {
               actionUpdate(txtValue);
            }

            public void insertUpdate(DocumentEvent e) {
               actionUpdate(txtValue);
            }

            public void changedUpdate(DocumentEvent e) {
            }
         });
         this.txtValues[i].addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
               QuestionnairePanel.this.qInterface.focusChanged((JTextField)e.getSource());
            }

            @Override
            public void focusLost(FocusEvent e) {
            }
         });
         // Tab handling is done by the key listener below
         this.txtValues[i].setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, Collections.<AWTKeyStroke>emptySet());
         // Without emptying both sets, Swing would consume Tab and Shift+Tab before keyPressed
         // sees them. Navigation then crosses panels through the QuestionnaireInterface.
         this.txtValues[i].setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, Collections.<AWTKeyStroke>emptySet());
         this.txtValues[i].addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
               if (e.getKeyCode() == KeyEvent.VK_TAB) {
                  if ((e.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) != 0) {
                     QuestionnairePanel.this.qInterface.focusPrevious();
                  } else {
                     QuestionnairePanel.this.qInterface.focusNext();
                  }
               }
            }
         });
         // Fields that are not asked are shown read-only and uncolored, and they are never
         // validated or written back.
         if (!attributes[i].isQAsked()) {
            this.txtValues[i].setEditable(false);
         } else {
            if (attributes[i].isValueAccepted(value)) {
               accepted++;
               this.txtValues[i].setBackground(COLOR_ACCEPTED);
               this.qInterface.updateAccepted(true);
            } else {
               this.txtValues[i].setBackground(COLOR_DENIED);
            }
         }
         add(this.txtValues[i], createRightGBC(i));
         // Passing true asks for a re-evaluation rather than asserting that the row is accepted.
         this.qInterface.updateAccepted(true);
      }
      // A 10-pixel strut in the row after the last attribute leaves space below the group.
      add(Box.createVerticalStrut(10), createLeftGBC(i));
      revalidate();

      if (accepted == this.attributes.length) {
         this.qInterface.updateAccepted(true);
      }
   }

   /**
    * Outside preview, each asked field's current text is stored in its attribute as the listener
    * is removed.
    */
   public void finish() {
      for (int i = 0; i < this.attributes.length; i++) {
         this.attributes[i].removeChangeListener(this);

         if (this.attributes[i].isQAsked() && !this.preview) {
            this.attributes[i].setValue(this.txtValues[i].getText());
         }
      }
   }

   public int getLength() {
      return this.attributes.length;
   }

   /**
    * Both index accessors return null for an index outside the rows.
    */
   public JTextField getTextField(int index) {
      if (index >= 0 && index < this.txtValues.length) {
         return this.txtValues[index];
      }
      return null;
   }

   public FirmwarePackageAttribute getAttribute(int index) {
      if (index >= 0 && index < this.attributes.length) {
         return this.attributes[index];
      }
      return null;
   }

   /**
    * Finds the row by identity of the text field, since JTextField keeps Object equals. Only asked
    * attributes are handled: the text is validated, written through setChanges and shown by color.
    * The verdict is then passed on, so false disables Done at once and true triggers a full
    * recheck.
    */
   private void actionUpdate(JTextField txtValue) {
      int i = 0;
      for (i = 0; i < this.txtValues.length; i++) {
         if (this.txtValues[i].equals(txtValue)) {
            break;
         }
      }

      if (this.attributes[i].isQAsked()) {
         boolean accepted = this.attributes[i].isValueAccepted(txtValue.getText());
         setChanges(txtValue);
         this.txtValues[i].setBackground(accepted ? COLOR_ACCEPTED : COLOR_DENIED);
         this.qInterface.updateAccepted(accepted);
      }
   }

   /**
    * Checks each asked attribute's stored value, not the field text. A panel with no asked
    * attributes counts as accepted.
    */
   public boolean checkAllAccepted() {
      for (FirmwarePackageAttribute item : this.attributes) {
         if (item.isQAsked()) {
            if (!item.hasAcceptedValue()) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Uses the same identity search as actionUpdate. In preview mode the attribute is left
    * untouched, and only the color shows the result.
    */
   private void setChanges(JTextField txtValue) {
      int i = 0;
      for (i = 0; i < this.txtValues.length; i++) {
         if (this.txtValues[i].equals(txtValue)) {
            break;
         }
      }
      if (!this.preview) {
         this.attributes[i].setValue(txtValue.getText());
      }
   }

   @Override
   public void aliasSet(FirmwarePackageAttribute attribute, String oldAlias) {
      // not used
   }

   @Override
   public void valueSet(FirmwarePackageAttribute attribute, String oldValue) {
      // not used
   }

   /**
    * Handles a value changed outside this panel. It finds the row by attribute equality and
    * ignores attributes it does not show. It then puts the new setup value in the field and, for
    * asked attributes, recolors it and reports the new acceptance.
    */
   @Override
   public void valueChanged(FirmwarePackageAttribute attribute, String oldValue) {
      String value = attribute.getSetupValue();
      int i = 0;
      for (i = 0; i < this.attributes.length; i++) {
         if (this.attributes[i].equals(attribute)) {
            break;
         }
      }

      if (i >= this.attributes.length) {
         return;
      }

      // setText raises remove and insert events, so actionUpdate also runs for this row.
      this.txtValues[i].setText(value);
      if (attribute.isQAsked()) {
         boolean newAccepted = attribute.isValueAccepted(value);

         if (newAccepted) {
            this.txtValues[i].setBackground(COLOR_ACCEPTED);
            this.qInterface.updateAccepted(true);
         } else {
            this.txtValues[i].setBackground(COLOR_DENIED);
         }

         this.qInterface.updateAccepted(newAccepted);

         boolean oldAccepted = attribute.isValueAccepted(oldValue);
         if (newAccepted != oldAccepted) {
            this.qInterface.updateAccepted(newAccepted);
         }
      }
   }
}
