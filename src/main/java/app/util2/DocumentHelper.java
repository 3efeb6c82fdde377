package app.util2;

import B2.C0_2;
import B2.G0_2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public abstract class DocumentHelper {
	
	/**
	 * If either exception is thrown, it is printed and null is returned, so callers must check for
	 * null.
	 */
	public static v2.p_2 loadDocument(byte[] pdfBytes, int readerIndex){
		v2.p_2 reader = null;
    	try {
			reader = v2.p_2.v0(pdfBytes);
			reader.e1(readerIndex);
		} catch (v2.c_2 e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return reader;
	}
	
	public static byte[] getBitmapBytes(Context c, int resourceId){
		// The cast requires a BitmapDrawable resource, and any other drawable type throws
		// ClassCastException.
		Bitmap reducedBmp = ((BitmapDrawable) ContextCompat.getDrawable(c, resourceId)).getBitmap();
		ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
		// Quality is 100. JPEG has no alpha channel, so transparency is lost.
		reducedBmp.compress(Bitmap.CompressFormat.JPEG, 100, stream2);
		return stream2.toByteArray();
	}
	
	/**
	 * The font size comes from imgSize.
	 */
	public static v2.A_2 makeTextCell(String stringValue, int imgSize){	
		// -- create a cell with text in it	
		v2.m_2 myFont = new v2.m_2(v2.m_2.b_2.HELVETICA, imgSize, 1, v2.d_2.f);
		v2.A_2 textCell = new v2.A_2();
		textCell.Z(1);
		textCell.A(new v2.e_2(stringValue, myFont));

		return textCell;
	}
	
	public static v2.A_2 makeTextBlock(String block){
		v2.A_2 cellInfo = new v2.A_2(block);
		cellInfo.Z(0);
		return cellInfo;
	}

	public static v2.A_2 makeTextElement(String block){
		return new v2.A_2(block);
	}
	
	/**
	 * The table has one column per visible field, and each row adds one cell per data field. If
	 * the two lists differ in count, cells shift across rows. split drops trailing empty fields,
	 * so "a,b," gives 2.
	 */
	public static G0_2 createTable(String title, String csvVisibleFields, String csvDataFields, ArrayList<Row> rows){
		
		// -- split pdf visible text into handy string arrays
		String[] visibleFields = csvVisibleFields.split(",");
		// -- the db fields should be the same length!
		String[] dataFields = csvDataFields.split(",");
		
		// -- create an empty table with headings
		G0_2 theTable = new G0_2(visibleFields.length);
		
		// -- set percentage widths, margins, padding, etc.
		theTable.y0(100f);
		theTable.v0(0f);
		theTable.u0(0f);
		
		// -- create the cells
		C0_2 titleCell;
		// An empty title adds no title cell.
		if (!title.equals("")){
			titleCell = new C0_2(new v2.B_2(title));
			titleCell.C0(visibleFields.length);
			titleCell.F0(1);
			titleCell.H0(10f);
			titleCell.S(v2.d_2.c);
			theTable.d(titleCell);
		}
			
		for (int xx = 0; xx < visibleFields.length; xx++){
			// -- create a column header with proper font
			v2.m_2 font = new v2.m_2(v2.m_2.b_2.HELVETICA, 12f, 1);
			titleCell = new C0_2(new v2.B_2(visibleFields[xx], font));
			titleCell.F0(1);
			titleCell.H0(8f);
			theTable.d(titleCell);
		}
		
		for (int z=0; z < rows.size(); z++){
			Row r1 = rows.get(z);
			for (int y=0; y < dataFields.length; y++){
				titleCell = new C0_2(new v2.B_2(r1.getValue(dataFields[y])));
				titleCell.H0(4f);
				theTable.d(titleCell);
			}
		}
		
		return theTable;
	}
	
	public static v2.A_2 createSpacer(int lineCount){
		v2.A_2 ch = new v2.A_2();
		ch.f0(lineCount);
		return ch;
	}
	
}
