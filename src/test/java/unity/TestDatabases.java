package unity;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import com.pelvelin.sourcebuilder.AnnotatedExtractor;

/**
 * Test fixture: the example databases sales and hr (examples/*.sql) in H2 memory, their xspecs
 * and a sources file naming both, made once per JVM.
 */
public final class TestDatabases {
    /**
     * Path of the sources file: null until the first successful build, then returned by every
     * later call.
     */
    private static String sources;

    public static String url(String db) {
        // DB_CLOSE_DELAY=-1 keeps an H2 memory database alive after its last connection closes;
        // without it the scripted data would vanish when sourcesFile closes its connection.
        return "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1";
    }

    /** A plain JDBC connection to sales or hr. */
    public static Connection connection(String db) throws SQLException {
        // Called first so that the database exists and holds the script's data before the plain
        // connection opens.
        sourcesFile();
        return DriverManager.getConnection(url(db), "sa", "");
    }

    /** The path of the sources file naming sales.xml and hr.xml. */
    public static synchronized String sourcesFile() {
        if (sources != null)
            return sources;
        try {
            File dir = Files.createTempDirectory("unity").toFile();
            StringBuilder sb = new StringBuilder("<SOURCES>\n");
            for (String db : new String[] { "sales", "hr" }) {
                try (Connection con = DriverManager.getConnection(url(db), "sa", "");
                        Statement st = con.createStatement()) {
                    // The script path is relative to the working directory.
                    st.execute("RUNSCRIPT FROM 'examples/" + db + ".sql'");
                }
                AnnotatedExtractor ex = new AnnotatedExtractor();
                ex.extract("org.h2.Driver", url(db), "sa", "", null, db, null, "%", null, null, 2);
                ex.exportXML(new File(dir, db + ".xml"));
                // Each entry names its xspec by bare file name, which lies in the same directory
                // as sources.xml.
                sb.append("<DATABASE><XSPEC>" + db + ".xml</XSPEC></DATABASE>\n");
            }
            File f = new File(dir, "sources.xml");
            try (FileWriter w = new FileWriter(f)) {
                w.write(sb.append("</SOURCES>\n").toString());
            }
            sources = f.getPath();
            return sources;
        } catch (Exception e) {
            // Any failure is rethrown unchecked, and sources stays null.
            throw new IllegalStateException(e);
        }
    }
}
