/*
 * Runs an external command and collects its output as lines. stdout and stderr are drained at the
 * same time on a shared cached thread pool, and a latch counted down by both readers tells exec
 * when every line is stored. stderr lines are appended after all stdout lines, not interleaved
 * with them.
 */
package com.bytedance.mira.plugin.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RuntimeUtil {

	private static ExecutorService sExecutor = Executors.newCachedThreadPool();

	public static String exec2Str(String execStr) {
		StringBuilder builder = new StringBuilder();
		// Every line, including the last, ends with a newline.
		List<String> lines = exec(execStr);
		for (String line : lines) {
			builder.append(line).append("\n");
		}
		return builder.toString();
	}

	public static List<String> exec(String execStr) {
		try {
			// Runtime.exec splits the string on whitespace, so arguments that contain spaces
			// cannot be quoted.
			Process ps = Runtime.getRuntime().exec(execStr);

			final List<String> stdLines = new LinkedList<String>();
			final List<String> errorLines = new LinkedList<String>();

			final CountDownLatch cDLatch = new CountDownLatch(2);

			// Reading both streams before waitFor keeps the process from blocking on a full pipe
			// buffer.
			fetchInputStreamData(stdLines, ps.getInputStream(), cDLatch);
			fetchInputStreamData(errorLines, ps.getErrorStream(), cDLatch);

			ps.waitFor();
			// Waiting on the latch makes both readers' list writes visible here before the lists
			// are merged.
			cDLatch.await();

			stdLines.addAll(errorLines);
			ps.destroy();
			return stdLines;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static Executor getCachedExecutor() {
		return sExecutor;
	}

	private static void fetchInputStreamData(final List<String> lines, final InputStream inputStream,
			final CountDownLatch cDLatch) {
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
				try {
					String line;
					while ((line = br.readLine()) != null) {
						lines.add(line);
					}
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				cDLatch.countDown();
			}
		});
	}
}
