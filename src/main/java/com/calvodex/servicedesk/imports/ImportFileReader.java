/*
 * Gives callers one line at a time as a Vector of strings, whatever the file type, so the first
 * call returns the column names and later calls return the rows. The constructor picks the format
 * from the name's extension alone: ".csv" in any case is parsed as text, and any other name is
 * opened as a workbook. Only one of sheet and csvReader is set, and getAllFieldsInLine branches on
 * sheet.
 */
package com.calvodex.servicedesk.imports;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

/**
 * Reads an import file line by line: the first sheet of an Excel 97-2003 workbook (.xls), or a
 * .csv file (comma-separated, UTF-8, fields in double quotes may hold commas and "" for a quote).
 */
public class ImportFileReader
{
	private Sheet sheet;
	private BufferedReader csvReader;
	private int rowIndex;

	public ImportFileReader(String fileName, InputStream in) throws Exception
	{
		if (fileName.toLowerCase().endsWith(".csv"))
		{
			csvReader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			// mark(1) allows one character to be read back. A leading byte order mark is dropped;
			// otherwise reset restores the first character of the first column name.
			csvReader.mark(1);
			if (csvReader.read() != 0xFEFF)
			{
				csvReader.reset();
			}
		}
		else
		{
			sheet = Workbook.getWorkbook(in).getSheet(0);
		}
	}

	/** The cells of the next line as text; EOFException after the last line. */
	public Vector<String> getAllFieldsInLine() throws Exception
	{
		Vector<String> fields = new Vector<>();
		if (sheet != null)
		{
			if (rowIndex >= sheet.getRows())
			{
				throw new EOFException();
			}
			// rowIndex advances only when a row is returned, so once the sheet is exhausted every
			// later call throws.
			for (Cell cell : sheet.getRow(rowIndex++))
			{
				fields.add(cell.getContents());
			}
			return fields;
		}
		String line = csvReader.readLine();
		if (line == null)
		{
			// The reader is closed at the end, so a further call fails on the closed stream.
			csvReader.close();
			throw new EOFException();
		}
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++)
		{
			char c = line.charAt(i);
			// Inside quotes, "" becomes one quote and the second quote is skipped. For example, "a
			// ""b""",c gives [a "b", c].
			if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"')
			{
				field.append(c);
				i++;
			}
			else if (c == '"')
			{
				// Quote marks are not kept, and quoting can start mid-field. For example, a"b,c"d
				// gives the single field ab,cd.
				quoted = !quoted;
			}
			else if (c == ',' && !quoted)
			{
				fields.add(field.toString());
				field.setLength(0);
			}
			else
			{
				field.append(c);
			}
		}
		// The last field is added after the loop, so an empty line gives one empty field and a
		// trailing comma gives an empty last field.
		fields.add(field.toString());
		return fields;
	}
}
