/*
 * Callbacks an attribute sends its listeners when its alias or value is set, or when a referenced
 * value changes.
 */
package quasalor.firmwarepackage.attribute;

public interface AttributeChangeListener {
	public void aliasSet(FirmwarePackageAttribute attribute, String oldAlias);
	public void valueSet(FirmwarePackageAttribute attribute, String oldValue);
	public void valueChanged(FirmwarePackageAttribute attribute, String oldValue);
}
