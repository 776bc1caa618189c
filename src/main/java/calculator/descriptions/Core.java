/*
 * Prices one printing job for a product: it lays spreads out on the paper sheet and derives sheets
 * per product from that layout. From there it builds the paper quantity with waste and make-ready,
 * press time, print price, form, chemical, pantone and paper costs, and the cost of finishing
 * operations. A Core instance carries the job state (factor table, paper, spread and trimmed
 * formats, circulation, product, pantone count), which nearly every method reads. Coefficients
 * come from Factor.getValue lookups on the factors list, keyed by a name plus "key:value"
 * qualifiers and sometimes a quantity. spreadsOnSheet feeds sheetsOnProduct, which feeds the
 * paper, time, price and operation methods, and isPrintingOnItself is consulted along the way to
 * halve make-ready and form costs.
 */
package calculator.descriptions;

import calculator.equipment.PrintingMachine;

import exceptions.CalculatorException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Основной класс.
 *
 * Содержит параметры задачи: формат полосы, формат листа, бумагу и прочее.
 * Содержит методы, которые решают подзадачи.
 */

public class Core {

    /**
     * Coefficient table passed to every Factor lookup in this class; the constructor keeps the
     * given list as it is.
     */
    public List<Factor> factors;
    /**
     * Job paper: paper.format gives the sheet size for layout, varnish and laminate area,
     * paper.TYPE and density select factors, and cost1000 is read as a price per thousand sheets.
     */
    public PrintingMaterial paper;
    /**
     * Size of one spread before outlet is added; used for layout, sheets per product, the
     * double-format check and several operation costs.
     */
    public Format spreadFormat;
    /**
     * Trimmed product format; in this class it is read only for the blade length of a custom
     * felling stamp.
     */
    public Format format;
    /**
     * Number of products in the run; per-product sheet and spread counts are multiplied by it.
     */
    public int circulation;
    /**
     * isMonoPicture selects the outlet factor, and foldingCount drives the creasing cost.
     */
    public Product product;
    /**
     * Any positive value rules out printing on itself.
     */
    public int pantoneCount;

    /**
     * The machine argument is not stored; each calculation method takes its own machine. paper and
     * format pass through clone(), while factors, spreadFormat and product are kept as given.
     */
    public Core(PrintingMachine printingMachine, List<Factor> factors, PrintingMaterial paper,
                Format spreadFormat, Format format, int circulation, Product product, int pantoneCount) {
        this.factors = factors;
        this.format = format.clone();
        this.paper = paper.clone();
        this.spreadFormat = spreadFormat;
        this.circulation = circulation;
        this.product = product;
        this.pantoneCount = pantoneCount;
    }

    /**
     * Halves the starting paper sheet until it matches the machine's sheet format, and returns how
     * many press sheets one starting sheet yields together with the final press-sheet format. Each
     * pass halves the current height, rounding odd values up, then swaps sides and doubles the
     * count. Example: 1000x700 becomes 500x700, is swapped to 700x500 and gives a count of 2; if
     * that matches, the format is oriented with height not below width and the clapper is taken
     * off the width.
     */
    public static Pair<Integer, Format> worksheetCuttingCount(Format startPaperFormat, PrintingMachine printingMachine) throws CalculatorException {

        int sheetsAfterCuttings = 1;
        Format cuttingFormat = startPaperFormat.clone();

        // With the longer side in height, the first cut splits the long side.
        if (cuttingFormat.height < cuttingFormat.width) {
            cuttingFormat.swap();
        }

        while (!cuttingFormat.isMatching(printingMachine.paperFormat)) {
            // Rounding up means an odd side such as 701 becomes 351 rather than 350.
            cuttingFormat.height = (cuttingFormat.height % 2 == 0 ?
                    cuttingFormat.height / 2 : (cuttingFormat.height / 2 + 1));

            // The swap alternates which side the next pass halves.
            cuttingFormat.swap();
            // Each cut doubles the sheets obtained from one starting sheet, so the count is always
            // a power of two.
            sheetsAfterCuttings *= 2;
        }

        if (cuttingFormat.height < cuttingFormat.width) {
            cuttingFormat.swap();
        }

        // The clapper allowance comes off the width, which is the shorter side after the swap
        // above.
        cuttingFormat.width -= printingMachine.clapper;

        return new Pair<>(sheetsAfterCuttings, cuttingFormat);

    }

    /*
     * Узнать, сколько разворотов умещается на листе, с учётом технологического поля и вылета между разворотами.
     */
    public Pair<Orientation, int[]> spreadsOnSheet(Format spreadFormat, PrintingMachine printingMachine) {

        // Outlet is looked up separately for mono- and multi-picture products and is added once to
        // each spread dimension.
        int outlet = Factor.getValue(factors, "outlet", "type:" + (product.isMonoPicture ? "mono_picture" : "multi_picture")).intValue();
        int tField = printingMachine.techField;

        Format newSpreadFormat = new Format(spreadFormat.height + outlet, spreadFormat.width + outlet);
        // The technological field reduces the sheet height by half of its value and the width by
        // all of it.
        Format newSheetFormat = new Format(paper.format.height - tField / 2, paper.format.width - tField);

        int[] horizontal = new int[2];
        int[] vertical = new int[2];

        // Horizontal keeps spread and sheet axes aligned; each entry is the integer count of whole
        // spreads along one sheet side.
        horizontal[0] = newSheetFormat.height / newSpreadFormat.height;
        horizontal[1] = newSheetFormat.width / newSpreadFormat.width;

        // Vertical turns the spread a quarter turn, so the spread width runs along the sheet
        // height.
        vertical[0] = newSheetFormat.height / newSpreadFormat.width;
        vertical[1] = newSheetFormat.width / newSpreadFormat.height;

        int[] bestAlloc = horizontal;
        Orientation orient = Orientation.HORIZONTAL;
        // The layout holding more spreads wins, and a tie keeps horizontal. Example: a sheet of
        // 680x480 after margins and a spread of 300x220 with outlet give horizontal 2x2 = 4 and
        // vertical 3x1 = 3, so HORIZONTAL with {2, 2} is returned. Element 0 counts along the
        // sheet height, element 1 along the sheet width.
        if (mul(horizontal) < mul(vertical)) {
            bestAlloc = vertical;
            orient = Orientation.VERTICAL;
        }

        return new Pair<>(orient, bestAlloc);

    }


    /**
     * Проверить, что печатание изделия идёт на само себя
     */
    public boolean isPrintingOnItself(int[] chrom, double sheets, OperationSet operations, PrintingMachine printingMachine) {

        // True only when no pantone is used, no varnish or lamination is one-sided, the machine is
        // offset, sheets is nonzero, 0.5 / sheets is whole, the layout count along the sheet
        // height is even and nonzero, and both sides carry colour. Callers mostly pass only the
        // fractional part of sheets per product.
        if (pantoneCount > 0) {
            return false;
        }

        // Any of the three coatings applied to one side only makes the answer false.
        if (operations.contains("vd_varnishing") && operations.get("vd_varnishing", "side").equals("one")) {
            return false;
        }

        if (operations.contains("uf_varnishing") && operations.get("uf_varnishing", "side").equals("one")) {
            return false;
        }

        if (operations.contains("lamination") && operations.get("lamination", "side").equals("one")) {
            return false;
        }

        if (printingMachine.type.equalsIgnoreCase("offset")) {

            // The layout is computed for the job's own spread format, not for one passed in.
            Pair<Orientation, int[]> layout = spreadsOnSheet(this.spreadFormat, printingMachine);

            if (sheets == 0) {
                return false;
            }

            final double eps = 0.00001;
            // rint tests whether 0.5 / sheets is whole within eps. Sheets of 0.5 give 1 and 0.25
            // give 2, both whole; 0.3 gives 1.67 and fails; 1.0 gives 0.5, which rint rounds to 0,
            // so a full sheet fails. mul(chrom) is zero whenever one side has no colour.
            if (Math.abs(Math.rint(0.5 / sheets) - (0.5 / sheets)) < eps && layout.second[0] != 0 &&
                    layout.second[0] % 2 == 0 &&
                    mul(chrom) != 0) {
                return true;
            }

            return false;
        }

        return false;
    }

