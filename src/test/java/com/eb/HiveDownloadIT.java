/*
 * Integration tests that launch the built jar as a separate process, send its merged output to a
 * temporary file and check exit codes, printed text and the files written for each query. One test
 * calls HiveDownload.run in-process instead, to catch the UserConfigException directly. The jar
 * path is relative, so the tests assume the working directory holds target/hivedownload.jar.
 */
package com.eb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eb.exceptions.UserConfigException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the packaged program as its users do; the download needs the stand-ins of stubs/start.sh.
 */
public class HiveDownloadIT {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Run target/hivedownload.jar in its own process
	 * @param out gets what it prints
	 * @param args program arguments
	 * @return exit code
	 */
	private int run(File out, String... args) throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<>(Arrays.asList("java", "-jar", "target/hivedownload.jar"));
		cmd.addAll(Arrays.asList(args));
		// Merging stderr into the file lets the tests search log lines from either stream; waitFor
		// blocks until the process exits and returns its code.
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start().waitFor();
	}

	private String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void wrongArgumentCountPrintsUsage() throws Exception {
		File out = tmp.newFile();
		// A single argument is fewer than the two required, so the program prints usage and exits
		// with 1.
		assertEquals(1, run(out, "select 1"));
		assertEquals("Usage: HiveDownload <hqls> <paths> [<separator>]\n", read(out));
	}

	@Test
	public void mismatchedCountsRunNoQuery() throws Exception {
		File f = new File(tmp.getRoot(), "f");
		try {
			// Two ';'-separated queries but only one path makes the counts differ.
			new HiveDownload().run("select 1;select 2", f.getPath());
			fail();
		} catch (UserConfigException e) {
			assertEquals("Hive sql list don't match with download path list", e.getMessage());
		}
		// The file never being created shows the count check happens before any query runs.
		assertFalse(f.exists());
	}

	@Test
	public void downloadsEachQueryToItsFile() throws Exception {
		File out = tmp.newFile(), f1 = new File(tmp.getRoot(), "f1"), f2 = new File(tmp.getRoot(), "f2");
		// With no separator argument the rows are expected with '|'; a NULL column is written as
		// the text null, and stack(2, ...) yields two rows.
		assertEquals(0, run(out, "select 1, 'a', cast(null as string);select stack(2, 1,'x', 2,'y')", f1 + ";" + f2));
		assertEquals("1|a|null\n", read(f1));
		assertEquals("1|x\n2|y\n", read(f2));
		String log = read(out);
		assertTrue(log.contains("Closing org.apache.hive.jdbc.HiveConnection"));
		assertFalse(log.contains("Error while cleaning up"));

		// The out file and f1 are reused; the expected single line shows f1 is overwritten, not
		// appended, and the third argument switches the separator to ','.
		assertEquals(0, run(out, "select 1, 'a', cast(null as string)", f1.getPath(), ","));
		assertEquals("1,a,null\n", read(f1));
	}
}
