/*
 * Builds each named H2 example database from its SQL script on first use, then writes the
 * extracted description of that database to an XML file. Each program argument is handled as one
 * name.
 */
import java.io.File;

import org.h2.tools.RunScript;

import com.pelvelin.sourcebuilder.AnnotatedExtractor;

/**
 * Example: for each name given (sales, hr), makes the H2 database examples/<name> from
 * examples/<name>.sql when it does not exist yet, then extracts its xspec to examples/<name>.xml,
 * which examples/sources.xml names. Run from the project root (see README).
 */
public class Extract {
    public static void main(String[] args) throws Exception {
        for (String name : args) {
            String url = "jdbc:h2:./examples/" + name;
            // H2 keeps a file database in name.mv.db, so the script runs only when that file is
            // missing. Later runs reuse the existing data.
            if (!new File("examples/" + name + ".mv.db").exists())
                RunScript.execute(url, "sa", "", "examples/" + name + ".sql", null, false);
            AnnotatedExtractor extractor = new AnnotatedExtractor();
            extractor.extract("org.h2.Driver", url, "sa", "", null, name, null, "%", null, null, 2);
            extractor.exportXML(new File("examples/" + name + ".xml"));
        }
    }
}