    /*
     * Выдаёт строку с информацией о том, будет ли на листе печатание на самого себя.
     */
    public String itselfPrintingInfo(int[] chrom, double sheets, OperationSet operations, PrintingMachine printingMachine) {

        // Only the fractional part goes to the check, so for 2.5 sheets per product the 0.5
        // remainder is tested. On success the text is the rounded remainder, " from ", then the
        // rounded total, as in 0.5 from 2.5; otherwise an empty string is returned.
        boolean ok = isPrintingOnItself(chrom, sheets - (int) sheets, operations, printingMachine);

        if (ok) {
            return CalculationResult.round(sheets - (int) sheets, 3) + " from " +
                    CalculationResult.round(sheets, 3);
        } else {
            return ("");
        }

    }

    /**
     * Посчитать, сколько листов бумаги нужно на одно изделие
     */
    public double sheetsOnProduct(int spreads, Format spreadFormat, PrintingMachine printingMachine) {

        // Spreads per product are divided by spreads per sheet from the best layout: 12 spreads at
        // 4 per sheet give 3.0 and 6 spreads give 1.5. The fractional part is what the paper, form
        // and time methods treat as a partly filled remainder sheet.
        int[] alloc;
        alloc = spreadsOnSheet(spreadFormat, printingMachine).second;

        if (alloc[0] != 0 && alloc[1] != 0) {
            return (double) spreads / mul(alloc);
        }

        // When a spread does not fit the sheet in one direction, 1000000 sheets per product is
        // returned instead of dividing by zero, which makes every cost built on it very large.
        return 1000000;

    }

    /*
     * Посчитать, сколько листов бумаги нужно на весь заказ, учитывая отходы и наладку.
     */

    public int totalPaperQuantity(int[] colors, int spreads, OperationSet operations,
                                  boolean isOptimization, boolean isMonoPicture, PrintingMachine printingMachine) {

        // Paper for the whole run is printing paper plus make-ready for each operation, rounded up
        // to whole sheets at the end.
        double sheets;
        sheets = sheetsOnProduct(spreads, this.spreadFormat, printingMachine);

        double totalPaperQuantity = 0;

        // Offset uses the waste and make-ready model. Every other type goes through
        // worksheetRunsHelp, which yields circulation times sheets per product for digital,
        // doubled for two-sided colour, and zero for unknown types.
        if (printingMachine.type.equalsIgnoreCase("offset")) {
            totalPaperQuantity += paperQuantityForPrintingOffset(colors, spreads, sheets, operations, isOptimization, isMonoPicture, printingMachine);
        } else {
            totalPaperQuantity += worksheetRunsHelp(colors, operations, spreads, isOptimization, isMonoPicture, printingMachine);
        }

        // The snapshot is taken before operations are added, so each operation's percentage
        // applies to printed paper only and not to other operations' make-ready.
        double printingPaper = totalPaperQuantity; // бумага, сколько нужно распечатать (для лака и ламинации(плёнки))

        for (Operation operation : operations) {

            // Both doubles box to non-null values here, so the callee's null fallbacks are not
            // used on this path. Operation names without a case add nothing.
            totalPaperQuantity += getPaperForOperationFitting(operation, colors, spreads, sheets,
                    printingPaper, operations, isOptimization, isMonoPicture, printingMachine);

        }

        return (int) Math.ceil(totalPaperQuantity);
    }

    /**
     * Расчитать бумагу, нужную на запуск определённой операции(лакирование, ламинация).
     *
     * @param operation             - соответствующая операция
     * @param colors                - хром по сторонам
     * @param spreads               - развороты
     * @param sheetsOnProd          - листы
     * @param printingPaperCountOffset - Количество бумаги для печати(смещения)
     * @param operations            - все операции
     * @param isOptimization        - оптимизация цикла
     * @param isMonoPicture         - моно/мульти
     * @param printingMachine       - Машина
     */
    private double getPaperForOperationFitting(Operation operation, int[] colors, int spreads, Double sheetsOnProd, Double printingPaperCountOffset,
                                               OperationSet operations, boolean isOptimization, boolean isMonoPicture, PrintingMachine printingMachine) {

        // A null printed-paper count or a null sheets-per-product value is recomputed from the job
        // state.
        if (printingPaperCountOffset == null) printingPaperCountOffset =
                paperQuantityForPrintingOffset(colors, spreads, sheetsOnProd, operations, isOptimization, isMonoPicture, printingMachine);

        if (sheetsOnProd == null) sheetsOnProd = sheetsOnProduct(spreads, this.spreadFormat, printingMachine);

        double ans = 0;

        switch (operation.name) {
            // vd varnishing takes a fixed make-ready count, scaled by sheets per product when that
            // exceeds one. Example: a count of 30 with 2.5 sheets gives 75, and with 0.5 sheets
            // stays 30.
            case "vd_varnishing":
                // В зависимости от того, сколько листов под заказ/
                ans = Factor.getValue(factors, "fitting_paper_count",
                        "operation:vd_varnishing").intValue() * (sheetsOnProd > 1 ? sheetsOnProd : 1);
                break;
            case "uf_varnishing":
                // Fixed sheets plus a percentage of printed paper, e.g. 20 + 1000 * 3 * 0.01 = 50;
                // lamination below follows the same pattern.
                ans = Factor.getValue(factors, "fitting_paper_count", "operation:uf_varnishing").intValue();
                ans +=  printingPaperCountOffset * Factor.getValue(factors, "fitting_percentage", "operation:uf_varnishing").doubleValue() * 0.01;
                break;
            case "lamination":
                ans = Factor.getValue(factors, "fitting_paper_count", "operation:lamination").intValue();
                ans +=  printingPaperCountOffset * Factor.getValue(factors, "fitting_percentage", "operation:lamination").doubleValue() * 0.01;
                break;
            case "folding":
                // The make-ready spread count is converted to sheets by dividing by spreads per
                // product and multiplying by sheets per product: 40 spreads, with 8 spreads and 2
                // sheets per product, give 10 sheets. The recomputed sheetsOnProduct matches
                // sheetsOnProd as totalPaperQuantity passes it.
                int spreadCountOnFoldingFitting = Factor.getValue(factors, "fitting_spread_count", "operation:folding").intValue();
                ans = (double) spreadCountOnFoldingFitting / spreads * sheetsOnProduct(spreads, this.spreadFormat, printingMachine);
                ans +=  printingPaperCountOffset * Factor.getValue(factors, "fitting_percentage", "operation:folding").doubleValue() * 0.01;
                break;
            // Binding converts make-ready products to sheets and adds a percentage of the
            // circulation, which counts products rather than sheets.
            case "binding":
                String bindingType = operation.get("type");
                ans = Factor.getValue(factors, "fitting_product_count",
                        "operation:binding", "type:" + bindingType).doubleValue() * sheetsOnProd;
                ans += circulation * Factor.getValue(factors, "fitting_percentage",
                        "operation:binding", "type:" + bindingType).doubleValue() * 0.01;
                break;
        }

        return ans;
    }

