/*
 * Keeps per-ID Rights in a map and answers lookups with a replaceable default for any ID that has
 * no entry of its own.
 */
package quasalor.protocol.server.lw3.access;

import java.util.HashMap;

public class Access
{
	private Rights defaultRights;
	private HashMap<AccessID, Rights> accessMap;

	public Access(Rights defaultRights)
	{
		this.defaultRights = defaultRights;
		accessMap = new HashMap<AccessID, Rights>();
	}

	public Rights getRights(AccessID id)
	{
		Rights rights = accessMap.get(id);

		return rights == null ? defaultRights : rights;
	}

	public void setRights(AccessID id, Rights rights)
	{
		// Null removes the entry, so that ID falls back to the default again.
		if (rights == null)
			accessMap.remove(id);
		else
			accessMap.put(id, rights);
	}

	public void setDefaultRights(Rights defaultRights)
	{
		this.defaultRights = defaultRights;
	}
}
