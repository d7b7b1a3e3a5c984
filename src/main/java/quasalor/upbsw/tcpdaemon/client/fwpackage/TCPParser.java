/*
 * Builds a firmware package model by querying a remote tree through the protocol client.
 * parseGeneral calls the package information method, refines each file and then each device by
 * index, and walks the child tree under the base path into FirmwarePackageNode objects.
 * parseDevice asks the server for a device node's alias and walks only that subtree, so it leaves
 * the package information null. Each node is named by its alias with any index suffix removed,
 * while tcpAliases keeps the full server alias for each node. The client, information, root node
 * and alias map are shared by the private methods, and reset clears them before every parse and
 * after any failure.
 */
package quasalor.upbsw.tcpdaemon.client.fwpackage;

import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import quasalor.firmwarepackage.DefaultChangeListener;
import quasalor.firmwarepackage.attribute.FirmwarePackageAttribute;
import quasalor.firmwarepackage.information.DeviceInformation;
import quasalor.firmwarepackage.information.FileInformation;
import quasalor.firmwarepackage.information.MutableDeviceInformation;
import quasalor.firmwarepackage.information.MutableFileInformation;
import quasalor.firmwarepackage.information.MutablePackageInformation;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.protocol.client.lw3.QuasalorProtocolClient;
import quasalor.protocol.client.lw3.Path;
import quasalor.protocol.client.lw3.command.Command;
import quasalor.protocol.client.lw3.exception.InvalidResponseException;
import quasalor.protocol.client.lw3.exception.UnexpectedResponseException;
import quasalor.protocol.client.lw3.response.MethodOutput;
import quasalor.protocol.client.lw3.response.Response;
import quasalor.protocol.client.lw3.response.TreeResponse;

class TCPParser
{
	// Package properties
	private static final String NODE_ROOT = "PACKAGE";

	// Methods, attributes
	private static final String METH_PACKAGE_INFO = "getPackageInformation";
	/**
	 * Each method name below is called on the base path with a single index or identifier
	 * argument.
	 */
	private static final String METH_DEVICE_INFO = "getDeviceInformation";
	private static final String METH_FILE_INFO = "getFileInformation";
	private static final String METH_DEVICE_NODE = "getDeviceNode";

	/**
	 * Firmware package TCP daemon specific alias index pattern. (e.g. NODE_i1)
	 */
	public static final String NODE_ALIAS_INDEX_REGEX = "_i\\d+$";

	// Instances
	private QuasalorProtocolClient client;

	// Elements
	private MutablePackageInformation info;
	private FirmwarePackageNode node;

	// TCP specific aliases
	private HashMap<FirmwarePackageNode, String> tcpAliases;

	/**
	 * Parses the general package.
	 * @param client Client
	 * @param basePath Base path
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws InvalidResponseException
	 * @throws UnexpectedResponseException
	 */
	public void parseGeneral(QuasalorProtocolClient client, Path basePath, DefaultChangeListener listener) throws IOException, InterruptedException, InvalidResponseException, UnexpectedResponseException
	{
		// Clearing first keeps the results of an earlier parse from surviving; the client is
		// assigned afterwards because reset nulls it.
		reset();

		this.client = client;

		try
		{
			getPackageInfo(basePath);

			node = new FirmwarePackageNode(NODE_ROOT);
			node.addChangeListener(listener);
			tcpAliases = new HashMap<FirmwarePackageNode, String>();
			// The root's alias entry is the fixed root name rather than a name reported by the
			// server.
			tcpAliases.put(node, NODE_ROOT);
			getPackageNode(basePath);
		}
		catch(Exception e)
		{
			// Partial results are dropped so every getter returns null after a failed parse; the
			// exception is then rethrown unchanged.
			reset();
			throw e;
		}
	}

