/*
 * Holds a named string value with access rights and an optional validator that both checks and
 * normalizes new values. Static factories pair typed initial values with shared int, double or
 * boolean validators, or with a regex validator made for the property. setValue stores the
 * normalized value and, while the property is attached to a node, reports a real change through
 * that node's changed event.
 */
package quasalor.protocol.server.lw3.tree;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import quasalor.protocol.server.lw3.access.Access;
import quasalor.protocol.server.lw3.access.AccessID;
import quasalor.protocol.server.lw3.access.Rights;

/**
 * Represents a device property. Each property stores an alias, a value and a
 * description.
 *
 */
public class Property {
    
    /**
     * The validators hold no state, so these shared instances serve every typed property.
     */
    public static final PropertyValueValidator VALIDATOR_INT = new IntegerValidator();
    public static final PropertyValueValidator VALIDATOR_DOUBLE = new DoubleValidator();
    public static final PropertyValueValidator VALIDATOR_BOOLEAN = new BooleanValidator();
    
    /**
     * A bad pattern throws PatternSyntaxException, and an initial value that does not fully match
     * the pattern throws IllegalArgumentException.
     */
    public static Property createStringProperty(String alias, String value, boolean isReadOnly, String validatorPattern) throws IllegalArgumentException, PatternSyntaxException {
        return new Property(alias, value, isReadOnly, new StringValidator(validatorPattern));
    }
    
    /**
     * The initial value comes from the toString of a real int, so the validator accepts it; the
     * same holds for the double and boolean factories.
     */
    public static Property createIntegerProperty(String alias, int value, boolean isReadOnly) throws IllegalArgumentException {
        return new Property(alias, Integer.toString(value), isReadOnly, VALIDATOR_INT);
    }
    
    public static Property createDoubleProperty(String alias, double value, boolean isReadOnly) throws IllegalArgumentException {
        return new Property(alias, Double.toString(value), isReadOnly, VALIDATOR_DOUBLE);
    }
    
    public static Property createBooleanProperty(String alias, boolean value, boolean isReadOnly) throws IllegalArgumentException {
        return new Property(alias, Boolean.toString(value), isReadOnly, VALIDATOR_BOOLEAN);
    }

    /** Back reference to parent node */
    protected Node parent;
    protected String alias;
    protected String value;
    protected String description;
    protected Access access;
    
    protected PropertyValueValidator validator;
     
    public Property(String alias, String value, boolean isReadOnly) {
        super();
        this.alias = alias;
        this.value = value;
        this.description = "";
        // isReadOnly only sets the starting rights; setValue does not consult them.
        this.access = new Access(isReadOnly ? Rights.READ : Rights.READ_WRITE);
        this.validator = null;
    }
    
    /**
     * Validation only decides whether to throw; the stored value is the raw argument, so with the
     * boolean validator "yes" stays "yes".
     */
    public Property(String alias, String value, boolean isReadOnly, PropertyValueValidator validator) throws IllegalArgumentException {
        this(alias, value, isReadOnly);
        this.validator = validator;
        String validatedValue = validateValue(value);
        if (validatedValue == null) {
            throw new IllegalArgumentException("Invalid value \"" + value + "\" for property: " + alias);
        }
    }

    void setParent(Node parent) {
        this.parent = parent;
    }

    public String getAlias() {
        return alias;
    }
    
    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getValue() {
        return value;
    }
    
    /**
     * Returns false and keeps the old value when the value is rejected. With the integer
     * validator, setting "007" stores "7", and if the old value was already "7" no event fires.
     */
    public boolean setValue(String value) {
        String validatedValue = validateValue(value);
        if (validatedValue == null) {
            return false;
        }
        String oldValue = this.value;
        this.value = validatedValue;
        if (validatedValue.equals(oldValue) == false && parent != null) {
            parent.fireNodeChangedEvent(parent, this, oldValue);
        }
        return true;
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    public Rights getAccess(AccessID id) {
        return access.getRights(id);
    }
    
    public void setAccess(AccessID id, Rights rights) {
        access.setRights(id, rights);
    }
    
    /**
     * Without a validator every value is accepted, and null becomes the text "null".
     */
    protected String validateValue(String value) {
        if (validator == null) {
            return value == null ? "null" : value;
        }
        return validator.validateValue(value);
    }

    @Override
    public String toString() {
        return String.format("%s = %s", alias, value);
    }
    
    
    private static class StringValidator implements PropertyValueValidator {
        private Pattern pattern;
        public StringValidator(String pattern) throws PatternSyntaxException {
            this.pattern = Pattern.compile(pattern);
        }
        @Override
        public String validateValue(String value) {
            if (value == null) {
                return null;
            }
            // matches() needs the whole string to fit: with the pattern "[0-9]+", "12" passes and
            // "12a" is rejected.
            return pattern.matcher(value).matches() ? value : null;
        }
    }
    
    private static class IntegerValidator implements PropertyValueValidator {
        @Override
        public String validateValue(String value) {
            if (value == null) {
                return null;
            }
            int val;
            try {
                val = Integer.parseInt(value);
            }
            catch (NumberFormatException e) { 
                return null; 
            }
            // Normalizes the text: "007" becomes "7", while "2147483648" overflows int and is
            // rejected.
            return Integer.toString(val);
        }
    }
    
    private static class DoubleValidator implements PropertyValueValidator {
        @Override
        public String validateValue(String value) {
            if (value == null) {
                return null;
            }
            double val;
            try {
                val = Double.parseDouble(value);
            }
            catch (NumberFormatException e) { 
                return null; 
            }
            // Normalizes through double: "1e3" becomes "1000.0" and "1" becomes "1.0".
            return Double.toString(val);
        }
    }
    
    private static class BooleanValidator implements PropertyValueValidator {
        @Override
        public String validateValue(String value) {
            if (value == null) {
                return null;
            }
            // The check ignores case, so "NO" and "Yes" normalize to "false" and "true".
            if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("0") || value.equalsIgnoreCase("no")) {
                return "false";
            }
            else if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("1") || value.equalsIgnoreCase("yes")) {
                return "true";
            }
            return null;
        }
    }
}
