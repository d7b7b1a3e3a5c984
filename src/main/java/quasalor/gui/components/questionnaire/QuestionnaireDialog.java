/*
 * Builds a modal dialog that turns a FirmwarePackageNode tree into stacked QuestionnairePanels,
 * one per grouping node, and serves as the QuestionnaireInterface those panels call back into.
 * setup must run before the dialog is shown, since it builds the panels, sets the Done state and
 * creates the iterator the focus callbacks use. Closing by button or window goes through
 * actionClose, which asks for confirmation while Done is disabled and then lets each panel write
 * back before disposing.
 */
package quasalor.gui.components.questionnaire;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.attribute.FirmwarePackageAttribute;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.utilities.Resource;

public class QuestionnaireDialog extends JDialog implements QuestionnaireInterface {

   private JButton btnDone;
   private JPanel panelPanels;
   private QuestionnaireIterator iterator;

   /**
    * Create the dialog.
    */
   public QuestionnaireDialog() {
      setModal(true);
      setTitle("Setup variables");
      // Closing is handed to actionClose by the listener below, so a close with unaccepted fields
      // can still be refused.
      setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
      setBounds(100, 100, 550, 350);
      setMinimumSize(new Dimension(300, 200));

      addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosing(WindowEvent e) {
            actionClose();
         }
      });
      setIconImage(Resource.getBufferedImageResource(QuestionnaireDialog.class, "quasalor/gui/icons/ldu_icon.png"));

      JScrollPane scrollPane = new JScrollPane();
      scrollPane.getVerticalScrollBar().setUnitIncrement(16);
      scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
      getContentPane().add(scrollPane, BorderLayout.CENTER);

      panelPanels = new JPanel();
      panelPanels.setLayout(new BoxLayout(panelPanels, BoxLayout.Y_AXIS));
      scrollPane.setViewportView(panelPanels);

      JPanel panelButtons = new JPanel();
      panelButtons.setLayout(new FlowLayout(FlowLayout.RIGHT));
      getContentPane().add(panelButtons, BorderLayout.SOUTH);
      {
         btnDone = new JButton("Done");
         btnDone.setEnabled(true);
         btnDone.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
               actionClose();
            }
         });
         panelButtons.add(btnDone);
         panelButtons.getRootPane().setDefaultButton(btnDone);
      }
   }

   /**
    * Positions and shows the window if requested.
    *
    * @param owner Parent window. If null is passed the window will go in the center of the screen.
    * @param value Show window if true, otherwise nothing happens.
    */
   public void setVisible(Component owner, boolean value) {
      if (value) {
         // The dialog is modal, so setVisible blocks until actionClose disposes it.
         setLocationRelativeTo(owner);
         setVisible(value);
      }
   }

   /**
    * groupBy is the node alias, matched ignoring case, at which a separate panel starts; preview
    * stops edits being written into the attributes.
    */
   public void setup(FirmwarePackageNode root, String groupBy, boolean preview) {
      this.panelPanels.removeAll();
      try {
         this.processNode(root, null, groupBy, preview);
      } catch (FirmwarePackageException e) {
         // A failure anywhere in the tree discards every panel built so far.
         e.printStackTrace();
         panelPanels.removeAll();
      }
      updateAccepted(true);

      this.panelPanels.setBorder(new TitledBorder(null, getTitle(root), TitledBorder.LEADING, TitledBorder.TOP, null, null));
      panelPanels.revalidate();
      // The iterator reads panelPanels live, so it is created only after all panels are added;
      // focusChanged, focusNext and focusPrevious depend on it.
      iterator = new QuestionnaireIterator(panelPanels);
   }

   public void finish() {
      for (int i = 0; i < panelPanels.getComponentCount(); i++) {
         if (panelPanels.getComponent(i) instanceof QuestionnairePanel) {
            ((QuestionnairePanel)panelPanels.getComponent(i)).finish();
         }
      }
   }

   /**
    * list is null only for the root. A node whose alias equals groupBy starts a fresh list, and
    * every other node adds its displayed attributes to the list it was given, so descendants are
    * gathered into the nearest grouping ancestor.
    */
   private void processNode(FirmwarePackageNode node, ArrayList<FirmwarePackageAttribute> list, String groupBy, boolean preview) throws FirmwarePackageException {
      boolean isRoot = false;
      boolean panelNeeded = false;

      if (node.getAlias().equalsIgnoreCase(groupBy) || list == null) {
         panelNeeded = true;

         if (list == null) {
            isRoot = true;
         }

         list = new ArrayList<>();
      }

      // Add attributes to list
      for (int i = 0; i < node.getAttributeCount(); i++) {
         if (node.getAttribute(i).isQDisplayed()) {
            list.add(node.getAttribute(i));
         }
      }

      // Add all subnodes attributes as well
      for (int i = 0; i < node.getNodeCount(); i++) {
         // Children run before this node's panel is added, so a grouping descendant's panel lands
         // ahead of its ancestor's.
         processNode(node.getNode(i), list, groupBy, preview);
      }

      // At this node, a panel is needed
      if (panelNeeded) {
         String title = (isRoot ? null : getTitle(node));

         // Panel is not needed when it has no items at all
         if (!list.isEmpty()) {
            QuestionnairePanel qPanel = new QuestionnairePanel(preview);
            qPanel.setup(title, list.toArray(new FirmwarePackageAttribute[0]), this);
            // Inserting at index 0 puts the root first even though it is added last: a root R with
            // groups A then B ends up ordered R, A, B.
            if (isRoot) {
               this.panelPanels.add(qPanel, 0);
            } else {
               this.panelPanels.add(qPanel);
            }
         }
      }
   }

   /**
    * Tries the description attribute, then descriptionStr, relying on getAttribute throwing
    * FirmwarePackageException when one is absent; the alias is the last resort.
    */
   private String getTitle(FirmwarePackageNode node) {
      try {
         return node.getAttribute("description").getValueAsString();
      } catch (FirmwarePackageException e) {
         try {
            return node.getAttribute("descriptionStr").getValueAsString();
         } catch (FirmwarePackageException e1) {
         }
      }

      return node.getAlias();
   }

   private void actionClose() {
      if (!this.btnDone.isEnabled()) {
         int opt = JOptionPane.showConfirmDialog(this, "Not all fields are set properly.\nAre you sure you want to continue?", "Warning",
               JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

         if (opt != JOptionPane.YES_OPTION) {
            return;
         }
      }

      // finish runs before dispose so each panel stores its field texts and removes its change
      // listeners.
      finish();
      this.dispose();
   }

   @Override
   public void updateAccepted(boolean isAccepted) {
      // true only triggers a rescan of every panel, so one accepted field cannot enable Done while
      // another is rejected; false disables it at once.
      if (isAccepted) {
         boolean accepted = true;

         for (int i = 0; i < panelPanels.getComponentCount(); i++) {
            if (panelPanels.getComponent(i) instanceof QuestionnairePanel) {
               if (!((QuestionnairePanel)panelPanels.getComponent(i)).checkAllAccepted()) {
                  accepted = false;
                  break;
               }
            }
         }

         btnDone.setEnabled(accepted);
      } else {
         btnDone.setEnabled(false);
      }
   }

   @Override
   public void focusChanged(JTextField source) {
      // Syncing the iterator to the focused field makes Tab continue from there, whichever way
      // focus arrived.
      source.setCaretPosition(source.getText().length());
      iterator.setCurrent(source);
      ((JComponent)source.getParent()).scrollRectToVisible(source.getBounds());
   }

   @Override
   public void focusNext() {
      // Tab first seeks the next asked field whose value is not accepted. When none exists, find
      // has returned the cursor to its start, and a plain step to the following field is taken
      // instead.
      if (iterator.nextDeclined(true)) {
         iterator.getCurrentTextField().requestFocus();
      } else {
         iterator.next();
         iterator.getCurrentTextField().requestFocus();
      }
   }

   @Override
   public void focusPrevious() {
      if (iterator.previousDeclined(true)) {
         iterator.getCurrentTextField().requestFocus();
      } else {
         iterator.previous();
         iterator.getCurrentTextField().requestFocus();
      }
   }

}
