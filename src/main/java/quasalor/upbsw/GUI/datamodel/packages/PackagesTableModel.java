/*
 * Backs a read-only, two-column Swing table of PackageInfo entries showing name and version.
 * setPackages and addPackage re-sort the list with the current comparator. Each add, set or remove
 * fires the matching table event so attached views repaint the affected rows. Row indexes always
 * refer to positions in the sorted list.
 */
package quasalor.upbsw.GUI.datamodel.packages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.table.AbstractTableModel;

/**
 * Data model for the package table.
 *
 */
public class PackagesTableModel extends AbstractTableModel {

    private static final String[] cNames = {"PACKAGE","VERSION"};

    private static final Class<?>[] cTypes = {String.class,String.class};

    private ArrayList<PackageInfo> packages = new ArrayList<>();

    /**
     * Ordering used by setPackages and addPackage; sort() replaces it for later calls too.
     */
    private Comparator<PackageInfo> comparator = new PackageNameComparator();

    public void setPackages(PackageInfo[] packages) {
        this.packages.clear();
        for(PackageInfo item: packages)
            this.packages.add(item);
        Collections.sort(this.packages, comparator);
        fireTableDataChanged();
    }

    public void addPackage(PackageInfo pack) {
        packages.add(pack);
        Collections.sort(packages, comparator);
        // Sorting can move the new entry, so its row is looked up after sorting. indexOf matches
        // by equals, so with equal duplicates it reports the first match.
        int index = packages.indexOf(pack);
        fireTableRowsInserted(index,index);
    }

    public void removePackage(PackageInfo pack) {
        int index = packages.indexOf(pack);
        // A package that is not in the list gives -1, and the method returns without changing
        // anything or firing an event.
        if(index < 0 || index >= packages.size())  return;
        packages.remove(index);
        fireTableRowsDeleted(index, index);
    }

    public boolean containsPackage(String name) {
        for(int i=0;i<packages.size();i++)
            if(packages.get(i).getName().equalsIgnoreCase(name))  return true;
        return false;
    }

    public void sort(Comparator<PackageInfo> comparator) {
        this.comparator = comparator;
        // No table event is fired here, so the new order reaches views only when a later change
        // fires one.
        Collections.sort(packages, comparator);
    }

    public PackageInfo getPackageAt(int index) {
        if(index < 0 || index >= packages.size()) return null;
        return packages.get(index);
    }

    @Override
    public int getRowCount() {
        return packages.size();
    }

    @Override
    public int getColumnCount() {
        return cNames.length;
    }

    @Override
    public String getColumnName(int column) {
        if(column < 0 || column >= cNames.length)  return null;
        return cNames[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        if(column < 0 || column >= cNames.length)  return null;
        return cTypes[column];
    }

    @Override
    public Object getValueAt(int row, int column) {
        if(row < 0 || row >= packages.size())  return null;
        switch(column) {
            // Local packages get a "> " prefix; for example, a local package named core shows as
            // "> core".
            case 0: return (packages.get(row).isLocal()?"> ":"")+packages.get(row).getName();
            case 1: return packages.get(row).getVersion();
            default:  return null;
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

}
