// Stand-in for the shop's web API server (www.vehicle-spares.example), which can't be had here.
// It answers every webapi.php call the app makes, and the part and category images, computed from
// the small catalogue in stubs/catalogue.txt and from what the app sent. It listens on ports 80
// and 443 of loopback; stubs/hosts points the shop's host name there, and the https side serves
// the certificate the build makes in target/stub.jks.

package webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StandInServer implements HttpHandler {
	static final String HOST = "www.vehicle-spares.example";
	private static StandInServer running;
	private static HttpServer http, https;

	static class Order {
		String number, country, total, time, status = "PAYMENTPENDING";
		Map<String, Integer> lines = new LinkedHashMap<String, Integer>();
	}

	private final List<String[]> vehicles = new ArrayList<String[]>(), parts = new ArrayList<String[]>(),
			fits = new ArrayList<String[]>(), diagrams = new ArrayList<String[]>(),
			countries = new ArrayList<String[]>(), shipments = new ArrayList<String[]>();
	private String insurance = "0.00";
	private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	private Order current;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-in server for " + HOST + " on 127.0.0.1 ports 80 and 443");
	}

	// Starts the stand-in once; a second call, or one that finds the ports taken by it, does nothing.
	public static synchronized void start() throws Exception {
		if (running != null)
			return;
		StandInServer handler = new StandInServer("stubs/catalogue.txt");
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		try {
			http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
			http.createContext("/", handler);
			http.start();
		} catch (BindException e) {
			running = handler;
			return;
		}
		KeyStore keys = KeyStore.getInstance("JKS");
		keys.load(new FileInputStream("target/stub.jks"), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer secure = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(ssl));
		secure.createContext("/", handler);
		https = secure;
		https.start();
		running = handler;
	}

	// Takes the server down, as when the shop's server can't be reached.
	public static synchronized void stop() {
		if (http != null) {
			http.stop(0);
			https.stop(0);
			http = https = null;
		}
		running = null;
	}

	StandInServer(String catalogue) throws IOException {
		for (String line : Files.readAllLines(Paths.get(catalogue), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().isEmpty())
				continue;
			String[] f = line.split("\t");
			switch (f[0]) {
				case "vehicle": vehicles.add(f); break;
				case "part": parts.add(f); break;
				case "fit": fits.add(f); break;
				case "diagram": diagrams.add(f); break;
				case "country": countries.add(f); break;
				case "shipment": shipments.add(f); break;
				case "insurance": insurance = f[1]; break;
			}
		}
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		byte[] body;
		String type = "text/plain; charset=UTF-8";
		if (path.equals("/en/scripts/common/webapi.php")) {
			synchronized (this) {
				body = api(q.get("api"), q).getBytes(StandardCharsets.UTF_8);
			}
		} else if (path.equals("/ui/common/getimg.php") && q.containsKey("p")) {
			body = image(q.get("p") + q.get("q"));
			type = "application/octet-stream";
		} else if (path.startsWith("/images/icons/") && path.endsWith(".png")) {
			body = image(path);
			type = "application/octet-stream";
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				q.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return q;
	}

	// A solid square, its colour taken from the name, so each part and icon shows its own.
	private static byte[] image(String name) throws IOException {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 48; x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private String api(String api, Map<String, String> q) throws IOException {
		if (api == null)
			return "";
		switch (api) {
			case "getengines": return engines(q.get("key"));
			case "getcategories2": return list("Select a category", "item", fitting(q, 2, null, null), "");
			case "getsubcategories2": return list("Select a subcategory", "item", fitting(q, 3, q.get("category"), null), "");
			case "getgroups2": return list("Select a group", "item", fitting(q, 4, q.get("category"), q.get("subcategory")), diagram(q));
			case "getproducts": return products(browse(q));
			case "getillusparts": return products(illustrated(q.get("imgname"), q.get("ref")));
			case "search": return products(search(q.get("key")));
			case "getindividualproducts": return products(individual(q.get("partsxml")));
			case "getproductdetails": return details(q.get("key"));
			case "getmodels": return list("model", "model", column(vehicles, 2, null, null), "");
			case "getenginesforaddnewvehicle": return list("engine", "engine", column(vehicles, 3, q.get("model"), null), "");
			case "getyears": return list("year", "year", years(q.get("model"), q.get("engine")), "");
			case "getcountrylist": return countryList();
			case "setcustomercountryforcheckout": return newOrder(q.get("c"));
			case "setbasketitems": return basketItems(q.get("b"));
			case "setcheckoutuserdetails": return userDetails(q);
			case "iscustomcarriagerequired": return customCarriage();
			case "sendccemails": return awaitQuote();
			case "getshipmentinsurancecost": return insurance;
			case "getshipmentchargeinfo": return shipmentInfo();
			case "getpaypalurl": return payment(q.get("t"));
			case "getorderdetails": return orderDetails(orders.get(q.get("ono")));
			case "orderpaymentweblink": return paymentURL(q.get("no"));
			case "getpaypalurlforpayment": return paymentURL(q.get("ono"));
		}
		return "";
	}

	private static String el(String name, String text) {
		return "<" + name + ">" + text + "</" + name + ">";
	}

	private String engines(String family) {
		StringBuilder records = new StringBuilder();
		Set<String> models = new LinkedHashSet<String>();
		int count = 0;
		for (String[] v : vehicles)
			if (v[1].equals(family)) {
				records.append(el("record", el("model", v[2]) + el("engine", v[3])));
				models.add(v[2]);
				count++;
			}
		return el("engines", el("family", family) + el("models", "" + models.size()) + el("count", "" + count) + records);
	}

	private boolean fits(String[] fit, String model, String engine) {
		return fit[2].equals(model) && (fit[3].equals("All") || fit[3].equals(engine));
	}

	// The parts that fit the model and engine asked for.
	private List<String[]> fitting(Map<String, String> q) {
		List<String[]> found = new ArrayList<String[]>();
		for (String[] p : parts)
			for (String[] fit : fits)
				if (fit[1].equals(p[1]) && fits(fit, q.get("model"), q.get("engine"))) {
					found.add(p);
					break;
				}
		return found;
	}

	// One column of the fitting parts, under the category and subcategory when given.
	private Set<String> fitting(Map<String, String> q, int column, String category, String subcategory) {
		return column(fitting(q), column, category, subcategory);
	}

	// Field 2 and 3 of a row are a part's category and subcategory, or a vehicle's model and engine.
	private static Set<String> column(List<String[]> rows, int column, String first, String second) {
		Set<String> values = new LinkedHashSet<String>();
		for (String[] r : rows)
			if ((first == null || r[2].equals(first)) && (second == null || r[3].equals(second)))
				values.add(r[column]);
		return values;
	}

	private String diagram(Map<String, String> q) {
		for (String[] d : diagrams)
			if (d[1].equals(q.get("category")) && d[2].equals(q.get("subcategory")))
				return el("diagram_available", el("p", d[3]) + el("tid", d[4]));
		return "";
	}

	// A header, a count and the diagram if any, then one element each.
	private static String list(String header, String name, Set<String> items, String diagram) {
		StringBuilder out = new StringBuilder(el("header", header) + el("count", "" + items.size()) + diagram);
		for (String item : items)
			out.append(el(name, item));
		return el("resultset", out.toString());
	}

	private List<String[]> browse(Map<String, String> q) {
		List<String[]> found = new ArrayList<String[]>();
		for (String[] p : fitting(q))
			if (p[2].equals(q.get("category")) && p[3].equals(q.get("subcategory")) && p[4].equals(q.get("group")))
				found.add(p);
		return found;
	}

	private List<String[]> illustrated(String image, String ref) {
		List<String[]> found = new ArrayList<String[]>();
		for (String[] p : parts)
			if (p[11].equals(image) && p[12].equals(ref))
				found.add(p);
		return found;
	}

	private List<String[]> search(String key) {
		List<String[]> found = new ArrayList<String[]>();
		String k = key == null ? "" : key.toLowerCase();
		for (String[] p : parts)
			if (!k.isEmpty() && (p[5].toLowerCase().contains(k) || p[1].toLowerCase().contains(k)))
				found.add(p);
		return found;
	}

	private String[] part(String pid) {
		for (String[] p : parts)
			if (p[1].equals(pid))
				return p;
		return null;
	}

	private List<String[]> individual(String xml) {
		List<String[]> found = new ArrayList<String[]>();
		for (Element e : elements(xml, "part")) {
			String[] p = part(e.getAttribute("pid"));
			if (p != null)
				found.add(p);
		}
		return found;
	}

	private static List<Element> elements(String xml, String name) {
		List<Element> found = new ArrayList<Element>();
		try {
			NodeList nl = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getElementsByTagName(name);
			for (int i = 0; i < nl.getLength(); i++)
				found.add((Element) nl.item(i));
		} catch (Exception e) {
		}
		return found;
	}

	private String fitments(String pid) {
		StringBuilder out = new StringBuilder();
		for (String[] f : fits)
			if (f[1].equals(pid))
				out.append(el("fitment", el("model", f[2]) + el("engine", f[3]) + el("years", f[4])
						+ el("qualifier", f.length > 5 && !f[5].isEmpty() ? f[5] : " ")));
		return out.toString();
	}

	private String products(List<String[]> found) {
		StringBuilder out = new StringBuilder(el("count", "" + found.size()) + el("currency", "GBP"));
		for (String[] p : found)
			out.append(el("part", el("pid", p[1]) + el("description", p[5]) + el("brand", p[6]) + el("dimensions", p[7])
					+ el("weight", p[8]) + el("price", p[9]) + el("uoi", p[10]) + el("category", p[2]) + fitments(p[1])));
		return el("parts", out.toString());
	}

	private String details(String pid) {
		String[] p = part(pid);
		if (p == null)
			return "";
		return el("details", el("part", el("pid", p[1]) + el("brand", p[6]) + el("description", p[5]) + el("weight", p[8])
				+ el("dimensions", p[7]) + el("category", p[2]) + el("uoi", p[10]) + el("price", p[9]) + fitments(p[1])));
	}

	private Set<String> years(String model, String engine) {
		Set<String> years = new TreeSet<String>();
		for (String[] f : fits)
			if (fits(f, model, engine))
				for (int y = Integer.parseInt(f[4].substring(0, 4)); y <= Integer.parseInt(f[4].substring(5)); y++)
					years.add("" + y);
		return years;
	}

	private String countryList() {
		StringBuilder out = new StringBuilder();
		int preselect = 1;
		for (int i = 0; i < countries.size(); i++) {
			out.append(el("country", countries.get(i)[1]));
			if (countries.get(i).length > 3 && countries.get(i)[3].equals("default"))
				preselect = i + 1;
		}
		return el("countries", out + el("select", "" + preselect));
	}

	private String newOrder(String country) {
		current = new Order();
		current.country = country;
		current.time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
		current.number = "LRP" + (1001 + orders.size());
		orders.put(current.number, current);
		return current.number;
	}

	private String basketItems(String xml) {
		if (current == null)
			return "failed";
		current.lines.clear();
		for (Element e : elements(xml, "part"))
			current.lines.merge(e.getAttribute("pid"), Integer.parseInt(e.getAttribute("quantity")), Integer::sum);
		return "success";
	}

	private String userDetails(Map<String, String> q) {
		if (current == null)
			return "failed";
		List<String> required = new ArrayList<String>(List.of("BillingFirstnames", "BillingSurname", "BillingAddress1", "BillingCity", "BillingPostCode", "CustomerEMail"));
		if (!"YES".equals(q.get("IsDeliverySame")))
			required.addAll(List.of("DeliveryFirstnames", "DeliverySurname", "DeliveryAddress1", "DeliveryCity", "DeliveryPostCode"));
		for (String field : required)
			if (q.get(field) == null || q.get(field).trim().isEmpty())
				return "failed: " + field + " missing";
		return "success";
	}

	private List<String[]> shipmentsTo(String country) {
		List<String[]> found = new ArrayList<String[]>();
		for (String[] s : shipments)
			if (s[1].equals(country))
				found.add(s);
		return found;
	}

	private String customCarriage() {
		if (current == null || !shipmentsTo(current.country).isEmpty())
			return "notneeded";
		return "We have no standard shipment to " + current.country + ", so carriage needs a quote.";
	}

	private String awaitQuote() {
		if (current == null)
			return "failed";
		current.status = "INCUSTOMQUOTATION";
		return "success";
	}

	private String basketCharge(Order order) {
		double sum = 0;
		for (Map.Entry<String, Integer> line : order.lines.entrySet()) {
			String[] p = part(line.getKey());
			if (p != null)
				sum += Double.parseDouble(p[9]) * line.getValue();
		}
		return String.format("%.2f", sum);
	}

	private String vat(String country) {
		for (String[] c : countries)
			if (c[1].equals(country))
				return c[2];
		return "0";
	}

	private String shipmentInfo() {
		if (current == null)
			return "";
		StringBuilder out = new StringBuilder(el("basket", basketCharge(current)) + el("country", current.country));
		for (String[] s : shipmentsTo(current.country))
			out.append(el("shipment", el("name", s[2]) + el("charge", s[3]) + el("vat", vat(current.country))));
		return el("shipments", out.toString());
	}

	private String payment(String total) {
		if (current == null)
			return "";
		current.total = total;
		return paymentURL(current.number);
	}

	// The total kept at payment, or the basket charge until then.
	private String total(Order order) {
		return order.total != null ? order.total : basketCharge(order);
	}

	private String paymentURL(String number) {
		Order order = orders.get(number);
		if (order == null)
			return "";
		return "https://" + HOST + "/en/pay.php?ono=" + number + "&amount=" + total(order);
	}

	private String orderDetails(Order order) {
		if (order == null)
			return "";
		return el("order", el("total", total(order)) + el("time", order.time)
				+ el("lines", "" + order.lines.size()) + el("status", order.status));
	}
}
