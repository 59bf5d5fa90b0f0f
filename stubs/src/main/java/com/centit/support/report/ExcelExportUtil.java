/*
 * Stand-in for com.centit.support.report.ExcelExportUtil (outside library, not served by any
 * registry): writes objects to an .xlsx sheet through Apache POI, one column a mapped property;
 * dates as their text.
 */
package com.centit.support.report;

import com.centit.support.algorithm.DatetimeOpt;
import com.centit.support.database.orm.JpaMetadata;
import com.centit.support.database.orm.TableMapInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public abstract class ExcelExportUtil {

    /** The first row holds the property names of the class's mapped columns, each object a row below. */
    public static <T> InputStream generateExcelStream(List<T> objects, Class<T> objType) throws IOException {
        List<TableMapInfo.ColumnInfo> columns = JpaMetadata.fetchTableMapInfo(objType).getColumns();
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet();
            Row header = sheet.createRow(0);
            for (int c = 0; c < columns.size(); c++) {
                header.createCell(c).setCellValue(columns.get(c).propertyName());
            }
            for (int r = 0; r < objects.size(); r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < columns.size(); c++) {
                    try {
                        setCellValue(row.createCell(c), columns.get(c).field().get(objects.get(r)));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            workbook.write(out);
            return new ByteArrayInputStream(out.toByteArray());
        }
    }

    public static void setCellValue(Cell cell, Object value) {
        if (value instanceof Number number) {
            cell.setCellValue(number.doubleValue());
        } else if (value instanceof Boolean bool) {
            cell.setCellValue(bool);
        } else if (value instanceof Date date) {
            cell.setCellValue(DatetimeOpt.convertDateToString(date, "yyyy-MM-dd HH:mm:ss"));
        } else if (value != null) {
            cell.setCellValue(value.toString());
        }
    }
}
