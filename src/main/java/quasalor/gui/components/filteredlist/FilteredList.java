package quasalor.gui.components.filteredlist;

import java.awt.Component;

/**
 * Picker contract: set options and title, show the dialog, then read the chosen string through
 * getSelection.
 */
public interface FilteredList {
   /**
    * Displays dialog with a list of all options
    * @param owner Parent component of the dialog
    */
   void displayDialog(Component owner);
   /**
    * Sets array of options to be used in the list
    * @param options Array of options to be used
    */
   void setOptions(String[] options);
   /**
    * @param title Title of displayed dialog
    */
   void setDialogTitle(String title);
   /**
    * @return Selected string
    */
   String getSelection();
}
