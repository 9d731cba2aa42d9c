package resto.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

import resto.back.accounting.Account;
import resto.back.store.Store;
import resto.front.order.discount.DiscountDevice;

public class ModelXmlWriterTest {

    /** The class model of a few classes is written as XML with its header comment. */
    @Test
    public void writesModelOfClasses() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The classes are passed out of order, but the model lists them by simple name, so the
        // order checked below does not depend on the input.
        new ModelXmlWriter(out).writeModel(ModelConverter.createModel(Arrays.asList(Store.class, Account.class, DiscountDevice.class)));
        String xml = out.toString(StandardCharsets.UTF_8.name());
        assertTrue(xml, xml.contains("<!-- This file keeps track of the server class model."));
        Document document = DocumentHelper.parseText(xml);
        StringBuilder names = new StringBuilder();
        // Each class is an "i" element under "classes", holding its simple name in "name".
        for (Object classElement : document.getRootElement().element("classes").elements("i")) {
            names.append(((Element) classElement).elementText("name")).append(' ');
        }
        assertEquals("Account DiscountDevice Store ", names.toString());
    }

    /**
     * The command-line writer (its own JVM, as the README runs it) ends with 0: the context it builds is the locator's,
     * so the beans and the thread-dump job started while it is built find it rather than building a second one.
     */
    @Test
    public void commandLineWriterEndsWithZero() throws Exception {
        File dir = Files.createTempDirectory("classModel").toFile();
        File log = new File(dir, "out.log");
        // The writer runs in a separate JVM from the test class path, with java.util and java.lang
        // opened to unnamed modules and the database given as system properties. Its working
        // directory is the temporary one, so the relative names.txt is written there.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-Ddb-vendor=POSTGRES",
                "-Ddb-user-connection-url=jdbc:postgresql://127.0.0.1:5432/resto?user=postgres", "-cp", System.getProperty("java.class.path"),
                ModelXmlWriter.class.getName(), "names.txt", "--dumpClassNames").directory(dir).redirectErrorStream(true).redirectOutput(log).start();
        // Output and errors go to one log, which becomes the failure message when the exit code is
        // not 0.
        assertEquals(FileUtils.readFileToString(log, StandardCharsets.UTF_8), 0, process.waitFor());
        // The dumped list holds fully qualified class names, one per line.
        assertTrue(FileUtils.readLines(new File(dir, "names.txt"), StandardCharsets.UTF_8).contains(Store.class.getName()));
    }
}
