/*
 * Builds an in-memory xlsx workbook of product rows and returns its bytes. getProductExcel creates
 * a single sheet named bestseller whose row 0 holds ten column titles. writeProduct then appends
 * one row per product, using the sheet's last row number to find the next free row.
 */
package com.norvavel.util;

import com.norvavel.entity.Product;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelTool {

	private ExcelTool() {
	}

	/**
	 * Writes each title into row 0, in the column that matches its array index.
	 */
	private static Sheet createTitle(Workbook workbook, String sheetName, String[] sheetTitle) {

		Sheet sheet = workbook.createSheet(sheetName);

		Row row = sheet.createRow(0);

		for (int i = 0; i < sheetTitle.length; i++) {
			row.createCell(i).setCellValue(sheetTitle[i]);
		}
		return sheet;
	}

	public static byte[] getProductExcel(List<Product> list) {
		String sheetName = "bestseller";
		String[] sheetTitle = { "rank", "page num", "asin", "title", "brand", "price", "reviews", "stars", "product url", "image url" };
		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream();
			Workbook workbook = new XSSFWorkbook();
			Sheet sheet = createTitle(workbook, sheetName, sheetTitle);

			writeProduct(sheet, list);

			// If writing throws, the stack trace is printed and whatever bytes reached the stream
			// are still returned.
			workbook.write(out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return out.toByteArray();
	}

	private static void writeProduct(Sheet sheet, List<Product> list) {
		for (Product product : list) {
			// Create a row and put some cells in it. Rows are 0 based.
			Row dataRow = sheet.createRow(sheet.getLastRowNum() + 1);
			// rank and pageNum are unboxed without a null check, so every product needs both. Null
			// price, reviews, stars or image leave their cell absent.
			dataRow.createCell(0).setCellValue(product.getRank().intValue());
			dataRow.createCell(1).setCellValue(product.getPageNum().intValue());
			dataRow.createCell(2).setCellValue(product.getAsin());
			dataRow.createCell(3).setCellValue(product.getTitle());
			dataRow.createCell(4).setCellValue(product.getBrand());
			if (product.getPrice() != null) {
				// The price is written as text through toString, not as a numeric cell.
				dataRow.createCell(5).setCellValue(product.getPrice().toString());
			}
			if (product.getReviews() != null) {
				dataRow.createCell(6).setCellValue(product.getReviews().intValue());
			}
			if (product.getStars() != null) {
				dataRow.createCell(7).setCellValue(product.getStars().doubleValue());
			}
			dataRow.createCell(8).setCellValue(product.getUrl());
			if (product.getImage() != null) {
				dataRow.createCell(9).setCellValue(product.getImage());
			}
		}
	}
}
