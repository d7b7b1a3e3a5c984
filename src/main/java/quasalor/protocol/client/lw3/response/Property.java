package quasalor.protocol.client.lw3.response;

import quasalor.protocol.client.lw3.Path;
import quasalor.protocol.server.lw3.access.Rights;

/**
 * Instances of this class represent a property responded by a GET command
 * see {@link Command#getProperty(Path, String) Command.getProperty(Path, String)}
 *
 */
public class Property extends Response implements TreeResponse.TreeResponseElement {

    protected String alias;
    protected String value;
    protected Rights rights;

    /**
     * When parsed, rights come from the second character of the response line, with 'b' mapped to
     * "-".
     */
    Property(Path path, String alias, String value, Rights rights) {
        super(path);
        this.alias = alias;
        this.value = value;
        this.rights = rights;
    }

    /**
     * Gets the alias of the property within its node. The property alias is the
     * last path element of the full path.
     *
     * @return The property alias.
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Gets the value of the property. The value is returned as string. There
     * are methods to get a non string / array value
     *
     * @return The property value
     * @see quasalor.protocol.client.lw3.response.Property#getValueAsInt() Property.getValueAsInt()
     * @see quasalor.protocol.client.lw3.response.Property#getValueAsDouble() Property.getValueAsDouble()
     * @see quasalor.protocol.client.lw3.response.Property#getValueAsBoolean() Property.getValueAsBoolean()
     * @see quasalor.protocol.client.lw3.response.Property#getValueAsArray() Property.getValueAsArray()
     */
    public String getValue() {
        return value;
    }

    /**
     * Gets the access rights of the property.
     *
     * @return The property access rights
     */
    public Rights getRights() {
        return rights;
    }

    /**
     * Compares a property response with another object. This method is for
     * comparing property responses.
     *
     * @param obj The object to compare to. This may be null (in that case the
     *            comparison wil fail)
     * @return true if the two objects are the same
     */
    @Override
    public boolean equals(Object obj) {

        if (!(obj instanceof Property)) {
            return false;
        }

        // Only path and alias are compared. Value and rights are ignored, so a property with a
        // changed value still equals the old one.
        return path.equals(((Property) obj).path)
                && alias.equals(((Property) obj).alias);
    }

    /**
     * Gets the property as absolute path.
     *
     * @return The properties absolute path.
     */
    @Override
    public String toString() {
        // A null value prints as the bare path. Properties built by Response.parseTreeElement hold
        // "" instead of null when there is no '=', so they print a trailing '='.
        return path.getPathToProperty(alias)
                + (value == null ? "" : "=" + value);
    }

    /**
     * Gets the value as integer. This will parse the value and interprets it as integer.
     *
     * @return The integer value
     * @throws NumberFormatException Thrown when the value can not be interpreted as integer.
     */
    public int getValueAsInt() throws NumberFormatException {
        // Integer.parseInt rejects surrounding spaces and decimals such as "1.5".
        return Integer.parseInt(value);
    }

    /**
     * Gets the value as double. This will parse the value and interprets it as double.
     *
     * @return The double value
     * @throws NumberFormatException Thrown when the value can not be interpreted as double.
     */
    public double getValueAsDouble() throws NumberFormatException {
        return Double.parseDouble(value);
    }

    /**
     * Gets the value as boolean. This will parse the value and interprets it as boolean.
     *
     * @return The boolean value
     */
    public boolean getValueAsBoolean() {

        // Only "true", "1" and "yes" (any case) count as true; every other text is false. A null
        // value throws NullPointerException.
        if (value.equalsIgnoreCase("true") ||
                value.equalsIgnoreCase("1") ||
                value.equalsIgnoreCase("yes")) {
            return true;
        }

        return false;
    }

    /**
     * Gets the value as array. This will parse the value and split it into an array at each ';'
     *
     * @return The value as array
     */
    public String[] getValueAsArray() {
        // String.split drops trailing empty entries. For example, "a;b;" gives ["a", "b"] and ""
        // gives [""].
        return value.split(";");
    }

}
