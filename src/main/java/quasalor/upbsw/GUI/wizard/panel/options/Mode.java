/*
 * Lists three operating modes, each with a display name per OEM variant and with offline and
 * online resource-path templates. Every getter picks its variant the same way: OemVersion.DVI_GEAR
 * selects the dvg name or suffix, and any other version selects the other one.
 */
package quasalor.upbsw.GUI.wizard.panel.options;

import quasalor.utilities.OemVersion;

public enum Mode
{
	/**
	 * The arguments run: default display name, DVI_GEAR display name, offline template, online
	 * template.
	 */
	EXTENDER("Extender", "Extender", Mode.URL_EXTENDER_OFFLINE, Mode.URL_EXTENDER_ONLINE),
	MATRIX("Matrix", "Matrix", Mode.URL_MATRIX_OFFLINE, Mode.URL_MATRIX_ONLINE),
	_25G("25G Hybrid", "MXG", Mode.URL_25G_OFFLINE, Mode.URL_25G_ONLINE);
	
	/**
	 * These suffixes replace the %s in the path templates.
	 */
	private static final String URL_QUASALOR = "lwr";
	private static final String URL_DVIGEAR = "dvg";
	
	private static final String URL_EXTENDER_OFFLINE = "/quasalor/upbsw/GUI/wizard/dialog/modeinfo/extender_%s.info";
	private static final String URL_EXTENDER_ONLINE = "";
	private static final String URL_MATRIX_OFFLINE = "/quasalor/upbsw/GUI/wizard/dialog/modeinfo/matrix_%s.info";
	private static final String URL_MATRIX_ONLINE = "";
	private static final String URL_25G_OFFLINE = "/quasalor/upbsw/GUI/wizard/dialog/modeinfo/25g_%s.info";
	private static final String URL_25G_ONLINE = "";
	
	private String lwrName;
	private String dvgName;
	private String urlOffline;
	private String urlOnline;
	
	private Mode(String lwr, String dvg, String offline, String online)
	{
		this.lwrName = lwr;
		this.dvgName = dvg;
		this.urlOffline = offline;
		this.urlOnline = online;
	}
	
	public String getName(OemVersion version)
	{
		// _25G, for example, shows as MXG for DVI_GEAR and as 25G Hybrid otherwise.
		return OemVersion.DVI_GEAR.equals(version) ? dvgName : lwrName;
	}
	
	/**
	 * E.g. EXTENDER with DVI_GEAR gives
	 * "/quasalor/upbsw/GUI/wizard/dialog/modeinfo/extender_dvg.info", otherwise "..._lwr.info".
	 */
	public String getUrlOffline(OemVersion version)
	{
		return String.format(urlOffline, OemVersion.DVI_GEAR.equals(version) ? URL_DVIGEAR : URL_QUASALOR);
	}
	
	public String getUrlOnline(OemVersion version)
	{
		return String.format(urlOnline, OemVersion.DVI_GEAR.equals(version) ? URL_DVIGEAR : URL_QUASALOR);
	}
}
