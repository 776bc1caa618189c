/*
 * Generates expected answers for every order file in tests/input/: each is priced by
 * Calculator.calculate against the fixed customs/ reference files, then the total goes to
 * tests/answer/<name>.out and the prettyPrintRus text to tests/log/<name>.txt.
 */
package tests;

import calculator.Calculator;
import calculator.descriptions.CalculationResult;

import java.io.File;
import java.io.PrintWriter;

public class AnswerGenerator {
    public static void main(String[] args) throws Exception {
        String customs = "customs/";
        String testPath = "tests/";
        File factorsFile = new File(customs + "factors.xml");
        File equipFile = new File(customs + "equipment.xml");
        File materialFile = new File(customs + "materials.xml");
        File productsFile = new File(customs + "products.json");

        // Both directories must exist before the PrintWriters open, since opening a file in a
        // missing directory throws FileNotFoundException.
        new File(testPath + "answer/").mkdirs();
        new File(testPath + "log/").mkdirs();

        String[] fileNames = new File(testPath + "input/").list();

        for(String name: fileNames) {
            // Keeps the text before the first dot, so "7.xml" yields "7"; a name without a dot
            // makes substring throw.
            String shortName = name.substring(0, name.indexOf("."));
            PrintWriter pw = new PrintWriter(new File(testPath + "answer/" + shortName + ".out"));
            File orderFile = new File(testPath + "input/" + name);
            CalculationResult result = Calculator.calculate(orderFile, equipFile, materialFile, productsFile, factorsFile);
            System.out.println("test #" + shortName);
            pw.print(result.getTotal());
            pw.close();

            PrintWriter log = new PrintWriter(new File(testPath + "log/" + shortName + ".txt"));
            log.print(result.prettyPrintRus());
            log.close();
        }
    }
}
