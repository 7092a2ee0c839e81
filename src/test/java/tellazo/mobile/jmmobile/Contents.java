/*
 * Serves a temporary folder over HTTP on a free localhost port and builds documents in the binary
 * layouts the player reads. Files written with put are served by their path under url; missing
 * ones get a 404, and delay slows each 1 KB chunk so a test can interrupt a download. The builders
 * nest: table encodes rows, jmm joins tables under a header, and ijm writes an index. All of them
 * write through DataOutputStream, so strings carry a two-byte length and ints are big-endian.
 */
package tellazo.mobile.jmmobile;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** A folder of contents served over HTTP on localhost, and builders for the .jmm and .ijm formats. */
public final class Contents {
	public final File folder;
	public final HttpServer server;
	public final String url;
	/** Milliseconds to wait between the kilobytes of a response. */
	public volatile int delay;

	public Contents() throws IOException {
		folder = Files.createTempDirectory("contents").toFile();
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", this::serve);
		server.start();
		url = "http://localhost:" + server.getAddress().getPort() + "/";
	}

	private void serve(HttpExchange exchange) throws IOException {
		// The leading slash is dropped so the path resolves inside folder.
		File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		// The full length is sent first, so the client knows the size even while chunks are
		// delayed.
		exchange.sendResponseHeaders(200, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			// A 2500-byte file goes out as 1024, 1024 and 452 bytes, each flushed before the
			// pause.
			for (int i = 0; i < data.length; i += 1024) {
				out.write(data, i, Math.min(1024, data.length - i));
				out.flush();
				if (delay > 0) {
					Thread.sleep(delay);
				}
			}
		} catch (InterruptedException | IOException e) {
			// the client went away
		}
		exchange.close();
	}

	public void put(String path, byte[] data) throws IOException {
		File file = new File(folder, path);
		// Parent folders are created for paths such as Res/pic.png.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}

	public void stop() {
		server.stop(0);
		Phone.delete(folder);
	}

	public static byte[] png(int width, int height, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** An index: title, home address and (name, .jmm address) entries. */
	public static byte[] ijm(String title, String home, String... entries) throws IOException {
		ByteArrayOutputStream index = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(index);
		out.writeUTF(title);
		out.writeUTF(home);
		// Entries come in pairs, so four strings give a count of 2.
		out.writeInt(entries.length / 2);
		for (String entry : entries) {
			out.writeUTF(entry);
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// The index is prefixed with its own byte length as an int.
		new DataOutputStream(file).writeInt(index.size());
		index.writeTo(file);
		return file.toByteArray();
	}

	/** A table: each row starts with the marker, then its cells. */
	public static byte[] table(String tag, String marker, String[]... rows) throws IOException {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(payload);
		for (String[] row : rows) {
			out.writeUTF(marker);
			for (String cell : row) {
				out.writeUTF(cell);
			}
		}
		// _EFP ends the rows; the record is the tag, the payload's size and the payload.
		out.writeUTF("_EFP");
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		DataOutputStream rec = new DataOutputStream(record);
		rec.writeUTF(tag);
		rec.writeInt(payload.size());
		payload.writeTo(record);
		return record.toByteArray();
	}

	/** A version 'A' document: header (size, layout type, background, scene image) and tables. */
	public static byte[] jmm(int width, int height, int type, int background, String scene, byte[]... tables) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] table : tables) {
			body.write(table);
		}
		// _EOD follows the last table, and the body's size goes into the header ahead of it.
		new DataOutputStream(body).writeUTF("_EOD");
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(file);
		out.writeByte('G');
		out.writeByte('A');
		out.writeShort(width);
		out.writeShort(height);
		out.writeByte(type);
		out.writeInt(background);
		out.writeUTF(scene);
		out.writeInt(body.size());
		body.writeTo(file);
		return file.toByteArray();
	}

	/** The variables, actions, layers and timeline tables of a document. */
	public static byte[] jmm(String[][] variables, String[][] actions, String[][] layers, String[][] timeline) throws IOException {
		// Every document built here is 176 by 208 with layout type 0, a white background and no
		// scene image.
		return jmm(176, 208, 0, 0xFFFFFF, "", table("_V", "_V_I", variables), table("_C", "_C_I", actions),
				table("_S", "_S_I", layers), table("_T", "_T_I", timeline));
	}
}