    // Количество запуска на цифровом станке
    public double paperQuantityForPrintingDigital(double sheetOnProduct) {
        // Circulation times sheets per product, with no waste or make-ready.
        return circulation * sheetOnProduct;
    }

    // Количество запуска на оффсете
    public double paperQuantityForPrintingOffset(int[] colors, int spreads, double sheetsOnProd, OperationSet operations,
                                                 boolean isOptimization, boolean isMonoPicture, PrintingMachine printingMachine) {
        // The offset run is split into whole sheets per product and a remainder sheet. Each part
        // is priced by paperQuantityHelper with its own sheet count, waste rate and make-ready
        // count, and the two results are added. sheetsOver is the make-ready sheet count per
        // fitting and colour for this machine.
        int sheetsOver = Factor.getValue(factors, "fitting_paper_count", "machine:" + printingMachine.slug).intValue();
        // waste1 is looked up for the circulation, waste2 for the number of remainder sheets:
        // circulation 1000 at 2.5 sheets per product gives a lookup quantity of 500.
        double waste1 = Factor.getValue(factors, "waste", circulation, "operation:printing").doubleValue();
        double waste2 = Factor.getValue(factors, "waste", circulation * (sheetsOnProd - (int) sheetsOnProd), "operation:printing").doubleValue();

        // Up to the threshold circulation, both parts use the waste rate for all sheets with
        // sheets per product rounded up, e.g. 100 * ceil(2.5) = 300.
        if (circulation <= Factor.getValue(factors, "min_circulation_for_oprimal_waste").intValue()) {
            waste1 = waste2 = Factor.getValue(factors, "waste", circulation * Math.ceil(sheetsOnProd), "operation:printing").doubleValue();
        }

        int fittingCount1, fittingCount2;
        double nSheets1, nSheets2;

        // Mono picture uses one make-ready for all whole sheets. Since nSheets1 is at least 1 in
        // the else branch, fittingCount2 is 1 there as well, but paperQuantityHelper adds no
        // make-ready when the remainder nSheets2 is zero.
        if (isMonoPicture) {
            if (sheetsOnProd < 1) {
                fittingCount1 = 0;
                fittingCount2 = 1;
                nSheets1 = 0;
                nSheets2 = sheetsOnProd;
            } else {
                fittingCount1 = 1;
                nSheets1 = (int) Math.floor(sheetsOnProd);
                nSheets2 = sheetsOnProd - (int) sheetsOnProd;
                fittingCount2 = nSheets1 > 0 ? 1 : 0;
            }
        } else {
            // Multi picture needs one make-ready per whole sheet. Below one sheet per product,
            // both picture kinds behave alike: only the fractional part is printed, with one
            // make-ready.
            if (sheetsOnProd < 1) {
                fittingCount1 = 0;
                fittingCount2 = 1;
                nSheets1 = 0;
                nSheets2 = sheetsOnProd;
            } else {
                fittingCount1 = (int) Math.floor(sheetsOnProd);
                nSheets1 = fittingCount1;
                // With optimization the remainder keeps its fractional size and its make-ready
                // count comes from getFittingSheetCount, so 2.5 gives 5. Without it, the remainder
                // is counted as one full sheet with one make-ready, so 2.5 becomes 2 + 1.
                if (isOptimization) {
                    fittingCount2 = getFittingSheetCount(sheetsOnProd);
                    nSheets2 = sheetsOnProd - (int) sheetsOnProd;
                }else{
                    fittingCount2 = sheetsOnProd - (int) sheetsOnProd > 0 ? 1 : 0;
                    nSheets2 = sheetsOnProd - (int) sheetsOnProd > 0 ? 1 : 0;
                }
            }
        }

        return paperQuantityHelper(colors, circulation, nSheets1, sheetsOver, waste1, fittingCount1, operations, printingMachine) +
                paperQuantityHelper(colors, circulation, nSheets2, sheetsOver, waste2, fittingCount2, operations, printingMachine);
    }

    /**
     * Returns new colour counts per side and leaves colors unchanged. When the remainder sheet
     * prints on itself, both sides take the larger count, e.g. {4, 1} becomes {4, 4}. On a machine
     * without containsWd, vd varnishing adds a unit on side 0, and on side 1 as well when it is
     * two-sided, so {4, 4} becomes {5, 5}.
     */
    public int[] updateChrom(PrintingMachine machine, int[] colors, OperationSet operations, double sheets) {

        int[] nColors = new int[2];
        nColors[0] = colors[0];
        nColors[1] = colors[1];

        if (isPrintingOnItself(colors, sheets - (int) sheets, operations, machine)) {
            // After element 0 is raised to the maximum, the maximum is unchanged, so element 1
            // also receives the original maximum.
            nColors[0] = max(nColors);
            nColors[1] = max(nColors);
        }

        if (!machine.containsWd && operations.contains("vd_varnishing")) {
            nColors[0]++;
            if (operations.get("vd_varnishing").get("side").equals("two")) {
                nColors[1]++;
            }
        }

        return nColors;
    }

    /**
     * Adds sheetsOnProd to itself up to 100 times until the sum is whole within 1e-6, then returns
     * that sum. For example, 2.5 gives 5 after one addition, 0.25 reaches 1 after three, and a
     * whole value such as 3.0 is returned at once. When no multiple within 100 steps is whole, 1
     * is returned.
     */
    private int getFittingSheetCount(double sheetsOnProd) {
        double accum = sheetsOnProd;
        int iter = 0;

        while (Math.abs(accum - (int) accum) > 1e-6 && iter < 100) {
            iter++;
            accum += sheetsOnProd;
        }

        if ( iter < 100) {
            return (int)accum;
        }

        return 1;
    }

    // Расчёт бумаги на запуск(за вычетом приладки)
    private long worksheetRunsHelp(int[] colors, OperationSet operations, int spreads,
                                    boolean isOptimization, boolean isMonoPicture, PrintingMachine machine) {
        // For offset, each side needs ceil(colours / print sections) passes, and every pass runs
        // the full offset paper quantity. Example: colours {4, 4} on a two-section machine give 2
        // + 2 = 4 passes, so 1000 sheets of paper become 4000 runs. The product is truncated to
        // int before it is returned as long.
        if (machine.type.equalsIgnoreCase("offset")) {
            double sheetRuns = 0.0;

            for (int color : colors) {
                sheetRuns += Math.ceil((double)color / machine.printSectionsCount);
            }

            return (int)(sheetRuns * paperQuantityForPrintingOffset(colors, spreads, sheetsOnProduct(spreads, this.spreadFormat, machine), operations, isOptimization, isMonoPicture, machine));
        } else if (machine.type.equalsIgnoreCase("digital")) {
            double s = sheetsOnProduct(spreads, this.spreadFormat, machine);
            if (mul(colors) == 0) {
                return (int)(circulation * s);
            } else {
                return 2L * (long)(circulation * s);
            }
        }

        // для остальных типов машин
        return 0;
    }

    // Расчёт бумаги на запуск(за вычетом приладки)
    public long worksheetRuns(int[] colors, OperationSet operations, int spreads,
                                       boolean isOptimization, boolean isMonoPicture, PrintingMachine printingMachine) {

        // A job with no colour on either side has no runs; sum rather than mul is tested, so
        // one-sided jobs still go on to worksheetRunsHelp.
        if (sum(colors) == 0) {
            return 0;
        } else {
            return worksheetRunsHelp(colors, operations, spreads, isOptimization, isMonoPicture, printingMachine);
        }
    }

