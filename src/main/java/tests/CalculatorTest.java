/*
 * Runs every order file in the test input folder through Calculator.calculate with the same four
 * customs files, then reads the expected total from the matching answer file. Each file's name is
 * printed with "ok" or its rounded difference and expected value, and the test fails only after
 * all files have been checked.
 */
package tests;

import calculator.Calculator;
import calculator.descriptions.CalculationResult;

import java.io.File;
import java.util.Arrays;
import java.util.Scanner;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CalculatorTest {
    final String customs = "customs/";
    final String testPath = "tests/";

    final String inputPath = testPath + "input/";
    final String answerPath = testPath + "answer/";

    File factorsFile = new File(customs + "factors.xml");
    File equipFile = new File(customs + "equipment.xml");
    File materialFile = new File(customs + "materials.xml");
    File productsFile = new File(customs + "products.json");

    String [] fileNames = new File(inputPath).list();

    final double DELTA = 0.01;

    @Test
    public void testCalculateBlock() throws Exception {
        // File.list gives no fixed order, so sorting keeps the printed report in a stable order.
        Arrays.sort(fileNames);
        boolean allOk = true;
        for(String name: fileNames) {
            // The text before the first dot picks the answer file, so "order1.xml" is checked
            // against "order1.out"; a name with no dot makes substring throw.
            String shortName = name.substring(0, name.indexOf("."));
            File orderFile = new File(inputPath + name);

            CalculationResult result = Calculator.calculate(orderFile, equipFile, materialFile, productsFile, factorsFile);

            Scanner answer = new Scanner(new File(answerPath + shortName + ".out"));
            // Only the first whitespace-separated token of the answer file is read as the expected
            // total.
            String curString = answer.next();
            double ans = Double.parseDouble(curString);
            answer.close();
            double curAns = result.getTotal();

            System.out.print(shortName + " ");
            // The totals are compared exactly, so any nonzero difference counts as a mismatch.
            if(curAns != ans) {
                System.out.print(CalculationResult.round(curAns - ans, 0) + " " + ans + "  ");
                allOk = false;
            }
            else {
                System.out.print("ok  ");
            }
            System.out.println();


        }
        // The failure is held back until here so that every mismatching file is printed first.
        assertTrue("a total differs from its answer", allOk);
    }

}
