package quasalor.gui.components.filteredlist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.AbstractListModel;

/**
 * Sorted list of items, which can be filtered
 */
public class FilteredListModel<T> extends AbstractListModel<T> {

   /**
    * Holds every item, kept sorted by toString() after each add.
    */
   private ArrayList<T> list;
   /**
    * Indices into list of the items matching the filter, in ascending order, so the view keeps the
    * sorted order.
    */
   private ArrayList<Integer> filteredList;
   /**
    * Stored lower-cased, so matching is case-insensitive; null or empty shows every item.
    */
   private String filter;

   public FilteredListModel() {
      list = new ArrayList<>();
      filteredList = new ArrayList<>();
   }

   @Override
   public int getSize() {
      return filteredList.size();
   }

   @Override
   public T getElementAt(int index) {
      if (index >= 0 && index < filteredList.size()) {
         return list.get(filteredList.get(index));
      }
      return null;
   }

   /**
    * Adds another item to the list
    * @param element Item to add
    */
   public void addElement(T element) {
      list.add(element);
      // Sorting shifts indices in list, so filteredList must be rebuilt afterwards.
      doSort();
      doFilter();
      // Looks up the view position of the new item after sorting and filtering, because its place
      // in list is only known then.
      int index = filteredList.lastIndexOf(list.lastIndexOf(element));
      if (index >= 0) {
         fireIntervalAdded(this, index, index);
      }
   }

   /**
    * Adds bunch of elements to the list
    * @param elements Items to add
    */
   public void addElements(T[] elements) {
      for (int i = 0; i < elements.length; i++) {
         list.add(elements[i]);
      }
      doSort();
      doFilter();
      fireContentsChanged(this, 0, filteredList.size() - 1);
   }

   /**
    * Removes item from list
    * @param element Element to remove
    */

   public void removeElement(T element) {
      // The view position is taken before removal; an item hidden by the filter is not found here
      // but is still removed from the list.
      int index = filteredList.indexOf(list.indexOf(element));
      if (list.remove(element)) {
         // Removal shifts later indices down by one, so the index view is rebuilt; the sort order
         // is unchanged.
         doFilter();
         if (index >= 0) {
            fireIntervalRemoved(this, index, index);
         }
      }
   }

   public void clear() {
      int size = filteredList.size();
      list.clear();
      filteredList.clear();
      fireContentsChanged(this, 0, size - 1);
   }

   public void setFilter(String filter) {
      this.filter = filter.toLowerCase();
      // The old view size is captured first so the change event covers every row shown before
      // refiltering.
      int size = filteredList.size();
      doFilter();
      fireContentsChanged(this, 0, size - 1);
   }

   public String getFilter() {
      return this.filter;
   }

   private void doFilter() {
      if (this.filter == null || this.filter.isEmpty()) {
         filteredList.clear();

         for (int i = 0; i < list.size(); i++) {
            filteredList.add(i);
         }
      } else {
         filteredList.clear();

         for (int i = 0; i < list.size(); i++) {
            if (list.get(i).toString().toLowerCase().indexOf(this.filter) >= 0) {
               filteredList.add(i);
            }
         }
      }
   }

   private void doSort() {
      // Ordering uses String.compareTo on toString(), so it is case-sensitive, e.g. "Zeta" sorts
      // before "alpha".
      Collections.sort(this.list, new FilteredListComparator());
   }

   private class FilteredListComparator implements Comparator<T> {

      @Override
      public int compare(T o1, T o2) {
         return o1.toString().compareTo(o2.toString());
      }

   }
}
