/*
 * Copies each order XML from tests/input/ to tests/input2/ under the same name, moving its felling
 * operation to the end of the operations list with custom set to false. remakeAll walks the sorted
 * names and lets remake parse and rewrite each file, returning it as pretty-printed text.
 */
package tests;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class TestsRemaker {
    static String TESTS_PATH = "tests/input/";
    static String OUT_PATH = "tests/input2/";

    public static String remake(String name) throws JDOMException, IOException {
        File orderFile = new File(name);
        SAXBuilder builder = new SAXBuilder();
        XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
        Document xmlDocOrder = builder.build(orderFile);
        Element root = xmlDocOrder.getRootElement();
        // Assumes root/parts/block/operations all exist; a missing element makes getChild return
        // null and the next call throw.
        Element operations = root.getChild("parts").getChild("block").getChild("operations");
        Element felling = operations.getChild("felling");
        // Move the felling operation to the end of the list and mark it as not custom
        if (felling != null) {
            System.err.println(name);
            // Detaching first is needed because JDOM refuses to add an element that still has a
            // parent; removeChild drops only the first felling child.
            operations.removeChild("felling");
            felling.setAttribute("custom", "false");
            operations.addContent(felling);
        }
        return out.outputString(xmlDocOrder);
    }

    public static void remakeAll() throws JDOMException, IOException {
        new File(OUT_PATH).mkdirs();
        String[] fileNames = new File(TESTS_PATH).list();
        Arrays.sort(fileNames);
        for(String name: fileNames) {
            String shortName = name.substring(0, name.indexOf("."));
            PrintWriter out = new PrintWriter(new File(OUT_PATH + name));
            out.print(remake(TESTS_PATH + name));
            out.close();
        }
    }

    public static void main(String[] args) throws JDOMException, IOException {
        remakeAll();
    }


}
