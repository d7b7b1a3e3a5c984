package quasalor.upbsw.GUI.datamodel.task;

import java.util.ArrayList;

/**
 * Contains the options of a {@link quasalor.upbsw.GUI.datamodel.task.BootloadTask}.
 *
 */
public class BootloadTaskOptions {

    /**
     * the separator used to separate individual options
     */
    public static final String SEPARATOR = ";";

    /**
     * the list of options
     */
    private ArrayList<String> options;

    /**
     * Initializes empty options.
     */
    public BootloadTaskOptions() {
        options = new ArrayList<>();
    }

    /**
     * Returns the complete list of options.
     *
     * @return the options
     */
    public String[] getAll() {
        return options.toArray(new String[]{});
    }

    /**
     * Returns specific option and it's values.
     *
     * @param option name of the option
     * @return values of the option, empty array if said option is not present
     */
    public String[] get(String option) {
        // Options form a flat list. An entry starting with "--" is a name, and the entries after
        // it up to the next "--" are its values. For [--a, x, y, --b], get("--a") gives [x, y],
        // get("--b") gives [], and get("x") gives [x]. The name is lower-cased first, so a plain
        // flag comes back lower-case.
        if(option == null)  return new String[]{};
        option = option.toLowerCase();
        int start = indexOf(option);

        if(!option.startsWith("--")) {
            if(start != -1)
                return new String[]{option};

            return new String[]{};
        }

        int end = options.size();
        // A name that is not found makes start 0. This skips the scan and leads to the empty
        // result below.
        start++;
        for(int i=start;start>0&&i<options.size();i++) {
            String temp = options.get(i);
            if(temp.startsWith("--")) {
                end = i;
                break;
            }
        }

        if(start == 0 || start >= end)  return new String[]{};

        String ret[] = new String[end-start];
        for(int i=0; i < ret.length; i++)
            ret[i] = options.get(start+i);

        return ret;
    }

    /**
     * Sets the whole list of options.
     *
     * @param options new list of options
     */
    public void setAll(String[] options) {
        this.options.clear();
        for(int i=0;options!=null&&i<options.length;i++)
            this.options.add(options[i]);
    }

    /**
     * Sets the whole list of options.
     *
     * @param options new list of options
     */
    public void setAll(String options) {
        // Splits on ";" with any spaces around it, so "--a ; x;y" gives [--a, x, y]. An empty
        // string gives one empty entry.
        setAll(options.split("[ ]*["+SEPARATOR+"][ ]*"));
    }

    /**
     * Set a specific option to the specified value.
     *
     * @param option the option to be set
     * @param values new values of the option
     */
    public void set(String option, String[] values) {
        // Only "--" names can be set, and other names are ignored. A new name is appended,
        // lower-cased, with its values. For [--a, x, --b], set("--a", [y, z]) gives [--a, y, z,
        // --b], and set("--a", null) removes the name too, leaving [--b].
        if(option == null || !option.startsWith("--"))  return;
        option = option.toLowerCase();
        int start = indexOf(option);
        int end = options.size();

        start++;
        for(int i=start;start>0&&i<options.size();i++) {
            String temp = options.get(i);
            if(temp.startsWith("--")) {
                end = i;
                break;
            }
        }

        if(start == 0) {
            options.add(option);
            for (int i = 0; values != null && i < values.length; i++)
                options.add(values[i]);
        }
        else {
            int count = end - start;
            if(values == null) {
                count++;
                start--;
            }

            for (int i = 0; i < count; i++)
                options.remove(start);

            for(int i=0; values != null && i < values.length; i++)
                options.add(start+i, values[i]);
        }
    }

    /**
     * Checks whether an option is present in the option list.
     *
     * @param option the option that has to be checked
     * @return true if there is a presence, false otherwise
     */
    public boolean contains(String option) {
        for(String item: options)
            if(item.equalsIgnoreCase(option))  return true;

        return false;
    }

    /**
     * Returns the index of a specific option or -1 if there is no such option.
     *
     * @param option the option whose index we are looking for
     * @return the index of the option or -1 if there is no such option
     */
    private int indexOf(String option) {
        for(int i=0;i<options.size();i++)
            if(options.get(i).equalsIgnoreCase(option))  return i;

        return -1;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<options.size();i++) {
            sb.append(options.get(i));
            // No separator follows the last entry. Joining with "; " matches the pattern that
            // setAll(String) splits on.
            if(i < options.size() - 1)  sb.append(SEPARATOR + " ");
        }

        return sb.toString();
    }
}
