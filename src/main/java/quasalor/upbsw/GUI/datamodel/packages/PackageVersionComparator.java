package quasalor.upbsw.GUI.datamodel.packages;

import java.util.Comparator;

/**
 * Orders packages newest version first. The numbers of the versions are compared one by one, so
 * "1.10.0b2" comes before "1.9.3b0". Equal versions are ordered by name.
 */
public class PackageVersionComparator implements Comparator<PackageInfo> {

    @Override
    public int compare(PackageInfo o1, PackageInfo o2) {
        String[] v1 = o1.getVersion().replaceAll("^\\D+", "").split("\\D+");
        String[] v2 = o2.getVersion().replaceAll("^\\D+", "").split("\\D+");
        for (int i = 0; i < v1.length && i < v2.length; i++) {
            int ret = Long.compare(number(v2[i]), number(v1[i]));
            if (ret != 0) return ret;
        }
        // With a common start, the version with more numbers is the newer one.
        if (v1.length != v2.length) return v2.length - v1.length;
        return new PackageNameComparator().compare(o1, o2);
    }

    // An empty part, as in an empty version, counts as 0.
    private static long number(String part) {
        return part.isEmpty() ? 0 : Long.parseLong(part);
    }
}
