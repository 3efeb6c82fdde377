/*
 * Builds PDF content elements with the PDF library: images from raw bytes, JPEG bytes from an
 * Android drawable resource, paragraphs, spacers, and a data table. getBitmapBytes produces bytes
 * that loadDocument can turn into an Image. The table's headers come from one comma-separated
 * list, and its cells are looked up in each Row by the names in a second list. No state is kept;
 * each method returns a new element for the caller to add to a document.
 */
package app.util2;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public abstract class DocumentHelper {
	
	public static Image loadDocument(byte[] pdfBytes, int alignment){
		Image image = null;
    	try {
			// The bytes are read as an image. On a bad element or I/O error the stack trace is
			// printed and the method returns null.
			image = Image.getInstance(pdfBytes);
			image.setAlignment(alignment);
		} catch (BadElementException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;
	}
	
	public static byte[] getBitmapBytes(Context c, int resourceId){
		// The drawable is cast to BitmapDrawable, so a resource of another drawable type throws
		// ClassCastException. The bitmap is then compressed as JPEG at quality 100.
		Bitmap reducedBmp = ((BitmapDrawable) ContextCompat.getDrawable(c, resourceId)).getBitmap();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		reducedBmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		return stream.toByteArray();
	}
	
	public static Paragraph makeTextCell(String stringValue, int imgSize){	
		// -- create a cell with text in it	
		Font myFont = new Font(Font.HELVETICA, imgSize, Font.BOLD, java.awt.Color.BLACK);
		Paragraph textCell = new Paragraph();
		textCell.setAlignment(Element.ALIGN_CENTER);
		textCell.add(new Chunk(stringValue, myFont));

		return textCell;
	}
	
	public static Paragraph makeTextBlock(String block){
		Paragraph cellInfo = new Paragraph(block);
		cellInfo.setAlignment(Element.ALIGN_LEFT);
		return cellInfo;
	}

	public static Paragraph makeTextElement(String block){
		return new Paragraph(block);
	}
	
	public static PdfPTable createTable(String title, String csvVisibleFields, String csvDataFields, ArrayList<Row> rows){
		
		// -- split pdf visible text into handy string arrays
		String[] visibleFields = csvVisibleFields.split(",");
		// -- the db fields should be the same length!
		String[] dataFields = csvDataFields.split(",");
		
		// -- create an empty table with headings
		PdfPTable theTable = new PdfPTable(visibleFields.length);
		
		// -- set percentage widths, margins, padding, etc.
		theTable.setWidthPercentage(100f);
		theTable.setSpacingBefore(0f);
		theTable.setSpacingAfter(0f);
		
		// -- create the cells
		PdfPCell titleCell;
		if (!title.equals("")){
			titleCell = new PdfPCell(new Phrase(title));
			// The title spans every column, so it takes one full table row.
			titleCell.setColspan(visibleFields.length);
			titleCell.setHorizontalAlignment(Element.ALIGN_CENTER);
			titleCell.setPadding(10f);
			titleCell.setBackgroundColor(java.awt.Color.LIGHT_GRAY);
			theTable.addCell(titleCell);
		}
			
		for (int xx = 0; xx < visibleFields.length; xx++){
			// -- create a column header with proper font
			Font font = new Font(Font.HELVETICA, 12f, Font.BOLD);
			titleCell = new PdfPCell(new Phrase(visibleFields[xx], font));
			titleCell.setHorizontalAlignment(Element.ALIGN_CENTER);
			titleCell.setPadding(8f);
			theTable.addCell(titleCell);
		}
		
		for (int z=0; z < rows.size(); z++){
			Row row = rows.get(z);
			// PdfPTable places cells left to right and starts a new row every visibleFields.length
			// cells. Each Row therefore fills exactly one line only when both lists have the same
			// length.
			for (int y=0; y < dataFields.length; y++){
				// Each cell holds the Row's value for that data field name.
				titleCell = new PdfPCell(new Phrase(row.getValue(dataFields[y])));
				titleCell.setPadding(4f);
				theTable.addCell(titleCell);
			}
		}
		
		return theTable;
	}
	
	public static Paragraph createSpacer(int lineCount){
		Paragraph spacer = new Paragraph();
		// lineCount is passed straight through as the spacing after the paragraph, in points, and
		// is not multiplied by a line height.
		spacer.setSpacingAfter(lineCount);
		return spacer;
	}
	
}
