/*
 * Stand-in for a ServiceNow instance, for snow.jdbc.SNowDriver and its tests; it is not ServiceNow.
 * A small HTTPS SOAP server on port 443 of localhost: at start it makes a self-signed certificate
 * for localhost with keytool, asks for Basic authentication and holds in memory the tables of a
 * data file (stubs/snow-data.txt), with sys_dictionary built from their columns. It serves
 *   <table>.do?SOAP  getRecords, applying __encoded_query (field=value^..., ^^ a literal ^), __order_by,
 *                    __order_by_desc, __first_row/__last_row, __limit and __exclude_columns;
 *   <table>.do?WSDL  the table's columns under the element getResponse.
 * Run: java stubs/SNowServer.java [data file] [keystore] [user] [password]
 * (defaults: stubs/snow-data.txt target/snow-localhost.p12 admin admin). The keystore's password
 * is changeit; a client trusts the server with -Djavax.net.ssl.trustStore=<keystore>.
 */
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SNowServer {
    /** Columns of a table: name, internal type and, for a reference, the referenced table. */
    static final Map<String, List<String[]>> columns = new LinkedHashMap<>();
    static final Map<String, List<Map<String, String>>> rows = new HashMap<>();

    public static void main(String[] args) throws Exception {
        String store = args.length > 1 ? args[1] : "target/snow-localhost.p12";
        String user = args.length > 2 ? args[2] : "admin";
        String password = args.length > 3 ? args[3] : "admin";
        load(args.length > 0 ? args[0] : "stubs/snow-data.txt");

        File file = new File(store);
        file.getAbsoluteFile().getParentFile().mkdirs();
        file.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
            "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-validity", "3650",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
            "-keystore", store, "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        if (keytool.waitFor() != 0)
            throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", SNowServer::handle).setAuthenticator(new BasicAuthenticator("ServiceNow") {
            public boolean checkCredentials(String u, String p) {
                return u.equals(user) && p.equals(password);
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("ServiceNow stand-in listening on https://localhost:443");
    }

    static void load(String dataFile) throws Exception {
        String table = null;
        for (String line : Files.readAllLines(Path.of(dataFile))) {
            if (line.isBlank() || line.startsWith("#"))
                continue;
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("table")) {
                table = words[1];
                columns.put(table, new ArrayList<>());
                rows.put(table, new ArrayList<>());
                for (int i = 2; i < words.length; i++)
                    columns.get(table).add(words[i].split(":"));
                continue;
            }
            String[] values = line.split("\\|", -1);
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < values.length; i++)
                row.put(columns.get(table).get(i)[0], values[i]);
            rows.get(table).add(row);
        }
        List<Map<String, String>> dictionary = new ArrayList<>();
        for (Map.Entry<String, List<String[]>> t : columns.entrySet()) {
            for (String[] c : t.getValue()) {
                // Here sys_id is the table name and column joined by a dot, unlike ServiceNow,
                // where sys_id is a 32-character hexadecimal identifier.
                dictionary.add(Map.of("sys_id", t.getKey() + "." + c[0], "name", t.getKey(),
                    "element", c[0], "internal_type", c[1], "reference", c.length > 2 ? c[2] : ""));
            }
        }
        // This sys_dictionary has only these five columns, all typed string, while ServiceNow's
        // has many more, such as the column label and maximum length.
        columns.put("sys_dictionary", new ArrayList<>());
        for (String c : new String[] {"sys_id", "name", "element", "internal_type", "reference"})
            columns.get("sys_dictionary").add(new String[] {c, "string"});
        rows.put("sys_dictionary", dictionary);
    }

    static void handle(HttpExchange ex) {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String table = path.endsWith(".do") ? path.substring(1, path.length() - 3) : "";
            String op = ex.getRequestURI().getQuery();
            String reply = null;
            // Only WSDL and getRecords are served, and every SOAP request is read as getRecords;
            // the direct SOAP interface of ServiceNow also has operations such as get, insert,
            // update and deleteRecord.
            if (columns.containsKey(table) && "WSDL".equals(op))
                reply = wsdl(table);
            else if (columns.containsKey(table) && "SOAP".equals(op))
                reply = getRecords(table, parameters(ex.getRequestBody()));
            byte[] body = (reply == null ? "Not found" : reply).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(reply == null ? 404 : 200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The children of the request's getRecords element, by name. */
    static Map<String, String> parameters(InputStream in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Node op = f.newDocumentBuilder().parse(in).getElementsByTagNameNS("*", "getRecords").item(0);
        Map<String, String> params = new HashMap<>();
        for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element)
                params.put(n.getLocalName(), n.getTextContent());
        }
        return params;
    }

    static String getRecords(String table, Map<String, String> p) {
        List<Map<String, String>> result = new ArrayList<>();
        String query = p.get("__encoded_query");
        for (Map<String, String> row : rows.get(table)) {
            boolean match = true;
            // Conditions are only field=value equality tests that must all hold, unlike ServiceNow
            // encoded queries, which also take operators such as !=, LIKE, STARTSWITH and IN, and
            // ^OR alternatives.
            for (String cond : query == null ? new String[0] : query.replace("^^", "\0").split("\\^")) {
                int eq = cond.indexOf('=');
                match &= cond.substring(eq + 1).replace('\0', '^').equals(row.getOrDefault(cond.substring(0, eq), ""));
            }
            if (match)
                result.add(row);
        }
        String by = p.getOrDefault("__order_by", p.get("__order_by_desc"));
        if (by != null) {
            boolean number = columns.get(table).stream().anyMatch(c -> c[0].equals(by) && c[1].equals("integer"));
            Comparator<Map<String, String>> order = number
                ? Comparator.comparingLong(r -> Long.parseLong(r.getOrDefault(by, "").isEmpty() ? "0" : r.get(by)))
                : Comparator.comparing(r -> r.getOrDefault(by, ""));
            result.sort(p.containsKey("__order_by") ? order : order.reversed());
        }
        int first = Integer.parseInt(p.getOrDefault("__first_row", "0"));
        int last = Math.min(result.size(), Integer.parseInt(p.getOrDefault("__last_row", "" + result.size())));
        result = result.subList(Math.min(first, last), last);
        result = result.subList(0, Math.min(result.size(), Integer.parseInt(p.getOrDefault("__limit", "" + result.size()))));
        List<String> exclude = Arrays.asList(p.getOrDefault("__exclude_columns", "").split(","));

        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
            + "<getRecordsResponse xmlns=\"http://www.service-now.com/" + table + "\">");
        for (Map<String, String> row : result) {
            sb.append("<getRecordsResult>");
            for (String[] c : columns.get(table)) {
                String v = row.getOrDefault(c[0], "");
                if (!exclude.contains(c[0]) && !v.isEmpty()) {
                    sb.append('<').append(c[0]).append('>')
                        .append(v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                        .append("</").append(c[0]).append('>');
                }
            }
            sb.append("</getRecordsResult>");
        }
        return sb.append("</getRecordsResponse></SOAP-ENV:Body></SOAP-ENV:Envelope>").toString();
    }

    static String wsdl(String table) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
            + " targetNamespace=\"http://www.service-now.com/" + table + "\"><wsdl:types><xsd:schema>"
            + "<xsd:element name=\"getResponse\"><xsd:complexType><xsd:sequence>");
        for (String[] c : columns.get(table)) {
            String type = c[1].equals("integer") || c[1].equals("boolean") ? c[1] : "string";
            sb.append("<xsd:element name=\"").append(c[0]).append("\" type=\"xsd:").append(type)
                .append("\" minOccurs=\"0\"/>");
        }
        return sb.append("</xsd:sequence></xsd:complexType></xsd:element></xsd:schema></wsdl:types>"
            + "</wsdl:definitions>").toString();
    }
}
