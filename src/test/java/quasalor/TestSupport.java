package quasalor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Starts the packaged program as users do ({@code java -jar target/upbsw.jar ...}), starts the
 * stand-ins of stubs/, and builds .lfp packages from the folders under src/test/resources/packages.
 */
public final class TestSupport
{
	public static final Path JAR = Paths.get("target", "upbsw.jar").toAbsolutePath();
	public static final Path STUBS = Paths.get("target", "test-classes").toAbsolutePath();
	private static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
	
	private TestSupport()
	{
	}
	
	/** Exit code and everything the program printed. */
	public static final class Result
	{
		public final int exitCode;
		public final String output;
		
		Result(int exitCode, String output)
		{
			this.exitCode = exitCode;
			this.output = output;
		}
		
		@Override
		public String toString()
		{
			return "exit " + exitCode + ":\n" + output;
		}
	}
	
	/**
	 * Runs {@code java [jvmOptions] -jar target/upbsw.jar args} to its end.
	 */
	public static Result run(List<String> jvmOptions, long timeoutSeconds, String... args) throws IOException, InterruptedException
	{
		return run(Map.of(), jvmOptions, timeoutSeconds, args);
	}
	
	/**
	 * As run(jvmOptions, timeoutSeconds, args), with these environment variables added.
	 */
	public static Result run(Map<String, String> environment, List<String> jvmOptions, long timeoutSeconds, String... args) throws IOException, InterruptedException
	{
		final List<String> command = new ArrayList<>();
		command.add(JAVA);
		command.addAll(jvmOptions);
		command.add("-jar");
		command.add(JAR.toString());
		command.addAll(Arrays.asList(args));
		final ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().putAll(environment);
		final Process process = builder.start();
		process.getOutputStream().close();
		final byte[][] output = new byte[1][];
		final Thread reader = new Thread(() -> {
			try
			{
				output[0] = process.getInputStream().readAllBytes();
			}
			catch(IOException e)
			{
				output[0] = e.toString().getBytes(StandardCharsets.UTF_8);
			}
		});
		reader.start();
		if(!process.waitFor(timeoutSeconds, TimeUnit.SECONDS))
		{
			process.destroyForcibly().waitFor();
		}
		reader.join();
		return new Result(process.exitValue(), new String(output[0], StandardCharsets.UTF_8));
	}
	
	public static Result run(String... args) throws IOException, InterruptedException
	{
		return run(List.of(), 120, args);
	}
	
	/**
	 * Starts a stand-in of stubs/ and waits until it prints its "READY" line. Its later output
	 * goes to this process's standard output.
	 */
	public static Process startStub(String mainClass, String... args) throws IOException
	{
		final List<String> command = new ArrayList<>(List.of(JAVA, "-cp", STUBS + java.io.File.pathSeparator + JAR, mainClass));
		command.addAll(Arrays.asList(args));
		final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		String line;
		while((line = reader.readLine()) != null && !line.startsWith("READY"))
		{
			System.out.println(mainClass + ": " + line);
		}
		if(line == null)
		{
			throw new IOException(mainClass + " ended before it was ready");
		}
		final Thread echo = new Thread(() -> reader.lines().forEach(l -> System.out.println(mainClass + ": " + l)));
		echo.setDaemon(true);
		echo.start();
		return process;
	}
	
	/**
	 * Starts {@code java [jvmOptions] -jar target/upbsw.jar tcp_server} in the folder dir, with its
	 * output in dir/server.out, and waits until it accepts connections on TCP 6107.
	 */
	public static Process startServer(List<String> jvmOptions, Path dir) throws IOException, InterruptedException
	{
		final List<String> command = new ArrayList<>(List.of(JAVA));
		command.addAll(jvmOptions);
		command.addAll(List.of("-jar", JAR.toString(), "tcp_server"));
		final Process server = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
			.redirectOutput(dir.resolve("server.out").toFile()).start();
		for(int i = 0; i < 300; i++)
		{
			try(Socket probe = new Socket("127.0.0.1", 6107))
			{
				return server;
			}
			catch(IOException e)
			{
				Thread.sleep(100);
			}
		}
		throw new IOException("tcp_server did not listen on TCP 6107");
	}
	
	/**
	 * Zips the folder src/test/resources/packages/{name} (fu_config.xml at its root) into
	 * {dir}/{name}.lfp.
	 */
	public static Path lfp(String name, Path dir) throws IOException
	{
		final Path source = Paths.get("src", "test", "resources", "packages", name);
		final Path target = dir.resolve(name + ".lfp");
		try(OutputStream out = Files.newOutputStream(target); ZipOutputStream zip = new ZipOutputStream(out);
			Stream<Path> files = Files.walk(source))
		{
			for(Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
			{
				zip.putNextEntry(new ZipEntry(source.relativize(file).toString().replace('\\', '/')));
				Files.copy(file, zip);
				zip.closeEntry();
			}
		}
		return target;
	}
}