    /*
     * Посчитать, сколько времени нужно, чтобы суммарно всё запечатать.
     */
    public double totalTime(int[] colors, OperationSet operations,  int spreads, boolean isOptimization,
                            boolean isMonoPicture, PrintingMachine printingMachine) {

        // Press time is computed for offset only; other machines get 0. It is runs divided by
        // speed, plus make-ready time proportional to the total colour count, plus vd varnish
        // make-ready, and printPrice multiplies it by hour_cost.
        if (printingMachine.type.equalsIgnoreCase("offset")) {

            // intValue truncates the speed factor before it is widened back to double.
            double speed = Factor.getValue(factors, "speed",
                    "material:" + paper.TYPE, "machine:" + printingMachine.slug, "operation:printing").intValue();

            double wsr = worksheetRunsHelp(colors, operations, spreads, isOptimization, isMonoPicture, printingMachine);

            double time = wsr / speed;

            double sheetsOnProd = this.sheetsOnProduct(spreads, this.spreadFormat, printingMachine);

            // Mono picture pays make-ready once. Its printing-on-itself check receives the full
            // sheets per product, so 0.5 can halve it while 1.5 cannot, because 0.5 / 1.5 is not
            // whole.
            if (isMonoPicture) {
                double fitTime = sum(colors) * Factor.getValue(factors, "fitting_time", "machine:" + printingMachine.slug).doubleValue();
                if (isPrintingOnItself(colors, sheetsOnProd, operations, printingMachine))
                    fitTime /= 2;
                time += fitTime;
            } else {
                // Multi picture pays one make-ready per whole sheet and one for a remainder, and
                // only the remainder can be halved. Example: colours {4, 4}, fitting time 0.25 and
                // 2.5 sheets give 8 * 2 * 0.25 = 4 plus 8 * 1 * 0.25 = 2, and the 2 drops to 1
                // when halved.
                double fitTime1 = sum(colors) * Math.floor(sheetsOnProd)
                        * Factor.getValue(factors, "fitting_time", "machine:" + printingMachine.slug).doubleValue();
                double fitTime2 = sum(colors) * ((sheetsOnProd - (int) sheetsOnProd > 0 ? 1 : 0))
                                * Factor.getValue(factors, "fitting_time", "machine:" + printingMachine.slug).doubleValue();
                if (isPrintingOnItself(colors, sheetsOnProd - (int) sheetsOnProd, operations, printingMachine))
                    fitTime2 /= 2;
                time += fitTime1 + fitTime2;
            }

            // vd varnish make-ready is charged per side and depends on the varnish type.
            if (operations.contains("vd_varnishing")) {
                int sides = (operations.get("vd_varnishing").get("side").equals("two")) ? 2 : 1;
                String type = operations.get("vd_varnishing").get("type");
                time += sides * Factor.getValue(factors, "fitting_time",
                        "operation:vd_varnishing",
                        "type:" + type).doubleValue();
            }

            return time;
        }

        // Не офсет
        return 0;
    }

    /*
     * Посчитать стоимость запечатки.
     * Используется totalTime() или worksheetRunsHelp().
     */
    public double printPrice(int colors[], OperationSet operations, int spreads, boolean isOptimization,
                             boolean isMonoPicture, PrintingMachine printingMachine) {

        // Offset price is press time times the machine's hourly cost. Digital price is a fitting
        // cost per side plus a per-sheet rate for each printed side. Any other machine type, and
        // any job with no colour, costs 0.
        double cost = 0;

        if (sum(colors) == 0) {
            return 0;
        }else{
            if (printingMachine.type.equalsIgnoreCase("offset")) {

                int hour_cost = Factor.getValue(factors, "hour_cost", "machine:" + printingMachine.slug).intValue();
                cost = totalTime(colors, operations, spreads, isOptimization, isMonoPicture, printingMachine);
                cost *= hour_cost;

                return cost;

            } else if (printingMachine.type.equalsIgnoreCase("digital")) {

                // The sheet count is truncated and is also the quantity by which per-sheet rates
                // are looked up.
                int sheets = (int) (circulation * sheetsOnProduct(spreads, spreadFormat, printingMachine));
                int sides = 1;
                // A second side is counted only when both sides carry colour.
                if (mul(colors) > 0) {
                    sides++;
                }

                cost = sides * Factor.getValue(factors, "fitting_cost", "operation:digital_printing").doubleValue();

                Integer chrome1 = 0;
                Integer chrome2 = 0;

                // Colour counts map to rate classes: 0 means none, 1 the single-colour rate, and
                // more than 1 the chrom:4 rate, so {2, 0} prices one side at the 4 rate.
                if (colors[0] == 1) {
                    chrome1 = 1;
                }
                if (colors[0] > 1){
                    chrome1 = 4;
                }
                if (colors[1] == 1) {
                    chrome2 = 1;
                }
                if(colors[1] > 1){
                    chrome2 = 4;
                }

                double costColor1 = 0;
                double costColor2 = 0;

                if (chrome1 > 0) {
                    costColor1 = (Factor.getValue(factors, "cost", sheets, "operation:paint_run",
                            "machine:" + printingMachine.slug, "chrom:" + chrome1.toString())).doubleValue();
                }
                if (chrome2 > 0) {
                    costColor2 = (Factor.getValue(factors, "cost", sheets, "operation:paint_run",
                            "machine:" + printingMachine.slug, "chrom:" + chrome2.toString())).doubleValue();
                }

                cost += sheets * (costColor1 + costColor2);

            }

        }

        return cost;
    }

    // Суммирует стоимость печати по всем частям
    // Стоимость офсетной печати не может быть меньше минимальной
    public static double fixPrintPrice(List<CalculationResult.PartResult> partList, List<Factor> factors) {

        // Offset costs of all parts are summed, and the sum is raised to min_print_cost if it is
        // lower; digital costs are then added without a minimum. Example: offset parts of 300 and
        // 200 with a minimum of 1000 give 1000, and a digital part of 150 makes 1150. With no
        // offset part the minimum is not applied, and machine types are compared case-sensitively
        // here.
        double ans = 0;
        double offsetCost = 0;
        double min_cost = Factor.getValue(factors, "min_print_cost").doubleValue();

        for (CalculationResult.PartResult p : partList) {
            if (p.machine.type.equals("offset")) {
                offsetCost += p.printingCost;
                ans = Math.max(offsetCost, min_cost);
            }
        }

        for (CalculationResult.PartResult p : partList) {
            if (p.machine.type.equals("digital")) {
                ans += p.printingCost;
            }
        }

        return ans;
    }

