// Stand-in for the runtime's File, written for this program: the app folder and text files in it.
package anywheresoftware.b4a.objects.streams;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class File {
	public String getDirApp() {
		return System.getProperty("user.dir");
	}

	public boolean Delete(String dir, String name) {
		return new java.io.File(dir, name).delete();
	}

	public OutputStreamWrapper OpenOutput(String dir, String name, boolean append) throws IOException {
		return new OutputStreamWrapper(new FileOutputStream(new java.io.File(dir, name), append));
	}

	public static class OutputStreamWrapper {
		private final OutputStream out;

		OutputStreamWrapper(OutputStream out) {
			this.out = out;
		}

		public OutputStream getObject() {
			return out;
		}
	}

	public static class TextWriterWrapper {
		private Writer writer;

		public void Initialize(OutputStream out) {
			writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		}

		public void WriteLine(String text) throws IOException {
			writer.write(text + "\n");
		}

		public void Close() throws IOException {
			writer.close();
		}
	}
}
