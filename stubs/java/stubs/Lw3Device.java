package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import quasalor.protocol.server.lw3.QuasalorProtocolProcessor;
import quasalor.protocol.server.lw3.access.AccessID;
import quasalor.protocol.server.lw3.event.ChangedEvent;
import quasalor.protocol.server.lw3.event.CreatedEvent;
import quasalor.protocol.server.lw3.event.DeletedEvent;
import quasalor.protocol.server.lw3.event.EventListener;
import quasalor.protocol.server.lw3.event.RenamedEvent;
import quasalor.protocol.server.lw3.tree.Method;
import quasalor.protocol.server.lw3.tree.MethodException;
import quasalor.protocol.server.lw3.tree.Node;
import quasalor.protocol.server.lw3.tree.Property;

/**
 * Stand-in for a device answering LW3 on TCP 6107: not part of the product; it takes the place of
 * a real device for UPBS scripts (stm32upb --script) in the tests and the README.
 * <p>
 * Usage: {@code java -cp target/test-classes:target/upbsw.jar stubs.Lw3Device PRODUCT_NAME}
 * <p>
 * It listens on 127.0.0.1:6107 and prints "READY" once it listens. Each line "nnnn#COMMAND" is
 * answered by the program's own LW3 server classes (QuasalorProtocolProcessor) from this tree:
 * <ul>
 * <li>/SYS.ProductName (read-only): PRODUCT_NAME;</li>
 * <li>/SYS.Counter (read-write integer): 0 at start;</li>
 * <li>/SYS:add(n): adds n to Counter and answers the new value.</li>
 * </ul>
 */
public class Lw3Device
{
	public static void main(String[] args) throws IOException
	{
		if(args.length != 1)
		{
			System.out.println("usage: Lw3Device PRODUCT_NAME");
			System.exit(2);
		}
		final Node root = new Node("");
		final Node sys = root.addNode("SYS");
		sys.addProperty("ProductName", args[0], true);
		final Property counter = sys.addProperty(Property.createIntegerProperty("Counter", 0, false));
		sys.addMethod(new Method("add")
		{
			@Override
			public String getDescription(Node device)
			{
				return "Adds the argument to Counter";
			}

			@Override
			public String call(Node device, String[] args, AccessID id) throws MethodException
			{
				checkArgumentCount(args, 1);
				final int value = Integer.parseInt(counter.getValue()) + convertArgumentToInt(args[0]);
				counter.setValue(Integer.toString(value));
				return Integer.toString(value);
			}
		});
		final QuasalorProtocolProcessor processor = new QuasalorProtocolProcessor(root);

		final ServerSocket server = new ServerSocket(6107, 5, InetAddress.getLoopbackAddress());
		System.out.println("READY LW3 " + args[0]);
		while(true)
		{
			final Socket client = server.accept();
			new Thread(() -> serve(processor, client)).start();
		}
	}

	/**
	 * Answers the lines of one client until it closes the connection.
	 */
	static void serve(QuasalorProtocolProcessor processor, Socket client)
	{
		final AccessID id = new AccessID();
		final EventListener events = new EventListener()
		{
			@Override
			public void reportCreatedEvent(CreatedEvent event)
			{
			}

			@Override
			public void reportDeletedEvent(DeletedEvent event)
			{
			}

			@Override
			public void reportRenamedEvent(RenamedEvent event)
			{
			}

			@Override
			public void reportChangedEvent(ChangedEvent event)
			{
			}
		};
		try(Socket socket = client;
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)))
		{
			final OutputStream out = socket.getOutputStream();
			String line;
			while((line = in.readLine()) != null)
			{
				final String signature = processor.checkSignature(line);
				if(signature != null)
				{
					line = processor.removeSignature(line);
				}
				final String answer = processor.processCommand(line, id, events);
				System.out.println(line);
				if(answer != null)
				{
					out.write(processor.addSignature(answer, signature).getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
}
