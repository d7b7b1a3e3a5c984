/*
 * Renders entries of a list backed by a FilteredListModel through one reused label. It bolds the
 * first case-insensitive match of the model's filter, which setFilter stores in lower case, and
 * paints the list's selection or normal background.
 */
package quasalor.gui.components.filteredlist;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class FilteredListRenderer<T> implements ListCellRenderer<T> {

   private JLabel label;

   public FilteredListRenderer() {
      this.label = new JLabel();
      // Opaque, or the background set for each cell would not be painted.
      this.label.setOpaque(true);
      this.label.setFont(this.label.getFont().deriveFont(Font.PLAIN));
   }

   @Override
   public Component getListCellRendererComponent(JList<? extends T> list, T value, int index,
         boolean isSelected, boolean cellHasFocus) {
      String filter = ((FilteredListModel<?>)list.getModel()).getFilter();
      String val = (value == null ? "null" : value.toString());

      if (value != null && filter != null && !filter.isEmpty()) {
         int idxS = val.toLowerCase().indexOf(filter);
         int idxE = idxS + filter.length();
         // For "Hello" with filter "ll", idxS is 2 and idxE 4, so "ll" becomes the bold span
         // between "He" and "o".
         val = "<html>" + val.substring(0, idxS) + "<b>" + val.substring(idxS, idxE) + "</b>"
               + val.substring(idxE, val.length()) + "</html>";
      }

      this.label.setText(val);
      if (isSelected) {
         this.label.setBackground(list.getSelectionBackground());
      } else {
         this.label.setBackground(list.getBackground());
      }

      return this.label;
   }

}
