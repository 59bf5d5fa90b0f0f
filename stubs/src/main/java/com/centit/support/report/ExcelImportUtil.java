/*
 * Stand-in for com.centit.support.report.ExcelImportUtil (outside library, not served by any
 * registry): reads a sheet through Apache POI; the first row names the columns.
 */
package com.centit.support.report;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public abstract class ExcelImportUtil {

    /** One map per row after the first, keyed by the first row's texts; each value as the cell shows it. */
    public static List<Map<String, Object>> loadMapFromExcelSheet(InputStream excelFile, int sheetIndex)
        throws IOException {
        List<Map<String, Object>> rows = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        try (Workbook workbook = WorkbookFactory.create(excelFile)) {
            Sheet sheet = workbook.getSheetAt(sheetIndex);
            Row header = sheet.getRow(sheet.getFirstRowNum());
            for (int r = sheet.getFirstRowNum() + 1; header != null && r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                if (row == null) {
                    continue;
                }
                Map<String, Object> values = new LinkedHashMap<>();
                for (int c = header.getFirstCellNum(); c < header.getLastCellNum(); c++) {
                    String name = formatter.formatCellValue(header.getCell(c));
                    String value = formatter.formatCellValue(row.getCell(c));
                    if (StringUtils.isNotBlank(name) && StringUtils.isNotEmpty(value)) {
                        values.put(name, value);
                    }
                }
                if (!values.isEmpty()) {
                    rows.add(values);
                }
            }
        }
        return rows;
    }
}
