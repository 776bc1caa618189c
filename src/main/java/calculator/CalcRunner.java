/*
 * Command-line entry point that runs one order through Calculator.calculate and writes the result.
 * It takes one base name and reads the order from input/<name>.xml and reference data from four
 * fixed files under customs/, all relative to the working directory. It prints the Russian text to
 * the console, then writes Russian text, English text and pretty-printed XML into output/.
 */
package calculator;

import calculator.descriptions.CalculationResult;

import java.io.File;
import java.io.PrintWriter;

import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class CalcRunner {

  public static void main(String[] args) throws
      Exception {
    final String usage =
"Usage: java -jar jarName.jar orderFileName\n" +
"   where jarName -- name of jar you run, orderFileName "
    + "-- name without extension of file orderFileName.xml in input folder.";

    // Exactly one argument is required; anything else prints the usage and exits with status 1.
    if (args.length != 1) {
      System.err.println(usage);
      System.exit(1);
    }

    String name = args[0];

    String customs = "customs/";
    String input = "input/";
    String output = "output/";

    // For argument order1 this is input/order1.xml, and the outputs become
    // output/order1OutRus.txt, order1OutEng.txt and order1Out.xml.
    File orderFile = new File(input + name + ".xml");
    File factorsFile = new File(customs + "factors.xml");
    File equipFile = new File(customs + "equipment.xml");
    File materialFile = new File(customs + "materials.xml");
    File productsFile = new File(customs + "products.json");

    // Creates output/ first, because PrintWriter cannot open a file in a missing directory.
    new File(output).mkdirs();

    CalculationResult result =
        Calculator.calculate(
            orderFile, equipFile, materialFile, productsFile, factorsFile
        );

    System.out.println(result.prettyPrintRus());

    //Output to text files

    PrintWriter outTxt = new
        PrintWriter(new File(output + name + "OutRus.txt"));
    outTxt.println(result.prettyPrintRus());
    outTxt.close();

    outTxt = new
        PrintWriter(new File(output + name + "OutEng.txt"));
    outTxt.println(result.prettyPrintEng());
    outTxt.close();


    //Output to pretty xml file

    PrintWriter outXml = new
        PrintWriter(new File(output + name + "Out.xml"));

    XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
    outXml.println(out.outputString(new Document(result.getXmlFormat())));

    outXml.close();

  }
}