    /*
     * Рассчитать стоимость бумаги, форм, химии.
     */
    public ResultTree printingMaterialCost(OperationSet operations, int[] colors, int spreads,
                                            boolean isOptimization, boolean isMonoPicture,
                                            PrintingMachine printingMachine, int pantoneCount) throws CalculatorException {

        // Offset jobs get form, chemical and optional pantone lines, and every machine type gets a
        // paper line. sheetRuns carries the pass-multiplied paper quantity from worksheetRunsHelp.
        long sheetRuns = worksheetRunsHelp(colors, operations, spreads, isOptimization, isMonoPicture, printingMachine);
        double sheets = sheetsOnProduct(spreads, spreadFormat, printingMachine);

        ResultTree materials = new ResultTree("materials");

        if (printingMachine.type.equalsIgnoreCase("offset")) {
            // Forms for whole sheets take one set per colour: for multi picture the set is
            // multiplied by the whole sheets, and for mono picture a single set is used when at
            // least one whole sheet exists.
            double formCost1 =
                    sum(colors) * (isMonoPicture ?
                            (Math.floor(sheets) == 0 ? 0 : 1) :
                            Math.floor(sheets))
                            * Factor.getValue(factors, "cost", "resource:form",
                            "machine:" + printingMachine.slug).doubleValue();

            // A remainder sheet takes one more set, which is halved when it prints on itself and
            // dropped for mono picture with whole sheets. Example: colours {4, 4}, 2.5 sheets,
            // multi picture and form cost c give 16c + 8c, or 16c + 4c when halved.
            double formCost2 =
                    sum(colors) * ((sheets - (int) sheets) > 0 ? 1 : 0)
                            * Factor.getValue(factors, "cost", "resource:form",
                            "machine:" + printingMachine.slug).doubleValue();

            if (isPrintingOnItself(colors, sheets - (int) sheets, operations, printingMachine)) {
                formCost2 /= 2;
            }
            if (isMonoPicture && (int) sheets > 0) {
                formCost2 = 0;
            }

            // Chemicals scale with the pass-multiplied runs, not with plain paper.
            double chemCost = sheetRuns * Factor.getValue(factors, "cost", "operation:paint_run",
                    "machine:" + printingMachine.slug).doubleValue();

            materials.add("form", formCost1 + formCost2);
            materials.add("chemicals", chemCost);

            // The pantoneCount parameter decides this line, while isPrintingOnItself above reads
            // the field of the same name.
            if (pantoneCount > 0) {
                double pantoneCost = pantoneCount * Factor.getValue(factors, "cost", "resource:pantone").doubleValue();
                materials.add("pantone", pantoneCost);
            }
        }

        double paperCost;
        // Paper is priced per thousand sheets and then multiplied by the cost_extra factor for
        // paper; 2432 sheets at 5000 per thousand give 12160 before the factor.
        paperCost = totalPaperQuantity(colors, spreads, operations, isOptimization, isMonoPicture, printingMachine) * paper.cost1000 / 1000.0;
        paperCost *= Factor.getValue(factors, "cost_extra", "material:paper").doubleValue();

        materials.add("paper", paperCost);

        return materials;
    }

    // Нужно ли обрабатывать изделие сдвоенным форматом (полоса меньше минимальной для фальцовки или скобы).

    public boolean isDoubleFormat(OperationSet operations) {

        // True when folding is ordered and the spread height is below the minimum folding height,
        // or when brace binding is ordered and the height is below the minimum brace height. Both
        // minimums are parsed from factor attributes, and only heights are compared.
        boolean isDouble = false;

        if (operations.contains("folding")) {

            Format minFoldingFormat = new Format(Factor.getAttribute(factors, "folding", "min_format"));
            isDouble = isDouble || spreadFormat.height < minFoldingFormat.height;

        }

        if (operations.check("binding", "type", "brace")) {

            Format minBraceBindingFormat =
                    new Format(Factor.getAttribute(factors, "brace_binding", "min_format"));
            isDouble = isDouble || spreadFormat.height < minBraceBindingFormat.height;
        }

        return isDouble;
    }

