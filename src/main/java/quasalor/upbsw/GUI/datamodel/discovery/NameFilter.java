/*
 * Case-insensitive wildcard matcher in which '*' stands for any run of characters and an empty
 * filter set accepts every name.
 */
package quasalor.upbsw.GUI.datamodel.discovery;

public class NameFilter
{
    private String[] nameFilters;

    public NameFilter(String nameFilter)
    {
        nameFilters = nameFilter == null ? new String[0] : new String[] { nameFilter };

        convertFilter();
    }

    public NameFilter(String[] nameFilter)
    {
        // The given array is kept, not copied, so convertFilter rewrites the caller's entries in
        // place.
        nameFilters = nameFilter == null ? new String[0] : nameFilter;

        convertFilter();
    }

    protected void convertFilter()
    {
        for (int i = 0; i < nameFilters.length; i++)
        {
            // Turns '*' into the regex '.*', so "UB*" becomes "UB.*"; other regex characters keep
            // their regex meaning.
            nameFilters[i] = nameFilters[i].replace("*", ".*");
        }
    }

    public boolean matches(String name)
    {
        if (nameFilters.length == 0 || (nameFilters.length == 1 && nameFilters[0].isEmpty()))
        {
            return true;
        }
        for (String item : nameFilters)
        {
            // String.matches needs the whole name to match, so the filter "ub.*" accepts "UBEX"
            // but the filter "ex" does not.
            if (name.toLowerCase().matches(item.toLowerCase()))
            {
                return true;
            }
        }
        return false;
    }
}
