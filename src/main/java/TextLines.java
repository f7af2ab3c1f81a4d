import java.io.DataInputStream;
import java.io.IOException;

/** Lines of text read from a pack: a short count, then each line as UTF. */
final class TextLines {
	int count;
	private String[] lines;

	TextLines(DataInputStream in) throws IOException {
		lines = new String[count = in.readShort()];
		for (int i = 0; i < count; i++) {
			lines[i] = in.readUTF();
		}
	}

	String line(int i) {
		return lines[i];
	}
}