    /**
     * Costs the finishing operations of this block. Each operation may add one node to operPrice
     * and may add material lines straight to materPrice; an operation without a branch adds
     * nothing.
     */
    public Pair<ResultTree, ResultTree> operationAndMaterialCostBlock(OperationSet operations, int[] colors, int spreads,
                                                                      PrintingMachine printingMachine) throws CalculatorException {

        Pair<Orientation, int[]> allocation = spreadsOnSheet(spreadFormat, printingMachine);
        // e.g. 2.5 sheets per product and circulation 1000 give 2500 sheets for the run, and 8
        // spreads give 8000 spreads.
        double sheets = sheetsOnProduct(spreads, spreadFormat, printingMachine); // на оборотку
        double sheetsOnCirculation = sheets * circulation;
        int spreadsOnCirculation = spreads * circulation;

        Double curCost;
        Double curCharge;

        ResultTree operPrice = new ResultTree("operations");
        ResultTree materPrice = new ResultTree("materials");

        for (Operation operation : operations) {

            String name = operation.name;
            Map<String, String> params = operation.parameters;

            // These are reset per operation so that a value from the previous operation never
            // reaches the next node.
            curCost = null;
            curCharge = null;
            ResultTree curOper = null;

            // Looked up on every pass, including for operations other than folding.
            Format minFoldingFormat = new Format(Factor.getAttribute(factors, "folding", "min_format"));

            // Фальцевка
            if (name.equals("folding")) {
                // The minimum folding cost for the requested fold count is always charged; above
                // the circulation threshold a per-spread cost is added to it.
                curCost = Factor.getValue(factors, "cost_min", "operation:folding",  "count:" + params.get("value")).doubleValue();

                int minCircFold = Factor.getValue(factors, "min_circulation_folding").intValue();

                if (spreadsOnCirculation > minCircFold) {
                    double _cost = 0;
                    // Hand folding is used when the spread is narrower than the folding minimum,
                    // the paper is carton or its density exceeds the folding maximum; the node is
                    // then named hand_folding.
                    if (spreadFormat.width < minFoldingFormat.width || paper.is("carton") ||
                            paper.density > Factor.getValue(factors, "max_density", "operation:folding").doubleValue() ) {
                        curCost += spreadsOnCirculation * Factor.getValue(factors, "cost", "operation:hand_folding").doubleValue();
                        curOper = new ResultTree("hand_folding", curCost);
                    } else {
                        _cost = spreadsOnCirculation * Factor.getValue(factors, "cost", "operation:folding", "count:" + params.get("value")).doubleValue();
                        // Double format halves the per-spread machine cost: 10000 spreads at 0.1
                        // add 500 instead of 1000.
                        if (isDoubleFormat(operations)) {
                            _cost /= 2.0;
                        }
                        curCost += _cost;
                        curOper = new ResultTree(name, curCost);
                    }
                } else {
                    curOper = new ResultTree(name, curCost);
                }
            }

            // Резка == (2 * (slits - 2) + 4) * тираж * sheets * стоимость реза * сложность
            if (name.equals("cutting")) {
                // The cut count per sheet is 2 * (rows + columns - 2) + 4, so a 2x2 layout needs 8
                // cuts. Complexity is looked up by paper density.
                double complexity = Factor.getValue(factors, "complexity", paper.density, "operation:cutting").doubleValue();
                double oneCuttingCost = Factor.getValue(factors, "cost", "operation:cutting").doubleValue();

                if (isDoubleFormat(operations)) {

                    // Double format lays out spreads of twice the height; if such a spread does
                    // not fit, the cost becomes Double.MAX_VALUE.
                    Format newSpreadFormat = new Format(spreadFormat.height * 2, spreadFormat.width);
                    Pair<Orientation, int[]> newAlloc = spreadsOnSheet(newSpreadFormat, printingMachine);

                    if (mul(newAlloc.second) == 0) {
                        curCost = Double.MAX_VALUE;
                    } else {
                        // The cut count is always even, so the integer division of cuts times
                        // circulation by 2 loses nothing; the double_cutting charge uses
                        // circulation / 2.0.
                        curCost = (2 * (sum(newAlloc.second) - 2) + 4) * circulation / 2 *
                                        sheetsOnProduct(spreads, newSpreadFormat, printingMachine)
                                        * oneCuttingCost * complexity;

                        curCost += circulation / 2.0 * Factor.getValue(factors, "cost", "operation:double_cutting").doubleValue();
                    }

                } else {
                    // e.g. 8 cuts, 1000 products, 2.5 sheets, a cut cost of 0.01 and complexity 1
                    // give 200.
                    curCost = (2 * (sum(allocation.second) - 2) + 4) * circulation * sheets * oneCuttingCost * complexity;
                }

                if (curCost != null) {
                    curOper = new ResultTree(name, curCost);
                }
            }

            // Биговка
            if (name.equals("creasing")) {
                // Creases per run are sheets rounded up, times spreads along one sheet axis, times
                // product.foldingCount; horizontal layouts take the count along the width and
                // vertical ones along the height.
                double fittingCost = Factor.getValue(factors, "fitting_cost", "operation:creasing").doubleValue();
                double oneCreasingCost = Factor.getValue(factors, "cost", "operation:creasing").doubleValue();
                int foldingCount = product.foldingCount;

                if (allocation.first == Orientation.HORIZONTAL) {
                    curCost = oneCreasingCost * Math.ceil(sheetsOnCirculation) * allocation.second[1] * foldingCount;
                } else {
                    curCost = oneCreasingCost * Math.ceil(sheetsOnCirculation) * allocation.second[0] * foldingCount;
                }

                // The creasing total is divided by spreads per product before the fitting cost is
                // added.
                curCost = fittingCost + curCost / spreads;
                curOper = new ResultTree(name, curCost);
            }

            // ВД лак: расход материала
            if (name.equals("vd_varnishing")) {
                // vd varnishing adds only materials here. S is the sheet area of the whole run
                // divided by 1,000,000, and charge is the consumption for the paper type.
                double costKg = Factor.getValue(factors, "cost", "resource:vd_varnish", "type:" + operations.get("vd_varnishing").get("type")).doubleValue();
                double S = ((sheets * circulation) * paper.format.height * paper.format.width) / 1000000.0;

                double charge = Factor.getValue(factors, "consumption", "resource:vd_varnish", "material:" + paper.TYPE).doubleValue();

                // Rubber for selective varnish is added before the two-side doubling, so it is
                // doubled too.
                curCharge = costKg * charge * S / 1000.0;
                if (operations.check("vd_varnishing", "selected", "true")) {
                    curCharge += Factor.getValue(factors, "cost", "operation:cutting", "resource:rubber").doubleValue();
                }

                if (operations.check("vd_varnishing", "side", "two")) {
                    curCharge *= 2;
                }

                materPrice.add("vd_varnish", curCharge);
            }

            // УФ лак: работа, плёнка для выборочного лака и расход лака.
            if (name.equals("uf_varnishing")) {
                // Work is sheets for the run times a per-sheet rate times sides, never below
                // cost_min; the rate is looked up by sheet count, or by circulation when the
                // varnish is selective.
                double minOperCost = Factor.getValue(factors, "cost_min", "operation:uf_varnishing").doubleValue();

                double paperCount = Math.ceil(circulation * sheets);

                int sides = operation.check("side", "two") ? 2 : 1;
                double costPerRun = Factor.getValue(factors, "cost", paperCount, "operation:uf_varnishing_run").doubleValue();
                if (operation.getBool("selected")) {
                    costPerRun = Factor.getValue(factors, "cost", circulation, "operation:uf_varnishing_run").doubleValue();
                }

                curCost = paperCount * costPerRun * sides;
                curCost = Math.max(curCost, minOperCost);
                curOper = new ResultTree(name, curCost);

                // Selective varnish also needs film, priced by sheets per product and sides rather
                // than by run size.
                if (operation.getBool("selected")) {
                    curCharge = Factor.getValue(factors, "cost", "resource:film").doubleValue();
                    curCharge = curCharge * (sheets * sides);
                    materPrice.add("film", curCharge);
                }

                // Varnish consumption follows the vd pattern, but without the paper type.
                double costKg = Factor.getValue(factors, "cost", "resource:uf_varnish",
                        "type:" + operations.get("uf_varnishing").get("type")).doubleValue();
                double S = (sheets * circulation * paper.format.height * paper.format.width) / 1000000.0;
                double consumption = Factor.getValue(factors, "consumption", "resource:uf_varnish").doubleValue();

                double varnishCost = costKg * consumption * S / 1000.0;
                if (operations.get("uf_varnishing").get("side").equals("two")) {
                    varnishCost *= 2;
                }
                materPrice.add("uf_varnish", varnishCost);
            }

            if (name.equals("lamination")) {
                // Lamination work is priced per sheet of the run.
                curCost = sheetsOnCirculation * Factor.getValue(factors, "cost", "operation:lamination").doubleValue();
                curOper = new ResultTree(name, curCost);

                int sides = 1;
                if (operations.get("lamination").get("side").equals("two")) {
                    sides = 2;
                }

                double ratio = Factor.getValue(factors, "ratio", "resource:laminat").doubleValue();
                double maxLen = Factor.getValue(factors, "max_length", "resource:laminat").doubleValue();
                // Laminate length per sheet is the longer sheet side, or the shorter side when the
                // longer exceeds the maximum, divided by 1000. Example: 700x500 with a maximum of
                // 600 uses 500, giving 0.5.
                double len = max(paper.format.asArray());
                if (len > maxLen) {
                    len = min(paper.format.asArray());
                }
                len /= 1000.0;

                String type = operations.get("lamination").get("type");

                double costPerMeter = Factor.getValue(factors, "cost", "resource:laminat", "type:" + type).doubleValue();

                // Laminate cost is length times ratio times sides times sheets for the run, never
                // below the minimum for its type.
                curCharge = costPerMeter * len * ratio * sides * circulation * sheets;
                double minCost = Factor.getValue(factors, "cost_min", "resource:laminat", "type:" + type).doubleValue();

                materPrice.add("laminat", Math.max(minCost, curCharge));
            }

            // Поштучное биение
            if (name.equals("felling")) {
                // Felling compares stamp sizes or takes a custom stamp; operation cost and stamp
                // material are each raised to their minimums.
                double maxBladeLength = Factor.getValue(factors, "max_blade_length").doubleValue(); // meters
                double bladeCostForMeter = Factor.getValue(factors, "cost", "resource:blade").doubleValue();
                double oneBeatCost = Factor.getValue(factors, "cost", "operation:felling").doubleValue();

                Double bBeatCost = null;
                Double bBladeCost = null;

                // если считаем
                if (!operation.getBool("custom")) {
                    // Blade length is the spread perimeter divided by 1000. A stamp holds at most
                    // as many products as the sheet has spreads and the blade limit allows, so 6
                    // spreads with a limit of 4 give 4.
                    double bladeLength = (2.0 * sum(spreadFormat.asArray())) / 1000.0;
                    int spreadsOnSheet = mul(allocation.second);
                    int maxProdsOnStamp = Math.min(spreadsOnSheet, (int) (maxBladeLength / bladeLength));

                    List<Integer> possibleCounts =
                            getPossibleProdsOnStamp(allocation.second, maxProdsOnStamp);

                    double best = Double.MAX_VALUE;
                    double bProdOnStamp = 0.0;

                    for (int prodOnStamp : possibleCounts) {
                        double bladeCost = bladeLength * prodOnStamp * bladeCostForMeter;
                        // Strikes are sheets for the run rounded up, times spreads per sheet,
                        // divided by products per stamp; more products per stamp cost more blade
                        // but fewer strikes.
                        double beatingCost = oneBeatCost * ((Math.ceil(sheetsOnCirculation) * spreadsOnSheet) / prodOnStamp);

                        // Complexity adjustments add rather than multiply: factors of 1.2 and 1.1
                        // give 1 + 0.2 + 0.1 = 1.3.
                        double complexity = 1.0;
                        complexity += Factor.getValue(factors, "complexity", prodOnStamp, "operation:felling").doubleValue() - 1.0;

                        if (paper.is("paper")) {
                            complexity += Factor.getValue(factors, "complexity",
                                    paper.density, "operation:felling", "material:paper").doubleValue() - 1.0;
                        }

                        if (paper.is("corrugated_carton") ||
                                paper.is("gash") ||
                                paper.is("bookbinding_carton")) {
                            complexity += Factor.getValue(factors, "complexity",
                                    "operation:felling", "material:" + paper.TYPE).doubleValue() - 1.0;
                        }

                        beatingCost *= complexity;

                        // The strict comparison keeps the first of equal totals, in HashSet order.
                        // With no candidates, both costs stay null and neither an operation nor a
                        // stamp line is added.
                        if (best > bladeCost + beatingCost) {
                            best = bladeCost + beatingCost;
                            bProdOnStamp = prodOnStamp;
                            bBeatCost = beatingCost;
                            bBladeCost = bladeCost;
                        }
                    }
                } else {
                    // For a custom stamp, products per stamp come from the count parameter, and
                    // strikes are counted per spread of the run.
                    int prodOnStamp = operation.getInt("count");
                    double complexity = 1.0;
                    complexity += Factor.getValue(factors, "complexity", prodOnStamp, "operation:felling").doubleValue() - 1.0;

                    if (paper.is("paper")) {
                        complexity += Factor.getValue(factors, "complexity",
                                paper.density, "operation:felling", "material:paper").doubleValue() - 1.0;
                    }

                    if (paper.is("corrugated_carton") ||
                            paper.is("gash") ||
                            paper.is("bookbinding_carton")) {
                        complexity += Factor.getValue(factors, "complexity",
                                "operation:felling", "material:" + paper.TYPE).doubleValue() - 1.0;
                    }

                    bBeatCost = spreadsOnCirculation * oneBeatCost * complexity;

                    // With an empty cost parameter the blade is priced from the trimmed format's
                    // perimeter; otherwise the given cost is used.
                    if (params.get("cost").equals("")) {
                        double bladeLength = (2.0 * sum(this.format.asArray())) / 1000;
                        bBladeCost = bladeLength * prodOnStamp * bladeCostForMeter;
                    } else {
                        bBladeCost = operation.getDouble("cost");
                    }
                }

                if (bBeatCost != null) {
                    curCost = Math.max(bBeatCost, Factor.getValue(factors, "cost_min", "operation:felling").doubleValue());
                    curOper = new ResultTree(name, curCost);
                }

                if (bBladeCost != null) {
                    // A blade cost of zero or below gives a stamp line of 0 instead of the
                    // minimum.
                    if (bBladeCost > 0) {
                        materPrice.add("stamp", Math.max(bBladeCost,
                                Factor.getValue(factors, "cost_min", "resource:stamp").doubleValue()));
                    } else {
                        materPrice.add("stamp", 0.0);
                    }
                }

            }

            if (curOper != null) {
                operPrice.add(curOper);
            }
        }

        return new Pair<>(operPrice, materPrice);
    }

