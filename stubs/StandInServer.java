package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the forms server that the app talks to; that server is not available here, so this
 * one is written from the client's side alone, from the requests the app makes. It reads its data
 * folder (content.xml, forms/*.xml, files/*) on every request and keeps the submissions it receives
 * in its work folder (submissions/<recordId>_<submissionId>.xml), and the GPS breadcrumb batches
 * it accepts (breadcrumbs/<n>.xml).
 *
 *   java stubs/StandInServer.java <port> <dataFolder> [workFolder]
 *
 * The app's serverUrl is then http://localhost:<port>/am (any path works; "{serverUrl}" in the data
 * stands for the URL a request came to, and files are served under <serverUrl>/files/<name>).
 * It speaks plain HTTP/1.1 on a socket of its own: the client leaves characters such as '|' unescaped
 * in its URLs, which com.sun.net.httpserver refuses with 400.
 */
public class StandInServer {
	private static final Pattern FORM_ID = Pattern.compile("<Form\\b[^>]*?\\sid=\"([^\"]*)\"");
	private static final Pattern FIELD = Pattern.compile("<Field\\s[^>]*?templateId=\"([^\"]*)\"[^>]*?>\\s*<Value[^>]*?(?:/>|>(.*?)</Value>)", Pattern.DOTALL);

	private final ServerSocket m_socket;
	private final File m_dataDir;
	private final File m_submissionDir;
	private final File m_breadCrumbDir;
	private final Map<String, Integer> m_recordIds = new HashMap<String, Integer>();
	private final Map<String, TreeMap<Integer, byte[]>> m_segments = new HashMap<String, TreeMap<Integer, byte[]>>();
	// The push token each device last sent (androidPushToken), as a push service is told it.
	private final Map<String, String> m_pushTokens = new ConcurrentHashMap<String, String>();
	private int m_iLastRecordId;

	public static StandInServer start(int port, File dataDir, File workDir) throws IOException {
		return new StandInServer(port, dataDir, workDir);
	}

	public StandInServer(int port, File dataDir, File workDir) throws IOException {
		m_dataDir = dataDir;
		m_submissionDir = new File(workDir, "submissions");
		m_breadCrumbDir = new File(workDir, "breadcrumbs");
		m_submissionDir.mkdirs();
		// Submissions kept from an earlier run keep their record ids.
		for (String name : m_submissionDir.list()) {
			int id = Integer.parseInt(name.substring(0, name.indexOf('_')));
			m_recordIds.put(name.substring(name.indexOf('_') + 1, name.length() - 4), id);
			m_iLastRecordId = Math.max(m_iLastRecordId, id);
		}
		m_socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (!m_socket.isClosed()) {
				try {
					Socket socket = m_socket.accept();
					Thread thread = new Thread(() -> serve(socket));
					thread.setDaemon(true);
					thread.start();
				}
				catch (IOException e) {
					// Closed by stop().
				}
			}
		}, "StandInServer").start();
	}

	public int getPort() {
		return m_socket.getLocalPort();
	}

	public String getPushToken(String deviceId) {
		return m_pushTokens.get(deviceId);
	}

	public void stop() {
		try {
			m_socket.close();
		}
		catch (IOException e) {
			// Already closed.
		}
	}

	public static void main(String[] args) throws Exception {
		File workDir = args.length > 2 ? new File(args[2]) : Files.createTempDirectory("standin").toFile();
		StandInServer server = start(Integer.parseInt(args[0]), new File(args[1]), workDir);
		System.out.println("Stand-in server: http://localhost:" + server.getPort() + "/am (work folder " + workDir + ")");
	}

	// One request per connection: request line, headers, a Content-Length body; the answer closes it.
	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String[] request = line(in).split(" ");
			Map<String, String> headers = new HashMap<String, String>();
			for (String header = line(in); !header.isEmpty(); header = line(in))
				headers.put(header.substring(0, header.indexOf(':')).trim().toLowerCase(), header.substring(header.indexOf(':') + 1).trim());
			if ("100-continue".equalsIgnoreCase(headers.get("expect")))
				s.getOutputStream().write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
			new DataInputStream(in).readFully(body);
			String target = request[1];
			int query = target.indexOf('?');
			byte[][] answer = handle(query < 0 ? target : target.substring(0, query), query < 0 ? null : target.substring(query + 1),
					headers.get("host"), body);
			OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.1 " + new String(answer[0], StandardCharsets.US_ASCII) + "\r\nContent-Type: " + new String(answer[1], StandardCharsets.US_ASCII)
					+ "\r\nContent-Length: " + answer[2].length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			if (!"HEAD".equals(request[0]))
				out.write(answer[2]);
			out.flush();
		}
		catch (Exception e) {
			// A broken connection only ends itself.
		}
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int c = in.read(); c >= 0 && c != '\n'; c = in.read())
			if (c != '\r')
				out.write(c);
		return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	private static byte[][] answer(String status, String type, byte[] bytes) {
		return new byte[][]{status.getBytes(StandardCharsets.US_ASCII), type.getBytes(StandardCharsets.US_ASCII), bytes};
	}

	// Status, content type and body of the answer to one request.
	private byte[][] handle(String path, String rawQuery, String host, byte[] body) {
		try {
			Map<String, String> p = parameters(rawQuery);
			int filesAt = path.indexOf("/files/");
			String base = "http://" + host + (filesAt >= 0 ? path.substring(0, filesAt) : path);
			if (filesAt >= 0) {
				File file = new File(new File(m_dataDir, "files"), decode(path.substring(filesAt + 7)));
				boolean ok = file.isFile() && !path.contains("..");
				return answer(ok ? "200 OK" : "404 Not Found", "application/octet-stream", ok ? Files.readAllBytes(file.toPath()) : new byte[0]);
			}
			String command = p.getOrDefault("command", "");
			if (p.containsKey("androidPushToken") && p.containsKey("deviceId"))
				m_pushTokens.put(p.get("deviceId"), p.get("androidPushToken"));
			String text;
			switch (command) {
				case "": text = "OK"; break;
				case "getForms": text = refresh(p, base); break;
				case "getIndividualForm": case "getIndividualApplication":
					String form = forms(base).get(p.getOrDefault("formId", p.get("applicationId")));
					text = message(form == null ? "" : form.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "")); break;
				case "submitFormData": case "submitData": text = submit(p, body); break;
				case "submitGpsBreadCrumbs": text = breadCrumbs(p, body); break;
				case "getSubmittedValues": text = submittedValues(p); break;
				case "reloadForm": text = forms(base).get(p.get("applicationId")); break;
				case "getEventData": text = roster(); break;
				case "lookupEz": text = lookup(p.getOrDefault("code", "").trim()); break;
				default: text = null;
			}
			if (text == null)
				return answer("404 Not Found", "text/plain", ("Unknown: " + command).getBytes(StandardCharsets.UTF_8));
			return answer("200 OK", text.startsWith("<?xml") ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception e) {
			e.printStackTrace();
			return answer("500 Internal Server Error", "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	// Pairs split on '&' and at the first '='; %xx decoded as UTF-8, a bad escape kept, '+' kept.
	// The request line was read byte for byte (ISO-8859-1), so raw UTF-8 in it decodes too.
	static Map<String, String> parameters(String query) {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int at = pair.indexOf('=');
			if (!pair.isEmpty())
				map.put(decode(at < 0 ? pair : pair.substring(0, at)), at < 0 ? "" : decode(pair.substring(at + 1)));
		}
		return map;
	}

	static String decode(String s) {
		byte[] in = s.getBytes(StandardCharsets.ISO_8859_1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < in.length; i++) {
			int hi = i + 2 < in.length ? Character.digit(in[i + 1], 16) : -1, lo = hi < 0 ? -1 : Character.digit(in[i + 2], 16);
			if (in[i] == '%' && lo >= 0) {
				out.write(hi * 16 + lo);
				i += 2;
			}
			else
				out.write(in[i]);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "&#xd;").replace("\n", "&#xa;");
	}

	static String unesc(String s) {
		Matcher m = Pattern.compile("&#(x?)([0-9a-fA-F]+);").matcher(s.replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">"));
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char)Integer.parseInt(m.group(2), m.group(1).isEmpty() ? 10 : 16))));
		return m.appendTail(sb).toString().replace("&amp;", "&");
	}

	private static String message(String inner) {
		return "<?xml version=\"1.0\"?>\n<AirMobilityServerMessage>\n" + inner + "\n</AirMobilityServerMessage>\n";
	}

	private Element content() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(m_dataDir, "content.xml")).getDocumentElement();
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent == null ? null : parent.getElementsByTagName(name);
		for (int i = 0; nodes != null && i < nodes.getLength(); i++)
			list.add((Element)nodes.item(i));
		return list;
	}

	private static Element child(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	// Form XML by its id, with {serverUrl} filled in.
	private Map<String, String> forms(String base) throws IOException {
		Map<String, String> forms = new TreeMap<String, String>();
		for (File file : new File(m_dataDir, "forms").listFiles()) {
			String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{serverUrl}", base);
			Matcher m = FORM_ID.matcher(xml);
			if (m.find())
				forms.put(m.group(1), xml);
		}
		return forms;
	}

	// Refresh: the user must be known (and give the password when one is stored).
	private String refresh(Map<String, String> p, String base) throws Exception {
		Element content = content();
		if (!known(content, p))
			return message("<ProcessingError code=\"UnrecognizedId\"><errorMessage>Unrecognized id</errorMessage></ProcessingError>");
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n<AirMobilityServerMessage countryName=\"" + esc(content.getAttribute("countryName")) + "\">\n");
		for (String name : new String[]{"ConfigurationValues", "HomePage", "SubmissionConfirmation"})
			write(child(content, name), sb, base);
		sb.append("<Forms>\n");
		Map<String, String> forms = forms(base);
		for (String id : forms.keySet())
			sb.append("<Form id=\"").append(esc(id)).append("\" action=\"add\"/>\n");
		// Forms the client holds that are gone here are removed. Its list is "id-lastUpdate|...".
		for (String entry : p.getOrDefault("formList", "").split("\\|")) {
			String id = entry.split("-")[0];
			if (!id.isEmpty() && !forms.containsKey(id))
				sb.append("<Form id=\"").append(esc(id)).append("\" action=\"remove\"/>\n");
		}
		sb.append("</Forms>\n");
		for (String name : new String[]{"ResourceCategories", "Resources", "NewsItems", "ActionIcons", "BackgroundImages", "TickerItems"})
			write(child(content, name), sb, base);
		return sb.append("</AirMobilityServerMessage>\n").toString();
	}

	private static boolean known(Element content, Map<String, String> p) {
		for (Element e : children(content, "User"))
			if (e.getAttribute("id").equals(p.get("deviceId")))
				return e.getAttribute("password").isEmpty() || e.getAttribute("password").equals(p.get("password"));
		return false;
	}

	// Copies a content element as the client reads it. file="x" becomes url, extension, length and
	// timestamp of files/x; imageFile="x" becomes imageUrl, imageExtension and imageSize. The
	// background images carry a checksum of what they hold.
	private void write(Element e, StringBuilder sb, String base) {
		if (e == null)
			return;
		Map<String, String> attributes = new TreeMap<String, String>();
		NamedNodeMap map = e.getAttributes();
		for (int i = 0; i < map.getLength(); i++) {
			String name = map.item(i).getNodeName(), value = map.item(i).getNodeValue().replace("{serverUrl}", base);
			if (name.equals("file") || name.equals("imageFile")) {
				boolean image = name.equals("imageFile");
				File file = new File(new File(m_dataDir, "files"), value);
				attributes.put(image ? "imageUrl" : "url", base + "/files/" + value);
				attributes.put(image ? "imageExtension" : "extension", value.substring(value.lastIndexOf('.') + 1));
				attributes.put(image ? "imageSize" : "length", Long.toString(file.length()));
				if (!image)
					attributes.put("timestamp", Long.toString(file.lastModified() / 1000));
			}
			else
				attributes.put(name, value);
		}
		StringBuilder inner = new StringBuilder();
		for (int i = 0; i < e.getChildNodes().getLength(); i++)
			if (e.getChildNodes().item(i) instanceof Element)
				write((Element)e.getChildNodes().item(i), inner, base);
		if (e.getTagName().equals("BackgroundImages")) {
			CRC32 crc = new CRC32();
			crc.update(inner.toString().getBytes(StandardCharsets.UTF_8));
			attributes.put("checksum", Long.toString(crc.getValue()));
		}
		sb.append('<').append(e.getTagName());
		for (Map.Entry<String, String> a : attributes.entrySet())
			sb.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
		String text = e.getTextContent().trim();
		if (inner.length() > 0)
			sb.append(">\n").append(inner).append("</").append(e.getTagName()).append(">\n");
		else if (!text.isEmpty())
			sb.append('>').append(esc(text)).append("</").append(e.getTagName()).append(">\n");
		else
			sb.append("/>\n");
	}

	// Submission: only from known users; segments are joined by submissionId; a repeated submissionId gets its first record id.
	private synchronized String submit(Map<String, String> p, byte[] data) throws Exception {
		if (!known(content(), p))
			return message("<ProcessingError code=\"UnrecognizedId\"><errorMessage>Unrecognized id</errorMessage></ProcessingError>");
		String submissionId = p.getOrDefault("submissionId", "");
		if (p.containsKey("segmentNum")) {
			TreeMap<Integer, byte[]> parts = m_segments.computeIfAbsent(submissionId, k -> new TreeMap<Integer, byte[]>());
			parts.put(Integer.parseInt(p.get("segmentNum")), data);
			if (!"true".equals(p.get("isComplete")))
				return message("<ProcessingResult><Message>Segment " + parts.size() + " received</Message></ProcessingResult>");
			ByteArrayOutputStream joined = new ByteArrayOutputStream();
			for (byte[] part : m_segments.remove(submissionId).values())
				joined.write(part);
			data = joined.toByteArray();
		}
		String body = new String(data, StandardCharsets.UTF_8);
		if (!body.contains("<DataSubmission"))
			return message("<ProcessingError><errorMessage>No DataSubmission in the data</errorMessage></ProcessingError>");
		Integer id = submissionId.isEmpty() ? null : m_recordIds.get(submissionId);
		if (id == null) {
			id = ++m_iLastRecordId;
			String name = submissionId.isEmpty() ? "none" + id : submissionId.replaceAll("[^A-Za-z0-9-]", "_");
			Files.write(new File(m_submissionDir, id + "_" + name + ".xml").toPath(), data);
			if (!submissionId.isEmpty())
				m_recordIds.put(submissionId, id);
		}
		StringBuilder sb = new StringBuilder("<ProcessingResult submissionRecordId=\"" + id + "\"><Message>Record " + id + " received</Message></ProcessingResult>\n");
		Element values = child(content(), "SubmissionConfigurationValues");
		if (values != null) {
			sb.append("<ConfigurationValues>\n");
			for (Element e : children(values, "ConfigurationValue"))
				write(e, sb, "");
			sb.append("</ConfigurationValues>");
		}
		return message(sb.toString());
	}

	// Breadcrumbs: only from known users; each accepted batch is kept as breadcrumbs/<n>.xml, n counting on.
	private synchronized String breadCrumbs(Map<String, String> p, byte[] data) throws Exception {
		if (!known(content(), p))
			return message("<ProcessingError code=\"UnrecognizedId\"><errorMessage>Unrecognized id</errorMessage></ProcessingError>");
		if (!new String(data, StandardCharsets.UTF_8).contains("<GpsFixes"))
			return message("<ProcessingError><errorMessage>No GpsFixes in the data</errorMessage></ProcessingError>");
		m_breadCrumbDir.mkdirs();
		int n = m_breadCrumbDir.list().length + 1;
		Files.write(new File(m_breadCrumbDir, n + ".xml").toPath(), data);
		return message("<ProcessingResult><Message>Batch " + n + " received</Message></ProcessingResult>");
	}

	// Display query: the newest stored submissions holding the key as a field value (without a key: those of
	// the asking device); shows the templateId field, or every field. A <Display> unless format=text.
	private synchronized String submittedValues(Map<String, String> p) throws IOException {
		String key = p.getOrDefault("key", ""), templateId = p.getOrDefault("templateId", "");
		File[] files = m_submissionDir.listFiles();
		Arrays.sort(files, (a, b) -> Integer.parseInt(b.getName().split("_")[0]) - Integer.parseInt(a.getName().split("_")[0]));
		List<String> lines = new ArrayList<String>();
		for (File file : files) {
			String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			Matcher form = Pattern.compile("<DataSubmission\\b[^>]*?\\s(?:formId|applicationId)=\"([^\"]*)\"").matcher(xml);
			Matcher device = Pattern.compile("<DataSubmission\\b[^>]*?\\sdeviceId=\"([^\"]*)\"").matcher(xml);
			List<String> shown = new ArrayList<String>();
			boolean match = key.isEmpty() && device.find() && device.group(1).equals(p.get("deviceId"));
			for (Matcher m = FIELD.matcher(xml); m.find(); ) {
				String value = m.group(2) == null ? "" : unesc(m.group(2)).trim();
				match |= !key.isEmpty() && value.equals(key);
				if (!value.isEmpty() && (templateId.isEmpty() || templateId.equals(m.group(1))))
					shown.add(value);
			}
			if (match && lines.size() < 10)
				lines.add("#" + file.getName().split("_")[0] + " (form " + (form.find() ? form.group(1) : "?") + "): " + String.join(", ", shown));
		}
		if (lines.isEmpty())
			lines.add("No earlier submissions" + (key.isEmpty() ? "" : " for " + key));
		if ("text".equals(p.get("format")))
			return String.join("\n", lines);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n<Display>\n");
		for (String line : lines)
			sb.append("<Item type=\"text\">").append(esc(line)).append("</Item>\n");
		return sb.append("</Display>\n").toString();
	}

	// Check-in roster: chains, stores and employees, each a header, rows and an empty line; "\," is a comma in a name.
	private String roster() throws Exception {
		Element roster = child(content(), "Roster");
		StringBuilder sb = new StringBuilder("ChainId,ChainName\n");
		for (Element e : children(roster, "Chain"))
			sb.append(e.getAttribute("id")).append(',').append(e.getAttribute("name").replace(",", "\\,")).append('\n');
		sb.append("\nStoreId,ChainId,StoreName\n");
		for (Element e : children(roster, "Store"))
			sb.append(e.getAttribute("id")).append(',').append(e.getAttribute("chainId")).append(',').append(e.getAttribute("name").replace(",", "\\,")).append('\n');
		sb.append("\nEmployeeId,StoreId,EzToken,EmployeeName\n");
		for (Element e : children(roster, "Employee"))
			sb.append(e.getAttribute("id")).append(',').append(e.getAttribute("storeId")).append(',').append(e.getAttribute("token")).append(',')
					.append(e.getAttribute("name").replace(",", "\\,")).append('\n');
		return sb.append('\n').toString();
	}

	// Code lookup: an employee found by its code (or its token number) gives its name and token.
	private String lookup(String code) throws Exception {
		for (Element e : children(child(content(), "Roster"), "Employee"))
			if (!code.isEmpty() && (code.equals(e.getAttribute("code")) || code.equals(e.getAttribute("token"))))
				return "{\"Status\":\"success\",\"Name\":\"" + e.getAttribute("name").replace("\\", "\\\\").replace("\"", "\\\"")
						+ "\",\"RepToken\":\"" + token(Long.parseLong(e.getAttribute("token"))) + "\"}";
		return "{\"Status\":\"notFound\"}";
	}

	// The client's token text (TokenAirMobilityField.LongToToken): least significant first, in
	// digits of 32, 32 and 8 symbols repeating, padded to 8, a hyphen after the fourth.
	static String token(long value) {
		StringBuilder sb = new StringBuilder();
		for (int n = 0; value > 0 || sb.length() < 8; n = (n + 1) % 3) {
			String symbols = n == 2 ? "23456789" : "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
			sb.append(symbols.charAt((int)(value % symbols.length())));
			value /= symbols.length();
		}
		return sb.insert(4, '-').toString();
	}
}
