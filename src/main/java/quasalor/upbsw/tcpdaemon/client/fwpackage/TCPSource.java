/*
 * Source bound to a protocol client under a package name, with no local file access: open and
 * close do nothing, getFileList returns null, and every read or write throws IOException. The
 * stored client is handed out through getClient.
 */
package quasalor.upbsw.tcpdaemon.client.fwpackage;

import java.io.IOException;
import java.io.InputStream;

import quasalor.firmwarepackage.source.Source;
import quasalor.protocol.client.lw3.QuasalorProtocolClient;

public class TCPSource extends Source
{
	private QuasalorProtocolClient client;

	public TCPSource(QuasalorProtocolClient client, String packageName)
	{
		super(packageName);
		this.client = client;
	}

	public QuasalorProtocolClient getClient()
	{
		return client;
	}

	@Override
	public void open() throws IOException {}

	@Override
	public String[] getFileList(boolean includeDirs) throws IOException
	{
		return null;
	}

	@Override
	public InputStream readFile(String file) throws IOException
	{
		throw new IOException("Not supported.");
	}

	@Override
	public byte[] readFileByteArray(String file) throws IOException
	{
		throw new IOException("Not supported.");
	}

	@Override
	public void writeFile(String file, InputStream is) throws IOException
	{
		throw new IOException("Not supported.");
	}

	@Override
	public void close() {}
}