	/**
	 * Parses the device package.
	 * @param client Client
	 * @param basePath Base path
	 * @param device Device identifier
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws InvalidResponseException
	 * @throws UnexpectedResponseException
	 */
	public void parseDevice(QuasalorProtocolClient client, Path basePath, String device, DefaultChangeListener listener) throws IOException, InterruptedException, InvalidResponseException, UnexpectedResponseException
	{
		reset();

		this.client = client;

		try
		{
			// The method output is taken as the device node's server alias, and the subtree at
			// basePath/alias becomes the root named "DEVICE".
			Response rsp = sendCommand(Command.callMethod(basePath, METH_DEVICE_NODE, device));

			if(rsp instanceof MethodOutput)
			{
				String tcpAlias = ((MethodOutput) rsp).getOutput();

				node = new FirmwarePackageNode("DEVICE");
				node.addChangeListener(listener);
				tcpAliases = new HashMap<FirmwarePackageNode, String>();
				tcpAliases.put(node, tcpAlias);
				getPackageNode(basePath.getChildNode(tcpAlias));
			}
			else
			{
				throw new UnexpectedResponseException(rsp);
			}
		}
		catch(Exception e)
		{
			reset();
			throw e;
		}
	}

	/**
	 * Resets all elements
	 */
	public void reset()
	{
		client = null;
		node = null;
		info = null;
		tcpAliases = null;
	}

	/**
	 * Returns the package information.
	 * @return Package information
	 */
	public MutablePackageInformation getInformation()
	{
		return info;
	}

	/**
	 * Returns the package node.
	 * @return Package node
	 */
	public FirmwarePackageNode getNode()
	{
		return node;
	}

	/**
	 * Returns the TCP daemon specific aliases.
	 * @return Aliases
	 */
	public HashMap<FirmwarePackageNode, String> getAliases()
	{
		return tcpAliases;
	}

	private Response sendCommand(Command command) throws IOException, InterruptedException, InvalidResponseException
	{
		// After reset the client is null, so a call made at that point fails as a closed
		// connection.
		if(client == null)
			throw new IOException("Connection closed!");

		return client.sendAndReceive(command);
	}

	/**
	 * The package summary is parsed first, giving the file and device counts that the loops below
	 * iterate.
	 */
	private void getPackageInfo(Path path) throws IOException, InterruptedException, InvalidResponseException, UnexpectedResponseException
	{
		Response rsp = sendCommand(Command.callMethod(path, METH_PACKAGE_INFO));

		if(rsp instanceof MethodOutput)
		{
			info = MutablePackageInformation.convertFromString(((MethodOutput)rsp).getOutput());

			// Files are refreshed before devices, so the file-name lookup in getDeviceInfo runs
			// against entries already put in place by getFilesInfo.
			for (int i = 0; i < info.getFileCount(); i++)
			{
				getFilesInfo(path,i);
			}
			for (int i = 0; i < info.getDeviceCount(); i++)
			{
				getDeviceInfo(path,i);
			}
		}
		else
		{
			throw new UnexpectedResponseException(rsp);
		}
	}

	private void getDeviceInfo(Path path, int deviceIndex) throws IOException, InterruptedException, InvalidResponseException, UnexpectedResponseException
	{
		Response rsp = sendCommand(Command.callMethod(path, METH_DEVICE_INFO, Integer.toString(deviceIndex)));

		if(rsp instanceof MethodOutput)
		{
			// The device at the same index is swapped for the freshly parsed one once its firmware
			// list is relinked.
			DeviceInformation oldDevice = info.getDevice(deviceIndex);
			MutableDeviceInformation newDevice = MutableDeviceInformation.convertFromString(((MethodOutput)rsp).getOutput());

			// Replace to unique device file
			for (int i = 0; i < newDevice.getFirmwareCount(); i++)
			{
				// Each firmware entry is replaced by the package's file of the same name, so the
				// device and the package share file objects; entries with no matching name stay as
				// parsed.
				FileInformation oldFile = newDevice.getFirmware(i);
				FileInformation newFile = info.getFile(oldFile.getFile());

				if(newFile != null)
					newDevice.replaceAllFirmware(oldFile, newFile);
			}

			info.replaceDevice(oldDevice, newDevice);
		}
		else
		{
			throw new UnexpectedResponseException(rsp);
		}
	}

