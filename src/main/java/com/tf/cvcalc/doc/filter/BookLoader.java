/*
 * Opens an .xls file with Apache POI and copies every sheet, in order and by name, into a new
 * Workbook, where each stored cell becomes a ConstantValue. The file is found from the BookPath
 * and the active document's path. Formula cells keep only the result last saved in the file.
 */
package com.tf.cvcalc.doc.filter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import com.tf.calc.doc.ConstantValue;
import com.tf.calc.doc.SheetModel;
import com.tf.calc.doc.Workbook;
import com.tf.cvcalc.base.formula.ErrorValue;
import com.tf.cvcalc.doc.AppContext;
import com.tf.cvcalc.doc.BookPath;
import com.tf.cvcalc.doc.util.PathUtil;

/**
 * Loads another workbook file (.xls) into a workbook of its sheets and cell values.
 */
public class BookLoader {

    /**
     * Reads the book at the path, found from the active document's "String Path".
     *
     * @throws IOException if the file cannot be read
     */
    public static Workbook load(BookPath path) throws IOException {
        // The active document's path is read from its properties, null if unset, and passed to
        // PathUtil to resolve the book's file.
        String documentPath = AppContext.getInstance().getActiveDocument().getProperties().getProperty("String Path", null);
        File file = PathUtil.getBookFile(path, documentPath);
        InputStream in = new FileInputStream(file);
        // The finally block closes the stream whether parsing succeeds or throws.
        try {
            HSSFWorkbook poiBook = new HSSFWorkbook(in);
            Workbook book = new Workbook();
            for (int s = 0; s < poiBook.getNumberOfSheets(); s++) {
                Sheet poiSheet = poiBook.getSheetAt(s);
                SheetModel sheet = book.addSheet(poiSheet.getSheetName());
                // POI's iterators visit only the rows and cells present in the file, so blank gaps
                // are never written.
                for (Row row : poiSheet) {
                    for (Cell cell : row) {
                        sheet.setCell(cell.getRowIndex(), cell.getColumnIndex(), new ConstantValue(valueOf(cell)));
                    }
                }
            }
            return book;
        } finally {
            in.close();
        }
    }

    /**
     * A formula cell gives its cached result.
     */
    private static Object valueOf(Cell cell) {
        CellType type = cell.getCellType();
        if (type == CellType.FORMULA) {
            // No formula is recalculated; the type of the cached result picks the branch.
            type = cell.getCachedFormulaResultType();
        }
        switch (type) {
            case NUMERIC:
                return new Double(cell.getNumericCellValue());
            case STRING:
                return cell.getStringCellValue();
            case BOOLEAN:
                return Boolean.valueOf(cell.getBooleanCellValue());
            case ERROR:
                return ErrorValue.valueOf(cell.getErrorCellValue());
            default:
                // Blank and any other type give null, which is still stored as a ConstantValue.
                return null;
        }
    }
}
