/*
 * LW3 property that mirrors one firmware package attribute. Reads return the attribute's setup
 * value, and writes and renames go to both the attribute and the property. It registers itself as
 * a change listener on the attribute, so value changes made on the attribute side update the
 * stored property value. The given owner gets read-write rights.
 */
package quasalor.upbsw.tcpdaemon.server.fwpackage;

import quasalor.firmwarepackage.attribute.AttributeChangeListener;
import quasalor.firmwarepackage.attribute.FirmwarePackageAttribute;
import quasalor.protocol.server.lw3.access.AccessID;
import quasalor.protocol.server.lw3.access.Rights;
import quasalor.protocol.server.lw3.tree.Property;

class PackageStructureProperty extends Property implements AttributeChangeListener {

	private static final String DESC = "Firmware package attribute";
	
	private FirmwarePackageAttribute attr;
	
	public PackageStructureProperty(String alias, FirmwarePackageAttribute attr, AccessID owner) {
		// The initial value is the attribute's setup value at construction time.
		super(alias, attr.getSetupValue(), true);
		
		this.attr = attr;
		this.attr.addChangeListener(this);
		
		access.setRights(owner, Rights.READ_WRITE);
		setDescription(DESC);
	}
	
	
	FirmwarePackageAttribute getAttribute() {
		return attr;
	}
	


	//----------------------------------------------------------------------------------------------
	// Property
	//----------------------------------------------------------------------------------------------
	
	@Override
	public String getValue() {
		return attr.getSetupValue();
	}
	
	@Override
	public boolean setValue(String value) {
		// Writes the attribute first, then the base value; returns true in every case.
		attr.setValue(value);
		super.setValue(value);
		return true;
	}
	
	@Override
	public void setAlias(String alias) {
		super.setAlias(alias);
		attr.setAlias(alias);
	}
	
	
	//----------------------------------------------------------------------------------------------
	// AttributeChangeListener
	//----------------------------------------------------------------------------------------------
	
	public void aliasSet(FirmwarePackageAttribute attribute, String oldAlias) { }

	/**
	 * Of the three callbacks, only valueChanged acts; aliasSet and valueSet are ignored.
	 */
	public void valueSet(FirmwarePackageAttribute attribute, String oldValue) { }

	public void valueChanged(FirmwarePackageAttribute attribute, String oldValue) {
		// Calls super.setValue rather than this.setValue, so the value is not written back to the
		// attribute that reported the change.
		super.setValue(attribute.getSetupValue());
	}
	
	
	
}
