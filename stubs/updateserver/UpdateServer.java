// A small working stand-in for the publisher's update server (loopback only), for tests and local runs.
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.*;
import java.util.zip.GZIPOutputStream;

/**
 * Serves /app, /books and /pages from app.txt, books.txt and pages.txt in DataDir. The files are
 * read on every request, so tests may swap them while the server runs. Dates are
 * 'yyyy-MM-dd HH:mm:ss' and are compared as plain strings.
 */
public class UpdateServer {
	static final Charset CP1256 = Charset.forName("windows-1256");
	final int Port;
	final File DataDir;
	HttpServer Server;

	public UpdateServer(int Port, File DataDir) {
		this.Port = Port;
		this.DataDir = DataDir;
	}

	public void Start() {
		try {
			Server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Server.createContext("/", this::Handle);
		Server.start();
	}

	public void Stop() {
		if (Server != null)
			Server.stop(0);
		Server = null;
	}

	void Handle(HttpExchange Ex) throws IOException {
		try {
			Map<String, String> Query = ParseQuery(Ex.getRequestURI().getRawQuery());
			String Since = Query.getOrDefault("date", "");
			switch (Ex.getRequestURI().getPath()) {
				case "/app" -> Send(Ex, "text/plain; charset=UTF-8", Files.readAllBytes(new File(DataDir, "app.txt").toPath()));
				case "/books" -> Send(Ex, "text/plain; charset=UTF-8", HandleBooks(Since).getBytes(StandardCharsets.UTF_8));
				case "/pages" -> Send(Ex, "application/octet-stream", HandlePages(Since));
				default -> Ex.sendResponseHeaders(404, -1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Ex.sendResponseHeaders(500, -1);
		} finally {
			Ex.close();
		}
	}

	String HandleBooks(String Since) throws IOException {
		StringBuilder Sb = new StringBuilder();
		for (String Line : ReadLines("books.txt"))
			if (Line.startsWith("<pb:Book ") && IsLater(Attr(Line, "Date"), Since))
				Sb.append(Line).append('\n');
		return Sb.toString();
	}

	/**
	 * Gzipped windows-1256 lines joined by CRLF (each line, the last included, ends with CRLF, as
	 * the app counts them). Page blocks whose Date is later than Since are sent; each header gains
	 * New, TotalLen (byte length of the whole uncompressed stream) and SDate (latest Date in the file).
	 */
	byte[] HandlePages(String Since) throws IOException {
		List<String> Lines = ReadLines("pages.txt");
		String SDate = "";
		for (String Line : Lines)
			if (Line.startsWith("<pb:Page ") && Attr(Line, "Date").compareTo(SDate) > 0)
				SDate = Attr(Line, "Date");
		StringBuilder Sb = new StringBuilder();
		int Heads = 0;
		boolean Keep = false;
		for (String Line : Lines) {
			if (Line.startsWith("<pb:Page ")) {
				Keep = IsLater(Attr(Line, "Date"), Since);
				if (!Keep)
					continue;
				int End = Line.lastIndexOf('>');
				String New = IsLater(Attr(Line, "Created"), Since) ? "1" : "0";
				Line = Line.substring(0, End) + " New=\"" + New + "\"\u0001 SDate=\"" + SDate + "\"" + Line.substring(End);
				Heads++;
			} else if (!Keep)
				continue;
			Sb.append(Line).append("\r\n");
		}
		// Without the marker bytes, plus the TotalLen attributes, whose own length depends on N.
		long Base = Sb.toString().getBytes(CP1256).length - Heads, Total = Base;
		for (int i = 0; i < 3; i++)
			Total = Base + Heads * (12 + String.valueOf(Total).length());
		String Text = Sb.toString().replace("\u0001", " TotalLen=\"" + Total + "\"");
		ByteArrayOutputStream Bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream Gz = new GZIPOutputStream(Bytes)) {
			Gz.write(Text.getBytes(CP1256));
		}
		return Bytes.toByteArray();
	}

	static boolean IsLater(String Date, String Since) {
		return Since.isEmpty() || Date.compareTo(Since) > 0;
	}

	static String Attr(String Line, String Name) {
		Matcher M = Pattern.compile(" " + Name + "=\"([^\"]*)\"").matcher(Line);
		return M.find() ? M.group(1) : "";
	}

	List<String> ReadLines(String Name) throws IOException {
		return Files.readAllLines(new File(DataDir, Name).toPath(), StandardCharsets.UTF_8);
	}

	static Map<String, String> ParseQuery(String Raw) {
		Map<String, String> Result = new HashMap<>();
		if (Raw != null)
			for (String Pair : Raw.split("&")) {
				int Eq = Pair.indexOf('=');
				if (Eq > 0)
					Result.put(URLDecoder.decode(Pair.substring(0, Eq), StandardCharsets.UTF_8), URLDecoder.decode(Pair.substring(Eq + 1), StandardCharsets.UTF_8));
			}
		return Result;
	}

	static void Send(HttpExchange Ex, String Type, byte[] Body) throws IOException {
		Ex.getResponseHeaders().set("Content-Type", Type);
		Ex.sendResponseHeaders(200, Body.length == 0 ? -1 : Body.length);
		try (OutputStream Os = Ex.getResponseBody()) {
			Os.write(Body);
		}
	}

	public static void main(String[] args) {
		int Port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File Dir = new File(args.length > 1 ? args[1] : "stubs/data");
		new UpdateServer(Port, Dir).Start();
		System.out.println("UpdateServer on http://127.0.0.1:" + Port + " serving " + Dir);
	}
}