    // Стоимость операций и материалов, общих для всего изделия (подборка, скрепление, упаковка и прочее).

    public Pair<ResultTree, ResultTree> operationAndMaterialCostCommon(OperationSet operations, int spreads, double sheets,
                                                           int[] allocation, double productWeight) throws CalculatorException {
        // Costs operations on the whole product rather than on one block, using sheets, layout and
        // product weight supplied by the caller. The output has the same shape as the block
        // method's.
        Double curCost;
        Double curCharge;

        ResultTree operPrice = new ResultTree("operations");
        ResultTree materPrice = new ResultTree("materials");

        for (Operation operation : operations) {

            String name = operation.name;
            Map<String, String> params = operation.parameters;

            curCost = null;
            curCharge = null;
            ResultTree curOper = null;

            if (name.equals("selection")) {
                double fittingCost = Factor.getValue(factors, "fitting_cost", "operation:selection").doubleValue();
                double oneSelectionCost = Factor.getValue(factors, "cost", spreads * circulation, "operation:selection").doubleValue();
                // The rate is looked up by total spreads in the run; ceil of an integer product
                // changes nothing.
                curCost = fittingCost + oneSelectionCost * Math.ceil(spreads * circulation);

                curOper = new ResultTree(name, curCost);
            }

            if (name.equals("binding")) {
                String type = params.get("type");

                switch (type) {
                    case "pva_glue":
                        // pva_glue uses a per-product rate looked up by spreads per product.
                        curCost = circulation * Factor.getValue(factors, "cost", spreads, "operation:binding", "type:pva_glue").doubleValue();
                        curOper = new ResultTree(name, curCost);
                        break;
                    case "spring":
                        curCost = circulation * Factor.getValue(factors, "cost", "operation:binding", "type:spring").doubleValue();
                        // Spring length is the spread height divided by 100, multiplied by
                        // circulation and consumption.
                        double len = spreadFormat.height / 100.0;
                        materPrice.add("spring", Factor.getValue(factors, "cost", "resource:spring").doubleValue() * len * circulation *
                                Factor.getValue(factors, "consumption", "resource:spring").doubleValue());
                        curOper = new ResultTree(name, curCost);
                        break;
                    case "termo_glue":
                        // termo_glue builds a subtree of folding, selection, cutting and binding.
                        // With 2 or 4 spreads per sheet there is one fold per product per sheet
                        // (rounded up); with 8 there are two, and for other nonzero counts folding
                        // costs nothing and every spread of the run goes to selection. A layout of
                        // 0 leaves the case without a node. Example: 16 spreads, circulation 100
                        // and 8 per sheet give 1600 / 8 * 2 = 400 for selection.
                        int spreadsOnSheet = mul(allocation);
                        double foldingCost = 0;
                        int sheetSpreads = spreads * circulation;

                        if (spreadsOnSheet == 2 || spreadsOnSheet == 4) {
                            sheetSpreads /= spreadsOnSheet;
                            foldingCost = circulation * Math.ceil(sheets);
                        } else if (spreadsOnSheet == 8) {
                            sheetSpreads /= spreadsOnSheet;
                            sheetSpreads *= 2;
                            foldingCost = circulation * Math.ceil(sheets) * 2;
                        } else if (spreadsOnSheet == 0) {
                            break;
                        }

                        foldingCost *= Factor.getValue(factors, "cost", "operation:folding", "count:2").doubleValue();

                        double selectionCost = sheetSpreads * Factor.getValue(factors, "cost", sheetSpreads, "operation:selection").doubleValue();
                        // Three cuts per product, adjusted by density complexity.
                        double cuttingCost =
                                3 * circulation * Factor.getValue(factors, "cost", "operation:cutting").doubleValue() *
                                        Factor.getValue(factors, "complexity", paper.density, "operation:cutting").doubleValue();
                        double termoGlueBindingCost = circulation * Factor.getValue(factors, "cost", circulation, "operation:binding", "type:" + type).doubleValue();

                        curOper = new ResultTree("binding");
                        curOper.add("sheets_folding", foldingCost);
                        curOper.add("selection", selectionCost);
                        curOper.add("cutting", cuttingCost);
                        curOper.add("binding", termoGlueBindingCost);
                        break;

                    case "brace":
                        // Brace binding is a minimum plus a per-product cost, both looked up by
                        // spreads * 4; double format halves the per-product part.
                        double minOperCost = Factor.getValue(factors, "cost_min", spreads * 4, "operation:binding", "type:" + type).doubleValue();
                        double costOne = Factor.getValue(factors, "cost", spreads * 4, "operation:binding", "type:" + type).doubleValue();

                        if (isDoubleFormat(operations)) {
                            curCost = minOperCost + (costOne * circulation) / 2;
                        } else {
                            curCost = minOperCost + (costOne * circulation);
                        }

                        curOper = new ResultTree(name, curCost);
                        break;
                    default:
                        // Any other binding type ends the whole calculation with
                        // CalculatorException.
                        throw new CalculatorException("Unknown binding type: " + type);
                }
            }

            // Перфорация
            if (name.equals("perforation")) {

                double minOperCost = Factor.getValue(factors, "cost_min", "operation:perforation").doubleValue();
                double costOne = Factor.getValue(factors, "cost", "operation:perforation").doubleValue();
                double spreadsPerOneBit = Factor.getValue(factors, "spread_count", "operation:perforation").doubleValue();

                // Strikes are total spreads divided by spreads per strike; the int product is
                // divided in double.
                curCost = minOperCost + (((spreads * circulation) / spreadsPerOneBit) * costOne);
                curOper = new ResultTree(name, curCost);

            }

            if (name.equals("boring")) {

                // The cost factor is a base charge, and the ratio is a per-product rate scaled by
                // density complexity.
                double minOperCost = Factor.getValue(factors, "cost", "operation:boring").doubleValue();
                double costOne = Factor.getValue(factors, "ratio", "operation:boring").doubleValue();
                double complexity = Factor.getValue(factors, "complexity", paper.density, "operation:boring").doubleValue();

                curCost = minOperCost + (circulation * costOne * complexity);
                curOper = new ResultTree(name, curCost);

            }

            if (name.equals("impression")) {

                double minOperCost = Factor.getValue(factors, "cost_min", "operation:impression").doubleValue();

                // Work is charged per product per impression pass, never below the minimum.
                curCost = circulation * operation.getInt("times") *
                        Factor.getValue(factors, "cost", "operation:impression").doubleValue();

                curCost = Math.max(minOperCost, curCost);
                curOper = new ResultTree(name, curCost);

                // Each cliche side is the ordered format plus 1, and the area is priced at a rate
                // looked up by that area, never below the minimum; 10x20 becomes 11x21 = 231.
                Format clicheFormat = new Format(operations.get("impression").get("format"));
                clicheFormat.height++;
                clicheFormat.width++;

                double square = mul(clicheFormat.asArray());
                double minCost = Factor.getValue(factors, "cost_min", "resource:cliche").doubleValue();
                double cost = square * Factor.getValue(factors, "cost", square, "resource:cliche").doubleValue();

                materPrice.add("cliche", Math.max(minCost, cost));

            }

            if (name.equals("stamping")) {

                // Stamping reuses the impression work factors.
                double minOperCost = Factor.getValue(factors, "cost_min", "operation:impression").doubleValue();

                curCost = circulation * operation.getInt("times") * Factor.getValue(factors, "cost", "operation:impression").doubleValue();

                curCost = Math.max(minOperCost, curCost);
                curOper = new ResultTree(name, curCost);

                Format clicheFormat = new Format(operations.get("stamping").get("format"));
                clicheFormat.height++;
                clicheFormat.width++;

                double square = mul(clicheFormat.asArray());
                double minCost = Factor.getValue(factors, "cost_min", "resource:cliche").doubleValue();
                double cost = square * Factor.getValue(factors, "cost", square, "resource:cliche").doubleValue();
                // The percentage factor is applied as a fraction, so 0.2 raises the cliche cost by
                // 20%.
                cost += cost * Factor.getValue(factors, "percentage", "operation:stamping").doubleValue();

                materPrice.add("cliche", Math.max(minCost, cost));

            }

            if (name.equals("counting_of_pages")) {
                // Priced per thousand sheets of the run.
                curCost = (sheets * circulation / 1000) * Factor.getValue(factors, "cost", "operation:counting_of_pages").doubleValue();

                curOper = new ResultTree(name, curCost);

            }

            if (name.equals("calendar_assembly")) {
                // A fixed 25.0 per product, with no factor lookup.
                curCost = circulation * 25.0;
                curOper = new ResultTree(name, curCost);
            }

            if (name.equals("packing")) {

                double min_cost = Factor.getValue(factors, "cost_min", "operation:packing").doubleValue();
                double weightPerOne = Factor.getValue(factors, "weight", "operation:packing").doubleValue();

                // Packs are the run weight (productWeight / 1000 per product) divided by the
                // weight per pack: 2000 products of 50 with a pack weight of 10 give 10 packs. The
                // cost is never below cost_min.
                curCost = ((circulation * (productWeight / 1000.0)) / weightPerOne) * Factor.getValue(factors, "cost", "operation:packing").doubleValue();
                curCost = Math.max(min_cost, curCost);
                curOper = new ResultTree(name, curCost);
            }

            if (curOper != null) {
                operPrice.add(curOper);
            }

        }

        return new Pair<>(operPrice, materPrice);

    }

