/*
 * Fixed set of vendor branding records, each holding a company name, a short name, a web page and
 * a support address; parse selects one from a configuration string.
 */
package quasalor.utilities;

public enum OemVersion {
	QUASALOR("Example Vendor One LLC", "VendorOne", "http://www.vendor-one.example", "support@vendor-one.example"),
	DVI_GEAR("Example Vendor Two Inc.", "VendorTwo", "http://www.vendor-two.example", "support@vendor-two.example");
	
	private String company;
	private String companyShort;
	private String webPage;
	private String supportEmail;
	
	/**
	 * Null and any unrecognised name fall back to QUASALOR. Matching ignores case and accepts two
	 * spellings.
	 */
	public static OemVersion parse(String oemName) {
		if(oemName == null) {
			return QUASALOR;
		}
		
		// Only the two literal spellings checked here select the second constant, in any letter
		// case; a name with spaces or hyphens added falls back to the first.
		if(oemName.equalsIgnoreCase("DVIGEAR") || oemName.equalsIgnoreCase("DVG")) {
			return DVI_GEAR;
		}else {
			return QUASALOR;
		}
	}
	
	private OemVersion(String company, String companyShort, String webPage, String supportEmail) {
		this.company = company;
		this.companyShort = companyShort;
		this.webPage = webPage;
		this.supportEmail = supportEmail;
	}

	public String getCompany() {
		return company;
	}

	public String getCompanyShort() {
		return companyShort;
	}

	public String getWebPage() {
		return webPage;
	}

	public String getSupportEmail() {
		return supportEmail;
	}
	
}
