/*
 * Runs an external command to completion and returns its standard output. Stdout and stderr are
 * drained on two background threads so the child cannot stall on a full pipe. A non-zero exit code
 * becomes a ProcessErrorException carrying the captured stdout; stderr is read but not returned.
 */
package quasalor.utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Process {

    /**
     * Runs command on command line with return status check
     *
     * @param cmd command to run
     * @return process stdout
     * @throws IOException          if error occurs
     * @throws InterruptedException if error occurs
     */
    public static String runCommand(String cmd) throws IOException, InterruptedException, ProcessErrorException {
        String ret = "";
        // exec(String) splits cmd on whitespace and does not honour quotes, so an argument
        // containing spaces becomes several arguments.
        java.lang.Process p = Runtime.getRuntime().exec(cmd);
        // Closing stdin at once gives the child end-of-file if it tries to read input, instead of
        // leaving it waiting.
        p.getOutputStream().close();

        ProcessResultReader stdout = new ProcessResultReader(p.getInputStream());
        stdout.setName("Process result reader thread");
        stdout.start();
        ProcessResultReader stderr = new ProcessResultReader(p.getErrorStream());
        stderr.setName("Process error reader thread");
        stderr.start();

        int exitValue = p.waitFor();
        // wait until the whole output has been read
        stdout.join();
        stderr.join();
        // The output is returned only on exit code 0; for example, exit code 1 throws and includes
        // stdout in the exception message.
        if (exitValue == 0) {
            ret = stdout.toString();
        } else {
            throw new ProcessErrorException("Command \"" + cmd + "\" resulted in error and returned: " + exitValue, stdout.toString());
        }

        return ret;
    }

    private static class ProcessResultReader extends Thread {
        final InputStream is;
        final StringBuilder sb;

        public ProcessResultReader(final InputStream is) {
            this.is = is;
            this.sb = new StringBuilder();
        }

        @Override
        public void run() {
            // readLine strips line terminators and a "\n" is appended after every line, so the
            // output "a\r\nb" is captured as "a\nb\n".
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
                String line = null;
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } catch (IOException e) {
                // A read failure is appended to the captured text instead of being thrown, so the
                // caller sees it as part of the output.
                sb.append("\nException occured while executing console command.\n");
                sb.append(e.getMessage());
            }
        }

        @Override
        public String toString() {
            return sb.toString();
        }
    }

    public static class ProcessErrorException extends Exception {
        private String brief;
        private String details;

        public ProcessErrorException(String brief, String details) {
            // The message joins brief and details with a newline; when details is null, only brief
            // is used.
            super(details == null ? brief : (brief + "\n" + details));
            this.brief = brief;
            this.details = details;
        }

        public String getBrief() {
            return brief;
        }

        public String getDetials() {
            return details;
        }
    }
}
