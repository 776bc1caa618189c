/*
 * Finds the cheapest way to print an order by loading factors, machines, materials and products
 * from files, then trying every pair of block and cover machines. For each pair, each part of the
 * order tries every filtered material in both optimization modes through a Core instance and keeps
 * the part result with the lowest PartResult.calculate(). The chosen part results are combined,
 * shared order-level operations are priced, and the pair with the lowest getTotal() is returned.
 * checkMachine decides whether a machine may print a part, given that part's operations and
 * pantone count.
 */
package calculator;

import calculator.descriptions.CalculationResult;
import calculator.descriptions.Core;
import calculator.descriptions.Factor;
import calculator.descriptions.Format;
import calculator.descriptions.OperationSet;
import calculator.descriptions.Order;
import calculator.descriptions.Pair;
import calculator.descriptions.PrintingMaterial;
import calculator.descriptions.Product;
import calculator.descriptions.ResultTree;
import calculator.equipment.PrintingMachine;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Calculator {

  /**
   * Main function.
   * Calculates the cheapest printing option
   * (sets of additional operations for each element plus printing machine)
   * by trying every allowed pair of block and cover machines, every suitable
   * material and both optimization modes.
   * <p>
   * The best result is chosen independently for 'block' and 'cover' elements.
   *
   * @return final calculations with whole information about intermediate values
   */
  public static CalculationResult calculate(
      File orderFile, File equipFile, File materialFile,
      File productsFile, File factorsFile)
      throws Exception {

    List<Factor> factors = Factor.getFactorList(factorsFile);
    List<PrintingMachine> printingMachines =
        PrintingMachine.getMachineList(equipFile);
    List<PrintingMaterial> materials =
        PrintingMaterial.getMaterialList(materialFile);
    List<Product> products = Product.getProducts(productsFile);

    // The plain order is used only for the circulation reported in the result; every other value
    // comes from the extended order, which also draws on products and factors.
    Order order = new Order(orderFile);
    Order extendedOrder = Order.getExtented(
        orderFile, products, factors);
    Product product = Product.find(extendedOrder.getProductName(), products);

    // Maps a part name to materials of that part's type whose density matches the part, so the
    // material loop below only sees usable stock.
    Map<String, List<PrintingMaterial>> printMaterialMap = new HashMap<>();

    String blockMaterialType =
        extendedOrder.getMaterials("block").get("type");
    List<PrintingMaterial> blockMaterialList =
        PrintingMaterial.getMaterialList(blockMaterialType, materials);
    printMaterialMap.put(
        "block",
        PrintingMaterial.filter(
            blockMaterialList, extendedOrder.getDensity("block")
        ));

    // A cover entry is added only when the order has more than one part, and that second part is
    // then read as "cover".
    if (extendedOrder.getParts().size() > 1) {
      String coverMaterialType =
          extendedOrder.getMaterials("cover").get("type");
      List<PrintingMaterial> coverMaterialList =
          PrintingMaterial.getMaterialList(coverMaterialType, materials);
      printMaterialMap.put(
          "cover",
          PrintingMaterial.filter(
              coverMaterialList, extendedOrder.getDensity("cover")
          ));
    }

    CalculationResult bestResult = null;

    int circulation = extendedOrder.getCirculation();
    Format spreadFormat = extendedOrder.getSpreadFormat();
    Format format = extendedOrder.getFormat();

    // Adds up the "spreads" parameter of every part for pricing common operations; for example, a
    // 40-spread block and a 2-spread cover give 42.
    int totalSpreads = 0;
    for (String part : extendedOrder.getParts()) {
      totalSpreads +=
          Integer.parseInt(
              extendedOrder.getParameterValue(part, "spreads")
          );
    }

    OperationSet allOperations = extendedOrder.getOperations();
    for (String part : extendedOrder.getParts()) {
      allOperations.putAll(extendedOrder.getOperations(part));
    }

    // Block machines that fail checkMachine for the block's operations and pantones are skipped
    // together with all their cover pairings.
    for (PrintingMachine blockMachine : printingMachines) {

      if (!checkMachine(
          blockMachine,
          extendedOrder.getOperations("block"),
          extendedOrder.getPantoneCount("block")
      )) {
        continue;
      }

      for (PrintingMachine coverMachine : printingMachines) {

        // The cover check runs only when the order has a cover part; otherwise no check is made
        // here.
        if (extendedOrder.getParts().contains("cover")) {
          if (!checkMachine(
              coverMachine,
              extendedOrder.getOperations("cover"),
              extendedOrder.getPantoneCount("cover")
          )) {
            continue;
          }
        }

        CalculationResult currentResult = new CalculationResult();

        // newPaper and core are declared outside the part loop, so the Core built for the last
        // material and mode evaluated is the one used later for common operations.
        PrintingMaterial newPaper = null;
        Core core = null;
        List<CalculationResult.PartResult> partResults = new ArrayList<>();

        currentResult.printingMachine = blockMachine.clone();
        currentResult.spreadFormat = spreadFormat.clone();
        currentResult.format = extendedOrder.getFormat();
        // Circulation comes from the plain order, while costs below use the extended order's
        // circulation.
        currentResult.circulation = order.getCirculation();
        currentResult.productName = new String(extendedOrder.getProductName());
        currentResult.factors = new ArrayList<>(factors);
        currentResult.weight =
            Double.parseDouble(extendedOrder.getParameterValue("weight"));

        for (String part : extendedOrder.getParts()) {
          // The block machine is used by default; only a part named "cover" (any case) uses the
          // cover machine.
          PrintingMachine printingMachine = blockMachine;
          if (part.equalsIgnoreCase("cover")) {
            printingMachine = coverMachine;
          }

          List<PrintingMaterial> materialList = printMaterialMap.get(part);

          CalculationResult.PartResult bestPartResult = null;

          OperationSet partOperations = extendedOrder.getOperations(part);

          // Adds the order-level operations to the part's own operations; this wider set feeds
          // only the paper quantity and itselfPrintingInfo.
          OperationSet extendedPartOperations =
              extendedOrder.getOperations(part);
          extendedPartOperations.putAll(extendedOrder.getOperations());

          int spreads =
              Integer.parseInt(
                  extendedOrder.getParameterValue(part, "spreads")
              );

          for (PrintingMaterial material : materialList) {

            // Each material is priced once without and once with optimization, and the flag is
            // passed to each cost and time call that takes it.
            for (boolean isOptimization : new boolean[]{false, true}) {
              CalculationResult.PartResult curPartResult =
                  new CalculationResult.PartResult();

              boolean isMonoPicture = product.isMonoPicture;

              // worksheetCuttingCount gives how many machine sheets one material sheet yields and
              // their format; the cost per 1000 is split across those pieces, e.g. 5000 cut into 2
              // gives 2500.
              Pair<Integer, Format> cutPaper =
                  Core.worksheetCuttingCount(material.format, printingMachine);
              newPaper = new PrintingMaterial(
                  material,
                  material.cost1000 / cutPaper.first,
                  cutPaper.second);
              core = new Core(
                  printingMachine, factors, newPaper,
                  spreadFormat, format, circulation, product,
                  extendedOrder.getPantoneCount(part)
              );

              curPartResult.machine = printingMachine.clone();
              curPartResult.partName = new String(part);

              curPartResult.sheetsOnProduct =
                  core.sheetsOnProduct(spreads, spreadFormat, printingMachine);

              // The chromaticity is adjusted for the machine and sheet count, and every cost call
              // below uses this adjusted array.
              int[] chrom = core.updateChrom(
                  printingMachine,
                  extendedOrder.getChromacity(part),
                  partOperations,
                  curPartResult.sheetsOnProduct);

              curPartResult.printingCost =
                  core.printPrice(
                      chrom, partOperations, spreads,
                      isOptimization, isMonoPicture, printingMachine);

              curPartResult.workingTime =
                  core.totalTime(
                      chrom, partOperations, spreads,
                      isOptimization, isMonoPicture, printingMachine);

              Pair<ResultTree, ResultTree> operAndMaterial =
                  core.operationAndMaterialCostBlock(
                      partOperations, chrom, spreads, printingMachine
                  );
              curPartResult.operations = operAndMaterial.first;
              curPartResult.materials = operAndMaterial.second;

              // The printing-material cost tree is merged into the material tree returned with the
              // operation costs.
              curPartResult.materials.merge(
                  core.printingMaterialCost(
                      partOperations, chrom, spreads, isOptimization,
                      isMonoPicture, printingMachine,
                      extendedOrder.getPantoneCount(part))
              );

              // The cut-sheet quantity is converted back to whole material sheets, rounding up;
              // for example, 1001 cut sheets at 2 per sheet need 501 sheets.
              curPartResult.paperCount = (int) Math.ceil(
                  (double) core.totalPaperQuantity(
                      chrom, spreads, extendedPartOperations,
                      isOptimization, isMonoPicture, printingMachine)
                      / cutPaper.first);

              curPartResult.worksheetCutting = cutPaper;

              curPartResult.printingMaterial = material;

              curPartResult.itselfPrintingInfo =
                  core.itselfPrintingInfo(
                      chrom, curPartResult.sheetsOnProduct,
                      extendedPartOperations, printingMachine);

              curPartResult.worksheetRuns =
                  core.worksheetRuns(
                      chrom, partOperations,
                      spreads, isOptimization, isMonoPicture, printingMachine);

              curPartResult.optimalLayout =
                  core.spreadsOnSheet(spreadFormat, printingMachine);

              // The strict comparison keeps the earlier candidate on ties, so the non-optimized
              // mode of an earlier material wins a tie.
              if (bestPartResult == null ||
                  bestPartResult.calculate() > curPartResult.calculate()) {
                bestPartResult = curPartResult;
              }

            }

          }

          partResults.add(bestPartResult);

        }

        currentResult.parts = new ArrayList<>(partResults);
        currentResult.printingCost = 0;

        for (CalculationResult.PartResult pr : partResults) {
          currentResult.printingCost += pr.printingCost;
        }

        // The printing cost kept in the result is the one fixPrintPrice derives from all part
        // results and the factors.
        currentResult.printingCost =
            Core.fixPrintPrice(partResults, factors);

        int[] blockAlloc = null;
        double totalSheets = 0;

        // blockAlloc copies the second element of the block part's optimal layout and stays null
        // if no part is named "block"; totalSheets sums sheets per product over all parts.
        for (CalculationResult.PartResult pr : partResults) {
          if (pr.partName.equalsIgnoreCase("block")) {
            blockAlloc = pr.optimalLayout.second.clone();
          }

          totalSheets += pr.sheetsOnProduct;
        }

        // Order-level operations are priced with the Core left over from the last part evaluation,
        // using the total spreads, total sheets, block layout and weight.
        Pair<ResultTree, ResultTree> operAndMaterial =
            core.operationAndMaterialCostCommon(
                extendedOrder.getOperations(), totalSpreads,
                totalSheets, blockAlloc, currentResult.weight
            );

        currentResult.operations = operAndMaterial.first;
        currentResult.materials = operAndMaterial.second;

        // The strict comparison keeps the earliest machine pair when totals are equal.
        if (bestResult == null ||
            currentResult.getTotal() < bestResult.getTotal()) {
          bestResult = currentResult;
        }

      }
    }

    // This is null if no block machine passes checkMachine.
    return bestResult;
  }

  /**
   * Rejects a digital machine if the operations contain any listed operation or any pantone is
   * needed, e.g. a digital machine with one pantone returns false. A machine with slug "sm74"
   * accepts vd_varnishing only when its type is exactly "offset". Any other case returns true.
   */
  static boolean checkMachine(
      PrintingMachine printingMachine, OperationSet operations, int pantone) {
    String[] illegalOperations = {"vd_varnishing"};

    if (printingMachine.type.equalsIgnoreCase("digital")) {
      boolean containsIllegal = false;

      for (String op : illegalOperations) {
        if (operations.contains(op)) {
          containsIllegal = true;
          break;
        }
      }

      if (containsIllegal) {
        return false;
      }

      if (pantone > 0) {
        return false;
      }
    }

    if (printingMachine.slug.equalsIgnoreCase("sm74")) {
      if (operations.contains("vd_varnishing")) {
        // The slug is matched ignoring case, but the varnishing type must match "offset" exactly.
        if (!operations.get("vd_varnishing").get("type").equals(
            "offset")) {
          return false;
        }
      }
    }

    return true;
  }

}
