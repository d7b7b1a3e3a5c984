/*
 * Sorts packages alphabetically by name, ignoring case; PackageVersionComparator uses it to order
 * equal versions.
 */
package quasalor.upbsw.GUI.datamodel.packages;

import java.util.Comparator;

/**
 * Orders packages by name, ignoring case.
 */
public class PackageNameComparator implements Comparator<PackageInfo> {

    @Override
    public int compare(PackageInfo o1, PackageInfo o2) {
        // Names differing only in case, such as "Core" and "core", compare as 0.
        return o1.getName().compareToIgnoreCase(o2.getName());
    }
}
