package quasalor.gui.components.treetable;

import java.awt.Color;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.attribute.FirmwarePackageAttribute;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.firmwarepackage.syntax.XMLAttributes;

/**
 * This class is used to render the values of the QuasalorXMLModel properly.
 */
public class CombinedData {

    /**
     * Default font color.
     */
    public static final Color DEFAULT_COLOR = Color.BLACK;
    /**
     * Internal data type.
     */
    private int type;
    /**
     * Display text to use.
     */
    private String text;
    /**
     * Value to use.
     */
    private String value;
    /**
     * Available values if the type has choices.
     */
    private String[] values;
    /**
     * Font color to use.
     */
    private Color fontColor;

    /**
     * Constructor of the CombinedData.
     * 
     * @param data Value of the cell. Can be a {@link quasalor.firmwarepackage.node.FirmwarePackageNode FirmwarePackageNode} or
     *        {@link quasalor.firmwarepackage.attribute.FirmwarePackageAttribute FirmwarePackageAttribute}.
     * @param alias The name of the node which is required to determine the type of the XML attribute.
     */
    public CombinedData(Object data, String alias) {
        // Only nodes and attributes get typed handling. Any other object is shown by its
        // toString() as plain text (type 0), so it must not be null.
        if (data instanceof FirmwarePackageNode) {
            setupNodeValue((FirmwarePackageNode) data, alias);
        } else if (data instanceof FirmwarePackageAttribute) {
            setupAttributeValue((FirmwarePackageAttribute) data, alias);
        } else {
            setupFallbackValue(data, alias);
        }
    }

    /**
     * Get value type. {@link quasalor.firmwarepackage.syntax.XMLAttributes XMLAttributes}.
     * 
     * @return Value type.
     */
    public int getType() {
        return type;
    }

    /**
     * Get text to display. Same the for text field and checkbox renderer.
     * 
     * @return Display text.
     */
    public String getText() {
        return text;
    }

    /**
     * Get internal value of the cell as string.
     * 
     * @return Internal value.
     */
    public String getValue() {
        return value;
    }

    /**
     * Get internal value of the cell as boolean.
     * 
     * @return True if true or yes
     */
    public boolean getValueAsBoolean() {
        String value = getValue();

        // Only "yes" or "true", in any letter case, count as true. Any other string, including the
        // empty one, counts as false.
        return value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true");
    }

    /**
     * Get list of value choices.
     * 
     * @return Available values.
     */
    public String[] getAvailableValues() {
        return values;
    }

    /**
     * Get font color to use.
     * 
     * @return Font color.
     */
    public Color getFontColor() {
        return fontColor;
    }

    /**
     * Setup value cell value for node.
     * 
     * @param node Value to use.
     * @param alias Name of the value.
     */
    private void setupNodeValue(FirmwarePackageNode node, String alias) {
        // Defaults are set first, so a node that has none of the attributes below still renders as
        // empty plain text.
        type = XMLAttributes.TYPE_TEXT;
        text = "";
        value = "";
        values = null;
        fontColor = DEFAULT_COLOR;
        try {
            text = node.getAttribute("description").getSetupValue();
        } catch (FirmwarePackageException e) {
            // Ignore.
        }
        // Read after "description", so "descriptionStr" wins when a node has both. A missing
        // attribute leaves the earlier text in place.
        try {
            text = node.getAttribute("descriptionStr").getSetupValue();
        } catch (FirmwarePackageException e) {
            // Ignore.
        }
        try {
            value = node.getAttribute("enabled").getSetupValue();
            // Reached only if "enabled" exists, because getAttribute throws first. Nodes without
            // it stay type 0 and never become a checkbox.
            type = XMLAttributes.TYPE_BOOLEAN;
        } catch (FirmwarePackageException e) {
            // Ignore.
        }
    }

    /**
     * Setup value cell value for attribute.
     * 
     * @param attr Value to use.
     * @param alias Name of the value.
     */
    private void setupAttributeValue(FirmwarePackageAttribute attr, String alias) {
        // The type and the choice list come from the alias lookup in XMLAttributes, not from the
        // attribute object itself.
        int index = XMLAttributes.getIndex(alias);
        type = XMLAttributes.getType(index);
        text = attr.getDisplayValue();
        value = text;
        values = XMLAttributes.getValues(index);
        fontColor = DEFAULT_COLOR;

        // Checked before references, so red wins over blue when both apply. Only value gets the
        // "?" placeholder; text keeps the empty display value.
        if (attr.isQAsked()) {
            if (value.isEmpty()) {
                value = "?";
            }
            fontColor = Color.RED;
        } else if (attr.hasReferences()) {
            if (value.isEmpty()) {
                value = "?";
            }
            fontColor = Color.BLUE;
        }
    }

    /**
     * Setup fallback value if the value is not a node or attribute.
     * 
     * @param data Value to use.
     * @param alias Name of the value.
     */
    private void setupFallbackValue(Object data, String alias) {
        type = XMLAttributes.TYPE_TEXT;
        text = data.toString();
        value = text;
        values = null;
        fontColor = DEFAULT_COLOR;
    }
}
