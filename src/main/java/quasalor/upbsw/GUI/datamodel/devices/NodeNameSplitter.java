/*
 * Splits a node name into its text prefix and trailing decimal number: "IO12" gives name "IO" and
 * index 12, "IO" gives index 0, and an all-digit or empty name leaves name "_" and index -1.
 */
package quasalor.upbsw.GUI.datamodel.devices;

public class NodeNameSplitter {
    private int index;
    private String name;

    public NodeNameSplitter(String nodeName) {
        index = -1;
        name = "_";
        // Walks back from the end while the suffix is all digits; the first non-digit position
        // ends the name, and a digit run too long for an int makes parseInt throw.
        for (int i=nodeName.length()-1; i>=0; --i) {
            if (nodeName.substring(i).matches("[0-9]*"))
                continue;

            String temp = nodeName.substring(i+1);
            if (temp.isEmpty())
                index = 0;
            else
                index = Integer.parseInt(temp);

            name = nodeName.substring(0, i+1);
            break;
        }
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
