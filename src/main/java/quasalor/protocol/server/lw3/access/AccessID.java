package quasalor.protocol.server.lw3.access;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Identifies one client connection. Every instance gets its own number, which toString gives as
 * digits, so it can be part of a node name. Equality is identity.
 */
public class AccessID
{
	private static final AtomicInteger counter = new AtomicInteger();
	private final int id;

	public AccessID()
	{
		id = counter.incrementAndGet();
	}

	@Override
	public String toString()
	{
		return Integer.toString(id);
	}
}