    /**
     * Candidate products per stamp are the whole layout, each row and column count, and every
     * product of a divisor of the rows with a divisor of the columns, all capped at maxCount.
     * Example: {2, 3} with a maximum of 4 gives 1, 2 and 3, and 6 is removed. The list is in no
     * particular order.
     */
    private static List<Integer> getPossibleProdsOnStamp(int[] allocation, int maxCount) {

        Set<Integer> counters = new HashSet<>();

        counters.add(mul(allocation));
        counters.add(allocation[0]);
        counters.add(allocation[1]);

        for (int i = 1; i <= allocation[0]; i++) {
            if (allocation[0] % i == 0) {
                for (int j = 1; j <= allocation[1]; j++) {
                    if (allocation[1] % j == 0 && i * j <= maxCount) {
                        counters.add(i * j);
                    }
                }
            }
        }
        // Only the three seeded values can exceed maxCount, since the loop already capped its
        // products.
        counters.removeIf(count -> count > maxCount);

        return new ArrayList<>(counters);
    }
    // Вспомогательные методы

    private static int sum(int[] arr) {
        int sum = 0;
        for (int value : arr) {
            sum += value;
        }
        return sum;
    }

    /**
     * An empty array gives Integer.MIN_VALUE.
     */
    private static int max(int[] arr) {
        int ans = Integer.MIN_VALUE;
        for (int value : arr) {
            ans = Math.max(value, ans);
        }
        return ans;
    }

    /**
     * An empty array gives Integer.MAX_VALUE.
     */
    private static int min(int[] arr) {
        int ans = Integer.MAX_VALUE;
        for (int value : arr) {
            ans = Math.min(value, ans);
        }
        return ans;
    }

    /**
     * Zero whenever any element is zero, which callers use to detect a side without colour or a
     * layout that does not fit; an empty array gives 1.
     */
    public static int mul(int[] arr) {
        int ans = 1;
        for (int value : arr) {
            ans *= value;
        }
        return ans;
    }

    /*
     * Расчитывает, сколько бумаги нужно на тираж с учётом отходов и приладки.
     */
    private double paperQuantityHelper(int[] colors, int circulation, double sheets, int sheetsOver,
                                       double waste, int fittingCount, OperationSet operations, PrintingMachine printingMachine) {
        // Sheets for one part of the run are the printed sheets, plus waste proportional to
        // colours and printed sheets, plus make-ready sheets per colour and fitting. Example:
        // colours {4, 4}, circulation 1000, 2 sheets, waste 0.002, 50 sheets over and one fitting
        // give 2000 + 32 + 400 = 2432.
        double ans = sheets * circulation;

        ans += sum(colors) * (circulation * sheets * waste);
        // The part's own sheet count is checked, so a 0.5 remainder can qualify while 2 whole
        // sheets cannot, because 0.5 / 2 is not whole.
        boolean printOnItself = isPrintingOnItself(colors, sheets, operations, printingMachine);
        // When halved, integer division rounds an odd total down, so 75 becomes 37. A part with no
        // sheets gets no make-ready.
        ans += sheets > 0 ? sum(colors) * fittingCount * sheetsOver / ((printOnItself) ? (2) : (1)) : 0;

        return ans;
    }

}
