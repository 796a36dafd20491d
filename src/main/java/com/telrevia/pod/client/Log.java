package com.telrevia.pod.client;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Logging of the console to a file.
 */
public class Log {

	/**
	 * Copy everything written to System.out and System.err into the named file, appended, while
	 * the console still gets it.
	 */
	public static void initFileLogging(String fileName) throws IOException {
		OutputStream file = new FileOutputStream(fileName, true);
		System.setOut(new PrintStream(new Tee(System.out, file), true));
		System.setErr(new PrintStream(new Tee(System.err, file), true));
	}

	/**
	 * Writes each byte to the console stream and to the file shared by both Tees.
	 */
	private static class Tee extends OutputStream {
		private OutputStream console;
		private OutputStream file;

		Tee(OutputStream console, OutputStream file) {
			this.console = console;
			this.file = file;
		}

		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		public void write(byte[] b, int off, int len) throws IOException {
			console.write(b, off, len);
			synchronized (file) {
				file.write(b, off, len);
			}
		}

		public void flush() throws IOException {
			console.flush();
			file.flush();
		}
	} // end of class Tee
}
