/*
 * Turns the columns held in dataSet into SQL text or ContentValues for a table. Each builder walks
 * the columns by index, reads names through one reused ColumnName and values through getValue, and
 * uses only TextValue values. dataSet must be assigned before any method is called. sKeyColumns is
 * a comma- or colon-separated list that adds null columns or selects the kept columns, depending
 * on the method.
 */
package app.util2;

import android.content.ContentValues;

import java.util.ArrayList;

import data.ColumnName;
import data.RecordSet;
import data.TextValue;

public class TableSqlBuilder {
	public RecordSet dataSet= null;
	TableSqlBuilder(){
		
	}
	/**
	 * Looks up the column by its given name, then by its lower-case name. It returns an empty
	 * string when both fail, including when the value is missing or is not a TextValue.
	 */
	public String getColumnValue(String sColumnName){
		String sOut = "";
		try{
			sOut= ((TextValue)dataSet.get(sColumnName)).toString();
		}catch(Exception e){
			try{
				
				sOut= ((TextValue)dataSet.get(sColumnName.toLowerCase())).toString();
			}catch(Exception e2){}
			
		}
		return sOut;
		
	}
	/**
	 * Declares each column as TEXT after an autoincrement _id key. For example, columns A and B
	 * give "CREATE TABLE IF NOT EXISTS T (_id INTEGER PRIMARY KEY AUTOINCREMENT, A TEXT, B TEXT)".
	 */
	public String buildCreateTable(String sTableName) {
		int rowCount = dataSet.size();
		
		ColumnName cn= new ColumnName();
		String strDeclare="";
		if(rowCount>0){
			for (int i =0;i<rowCount;i++){
				dataSet.getColumn(i, cn);
				if(strDeclare.length()==0){
					strDeclare="(_id INTEGER PRIMARY KEY AUTOINCREMENT, " + cn.getName() + " TEXT";
				}
				else{
					strDeclare+=", " +  cn.getName() + " TEXT";
				}
			}
			
		}
		String strCreateSQL = "CREATE TABLE IF NOT EXISTS "+ sTableName  + " " + strDeclare + ")";
        return(strCreateSQL);
		
	}
	
	/**
	 * Builds one INSERT with each TextValue column as an escaped, quoted literal. It then appends
	 * null for each listed "not null" column that got no value.
	 */
	public String buildInsertSql(String sTableName, String sKeyColumns) {
		int rowCount = dataSet.size();
		ArrayList<String> nullFields= new ArrayList<String>();
		if(sKeyColumns.length()>0){
			sKeyColumns = sKeyColumns.toLowerCase();
			sKeyColumns = sKeyColumns.replace(",", ":");
			String[] arrayParts= sKeyColumns.split(":");
			if(arrayParts.length>0){
				for(String field : arrayParts ){
					// "not null" columns without a value are inserted as null
					if(field.endsWith("not null")){
						field=field.trim();
                        field=field.replace(" ", ":");
                        field=field.split(":")[0];
						nullFields.add(field );
					}
				}
			}
		}
		ColumnName cn= new ColumnName();
		String fields="";
		String values="";
		if(rowCount>0){
			for (int i =0;i<rowCount;i++){
				dataSet.getColumn(i, cn);
				String fieldName = cn.getName();
				cn.reset();
				Object value=  dataSet.getValue(i);				
				if(value instanceof TextValue){		
					String fieldValue = ((TextValue)value).toString();
					fieldValue = CommonUtils.escapeSql(fieldValue);
					if(fields.length()==0){
						fields="(" + fieldName;
						values =" VALUES('" + fieldValue + "'";
					}
					else{
						fields+=", " + fieldName;
						values+=", " +"'"  + fieldValue + "'";
					}
					if(nullFields.size()>0){
						// A column that got a value leaves the null list. The match ignores case
						// because the list is lower case.
						nullFields.remove(fieldName.toLowerCase());
					}
				}
			}
		}
		if(nullFields.size()>0){
			for(String nullFName : nullFields){
				if(nullFName.trim().length()>0){
					if(fields.length()==0){
						fields="(" + nullFName.trim();
						values =" VALUES(null";
					}
					else{
						fields+=", " + nullFName.trim();
						values+=", null";
					}
				}				
			}
		}
		
		return("INSERT INTO "+ sTableName  + " "+ fields + ") "+ values + ")");		
	}
	
	/**
	 * Copies each TextValue column into ContentValues under its own name.
	 */
	public ContentValues toContentValues(String sTableName, String sKeyColumns) {
		ContentValues values= new ContentValues();
		int rowCount = dataSet.size();
		if(rowCount>0){
			ColumnName cn= new ColumnName();
			for (int i =0;i<rowCount;i++){
				dataSet.getColumn(i, cn);
				String fieldName = cn.getName();
				cn.reset();
				Object value=  dataSet.getValue(i);				
				if(value instanceof TextValue){
					String fieldValue = ((TextValue)value).toString();
					values.put(fieldName, fieldValue);				
				}
			}
		}
		return values;
		
	}
	
	/**
	 * Keeps only the listed key columns that hold a TextValue, and puts an empty string for each
	 * listed column missing from the data. For example, keys "a,b" with only A present give A's
	 * value and b = "". With no columns at all, the result is empty.
	 */
	public ContentValues toFilteredContentValues(String sTableName, String sKeyColumns) {
		sKeyColumns= sKeyColumns.toLowerCase();
		ContentValues values= new ContentValues();
		int rowCount = dataSet.size();
		ArrayList<String> nullFields= new ArrayList<String>();
		ArrayList<String> keyFields= new ArrayList<String>();
		if(sKeyColumns.length()>0){
			sKeyColumns = sKeyColumns.toLowerCase();
			sKeyColumns = sKeyColumns.replace(",", ":");
			String[] arrayParts= sKeyColumns.split(":");
			if(arrayParts.length>0){
				for(String field : arrayParts ){						
					nullFields.add(field.trim());
					keyFields.add(field.trim());
				}
			}
		}
		if(rowCount>0){
			ColumnName cn= new ColumnName();
			for (int i =0;i<rowCount;i++){
				dataSet.getColumn(i, cn);
				String fieldName = cn.getName();
				cn.reset();
				Object value=  dataSet.getValue(i);				
				if(value instanceof TextValue){
					String fieldValue = ((TextValue)value).toString();
					// The match ignores case because keyFields is lower case, but the stored key
					// keeps the data's own spelling.
					if(keyFields.contains(fieldName.toLowerCase())){
						values.put(fieldName, fieldValue);
					}
					if(nullFields.size()>0){
						nullFields.remove(fieldName.toLowerCase());
					}
				}
			}
			// listed columns missing from the data get an empty value
			if(nullFields.size()>0){
				for(String nullFName : nullFields){
					values.put(nullFName, "");	
				}
			}
		}
		
		return values;
		
	}
	
	
}
