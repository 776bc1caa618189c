/*
 * Maps each Variable constant's lowercase name back to the constant, then scans a file named
 * settings in the working directory line by line, splitting each line at colons.
 */
package calculator;

import exceptions.CalculatorException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class Settings {
  public enum Variable {
    TEST_PATH, CUSTOM_PATH, INPUT_PATH, OUTPUT_PATH,
    PRODUCT_FILE, MATERIALS_FILE, FACTORS_FILE, EQUIPMENT_FILE
  }

  static private Map<String, Variable> stringToVar;
  static private Map<Variable, String> varToString;

  private void init() throws CalculatorException {
    stringToVar = new HashMap<>();

    for (Variable var : Variable.values()) {
      // Keys are lowercase, so CUSTOM_PATH is stored under custom_path.
      stringToVar.put(var.toString().toLowerCase(), var);
    }

    try (Scanner in = new Scanner(new File("settings"))) {
      while (in.hasNextLine()) {
        String line = in.nextLine();
        String[] expression = line.split(":");
      }

    } catch (FileNotFoundException e) {
      // A missing settings file becomes a CalculatorException carrying the original message.
      throw new CalculatorException(
          "Settings-file reading error: " + e.getMessage());
    }

  }

  public final String settingsFileName = "settings";

}
