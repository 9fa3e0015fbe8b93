package com.dralenia.peig.root.shell;

import com.dralenia.peig.root.exceptions.RootDeniedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A running shell process, sh or su for root, that takes commands on its input and answers on
 * its output. One shell of each kind is kept and handed out again while its process runs.
 */
public class Shell {

	/** Milliseconds a command may take; a root request can wait on the user's consent. */
	public static final int TIMEOUT = 5000;

	private static final String END = "--peig-shell-end--";
	/** Queued (as this very instance) when the shell's output ends. */
	private static final String CLOSED = new String("closed");

	private static Shell rootShell;
	private static Shell shell;

	private final Process process;
	private final Writer input;
	private final BlockingQueue<String> output = new LinkedBlockingQueue<String>();
	private volatile boolean closed;

	private Shell(String command) throws IOException {
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		input = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
		final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		Thread readerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						output.add(line);
					}
				} catch (IOException e) {
					// the process is gone
				}
				output.add(CLOSED);
			}
		}, "Shell " + command);
		readerThread.setDaemon(true);
		readerThread.start();
	}

	/**
	 * Starts su, or returns the root shell that runs already.
	 * @throws IOException when su can't be started
	 * @throws TimeoutException when su doesn't answer in time
	 * @throws RootDeniedException when su ends or runs without root
	 */
	public static synchronized Shell startRootShell() throws IOException, TimeoutException, RootDeniedException {
		if (rootShell == null || !rootShell.isRunning()) {
			rootShell = null;
			Shell su = new Shell("su");
			boolean root;
			try {
				root = su.isRootUser();
			} catch (IOException e) {
				su.close();
				throw new RootDeniedException("su ended: " + e.getMessage());
			} catch (TimeoutException e) {
				su.close();
				throw e;
			}
			if (!root) {
				su.close();
				throw new RootDeniedException("su gave no root");
			}
			rootShell = su;
		}
		return rootShell;
	}

	/**
	 * Starts sh, or returns the shell that runs already.
	 */
	public static synchronized Shell startShell() throws IOException {
		if (shell == null || !shell.isRunning()) {
			shell = new Shell("sh");
		}
		return shell;
	}

	/**
	 * Runs the command and returns the lines it wrote.
	 * @throws IOException when the shell has ended
	 * @throws TimeoutException when the command doesn't finish in {@link #TIMEOUT} ms
	 */
	public synchronized List<String> run(String command) throws IOException, TimeoutException {
		input.write(command + "\necho " + END + "\n");
		input.flush();
		List<String> lines = new ArrayList<String>();
		long deadline = System.currentTimeMillis() + TIMEOUT;
		while (true) {
			String line;
			try {
				line = output.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new TimeoutException("Interrupted: " + command);
			}
			if (line == null) {
				// a late answer would be taken for the next command's: this shell is done
				close();
				throw new TimeoutException("No answer: " + command);
			}
			if (line == CLOSED) {
				output.add(CLOSED);
				throw new IOException("Shell ended: " + command);
			}
			if (line.endsWith(END)) {
				// output without a final line break ends on the marker's line
				if (line.length() > END.length()) {
					lines.add(line.substring(0, line.length() - END.length()));
				}
				return lines;
			}
			lines.add(line);
		}
	}

	/**
	 * True when the shell runs as user id 0.
	 */
	public boolean isRootUser() throws IOException, TimeoutException {
		for (String line : run("id")) {
			if (line.contains("uid=0")) {
				return true;
			}
		}
		return false;
	}

	public boolean isRunning() {
		if (closed) {
			return false;
		}
		try {
			process.exitValue();
			return false;
		} catch (IllegalThreadStateException e) {
			return true;
		}
	}

	public void close() {
		closed = true;
		process.destroy();
	}
}