	private void getFilesInfo(Path path, int fileIndex) throws IOException, InterruptedException, InvalidResponseException, UnexpectedResponseException
	{
		Response rsp = sendCommand(Command.callMethod(path, METH_FILE_INFO, Integer.toString(fileIndex)));

		if(rsp instanceof MethodOutput)
		{
			FileInformation oldFile = info.getFile(fileIndex);
			MutableFileInformation newFile = MutableFileInformation.convertFromString(((MethodOutput)rsp).getOutput());

			info.replaceAllFile(oldFile, newFile);
		}
		else
		{
			throw new UnexpectedResponseException(rsp);
		}
	}

	/**
	 * Properties of the base node become attributes of the root, and each child node is added and
	 * walked recursively through getNode.
	 */
	private void getPackageNode(Path path) throws IOException, InterruptedException, InvalidResponseException, UnexpectedResponseException
	{
		Response rsp = sendCommand(Command.getChildren(path));

		if(rsp instanceof TreeResponse)
		{
			TreeResponse tree = (TreeResponse) rsp;

			// Properties
			for (int i = 0; i < tree.getPropertyCount(); i++)
			{
				String alias = tree.getProperty(i).getAlias();
				String value = tree.getProperty(i).getValue();

				node.addAttribute(FirmwarePackageAttribute.createAttributeAnyway(alias, value, node));
			}

			// Nodes
			for (int i = 0; i < tree.getNodeCount(); i++)
			{
				String alias = tree.getNode(i).getAlias();

				// Device subtrees are left out here because parseDevice walks them on their own;
				// the test ignores case, so "Device_i1" is skipped too.
				if(alias.toUpperCase().startsWith("DEVICE"))
					continue;

				// For example a child alias "FILE_i2" makes a node named "FILE", while "FILE_i2"
				// is stored in tcpAliases so the server path can be rebuilt.
				FirmwarePackageNode child = new FirmwarePackageNode(getAliasWithoutIndex(alias));

				node.addNode(child);
				tcpAliases.put(child, alias);
				getNode(child, path.getChildNode(alias));
			}
		}
		else
		{
			throw new UnexpectedResponseException(rsp);
		}
	}

	/**
	 * Works like getPackageNode but on the node passed in, which hides the field, and without the
	 * device filter; one children request is sent per node, recursing as deep as the tree.
	 */
	private void getNode(FirmwarePackageNode node, Path path) throws IOException, InterruptedException, InvalidResponseException, UnexpectedResponseException
	{
		Response rsp = sendCommand(Command.getChildren(path));

		if(rsp instanceof TreeResponse)
		{
			TreeResponse tree = (TreeResponse) rsp;

			// Properties
			for (int i = 0; i < tree.getPropertyCount(); i++)
			{
				String alias = tree.getProperty(i).getAlias();
				String value = tree.getProperty(i).getValue();

				node.addAttribute(FirmwarePackageAttribute.createAttributeAnyway(alias, value, node));
			}

			// Nodes
			for (int i = 0; i < tree.getNodeCount(); i++)
			{
				String alias = tree.getNode(i).getAlias();

				FirmwarePackageNode child = new FirmwarePackageNode(getAliasWithoutIndex(alias));

				node.addNode(child);
				tcpAliases.put(child, alias);
				getNode(child, path.getChildNode(alias));
			}
		}
		else
		{
			throw new UnexpectedResponseException(rsp);
		}
	}

	/**
	 * Cuts a trailing "_i" plus digits, so "NODE_i12" gives "NODE", while "NODE_i" and "NODE_x1"
	 * are returned unchanged.
	 */
	private String getAliasWithoutIndex(String alias)
	{
		String ret = alias;
		Matcher matcher = Pattern.compile(NODE_ALIAS_INDEX_REGEX).matcher(ret);

		if(matcher.find())
			ret = ret.substring(0,matcher.start());

		return ret;
	}
}
