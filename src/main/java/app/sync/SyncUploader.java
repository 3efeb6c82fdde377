/*
 * Uploads locally changed rows of the tables listed in SyncTables to a web service and updates
 * their local state from the reply. uploadData picks the tables and selects rows whose Rec_Status
 * is 3, 4 or 5. Each row is either sent at once with binary data through buildRowWithImages, or
 * turned into a JSON object by buildRowJson; JSON objects are grouped into blocks, compressed and
 * passed to sendToWeb. When the service answers "OK", the local rows get a new Rec_Status or are
 * deleted. Blocks sent on worker threads are counted in GlobalDataStore.activeBlocks, and
 * uploadData polls that counter until it reaches zero before returning.
 */
package app.sync;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.zalvevel.common.CypDatabase;
import com.zalvevel.common.GlobalDataStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.Logger;
import app.util2.RequestParams;
import app.util2.Row;

/**
 * Holds only static members, so the code never needs an instance; all shared state lives in
 * GlobalDataStore.
 */
public abstract class SyncUploader {
	
	/**
	 * Quotes a value as an SQL string literal, doubling inner quotes, so O'Hare becomes 'O''Hare'.
	 * String.valueOf turns a null into the text "null" before escaping.
	 */
	private static String sqlLiteral(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	/**
	 * Synchronized on the class so the uploading thread and the worker threads that finish blocks
	 * cannot lose each other's changes. A delta of 0 just reads the current count.
	 */
	private static synchronized int addActiveBlocks(int delta) {
		GlobalDataStore.activeBlocks += delta;
		return GlobalDataStore.activeBlocks;
	}
	
	/**
	 * Always writes Rec_Id and Rec_Status. For rows whose status is not 5, it also writes each
	 * listed column except Rec_Id, Rec_Status and DataDirty, converted by the type that
	 * downloadColumns gives for that column. For SurveyResults and KitResults the Doc column is
	 * left out, because its content travels separately as image data.
	 */
	private static JSONObject buildRowJson(String tableName, ArrayList columns, String downloadColumns, Row row) {
		
		Logger.log("GlobalDataStore GetUploadString ");
		Log.d("ddddddddd", "dddddd " + tableName);
		
		String value = "";
		String colType = "";
		
		// Datetime values are read with a 'T' between date and time and written with a space
		// instead.
		DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
		DateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		
		JSONObject json = new JSONObject();
		
		// Parsed outside the try block, so a non-numeric Rec_Status throws NumberFormatException
		// out of this method.
		int recStatus = Integer.parseInt(row.getValue("Rec_Status"));
		
		try {
			json.put("Rec_Id", row.getValue("Rec_Id"));
			json.put("Rec_Status", recStatus);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		// Maps each column name to the second word of its definition, such as INT or DATETIMEDATA.
		HashMap colTypes = parseColumnTypes(downloadColumns);
			
		// A status 5 row carries only its id and status.
		if (recStatus != 5) {

			for(String column : (ArrayList<String>)columns) {

				try {

					// Rec_Id and Rec_Status are already in the object, and DataDirty is never
					// sent.
					if(column.equalsIgnoreCase("Rec_Id") || column.equalsIgnoreCase("Rec_Status") || column.equalsIgnoreCase("DataDirty")) {

					} else if (column.equalsIgnoreCase("Doc") && (tableName.equalsIgnoreCase("SurveyResults") || tableName.equalsIgnoreCase("KitResults"))) {

						String query = "SELECT Doc FROM " + tableName + " WHERE Rec_Id = " + sqlLiteral(row.getValue("Rec_Id"));

						// The Doc column is not added to the JSON row
						ArrayList results = GlobalDataStore.database.executeQuery(query);
						results.clear();
						
					} else if (column.equalsIgnoreCase("Doc")) {
						
						json.put(column, row.getValue(column));
						
					} else {

						value = row.getValue(column);

						colType = (String)colTypes.get(column);
						
						Log.d("dddddddd","col " + column + " / " + colType);

						// Typed conversion applies only to non-empty values. A datetime that does
						// not parse is replaced by DateUtils.getNowDisplay(). BIT uses
						// Boolean.parseBoolean, so only "true" in any case gives true; "1" becomes
						// false.
						if (colType.equals("DATETIMEDATA") && (value != null) && (!value.equals(""))) {
							
							String strDate = "";
							
							try {
								strDate = outputFormat.format(inputFormat.parse(value));
							} catch (Exception e) {
								strDate = DateUtils.getNowDisplay();
							}
							json.put(column, strDate);
							
						} else if (colType.equals("INT") && (value != null) && (!value.equals(""))) {

							json.put( column, Integer.parseInt(value));
							
						} else if (colType.equals("BIT") && (value != null) && (!value.equals(""))) {
							
							json.put(column, Boolean.parseBoolean(value));
							
						} else {

							// Other types and empty values are stored as the raw string.
							// JSONObject.put with a null value removes the key, so null columns
							// are absent from the object.
							try {
								json.put(column, value);
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return json;
			
		} else {
			return json;
		}
	}
	
	private static String buildRowWithImages(String tableName, String tableId, String recId, ArrayList columns, Row row) {
		
		Logger.log("GlobalDataStore GetUploadStringLinkImage ");
		
		String recStatus = "";
		String value = "";
		byte[] results = null;
		
		String filename = "";
		String strUploadString = "";
		
		strUploadString += row.getValue("Rec_Id") + "\u00df" + row.getValue("Rec_Status");

		recStatus = row.getValue("Rec_Status");
		
		if (!recStatus.equalsIgnoreCase("5")) {
			
			if((tableName.equalsIgnoreCase("SurveyResults")) || (tableName.equalsIgnoreCase("KitResults"))) {
				
				//Get single value from db
				
				String query = "SELECT Doc FROM " + tableName + " WHERE Rec_Id = " + sqlLiteral(row.getValue("Rec_Id"));
				
				results = null;
				
				// Only the first matching row is read.
				Cursor c = GlobalDataStore.database.executeCursorQuery(query);
				
				 try {
			            if (c.getCount() > 0) {
			            
			            	c.moveToFirst();
			       
			                // The Doc blob holds Base64 text, which is decoded into raw bytes and
			                // sent as ImageData.
			                results = c.getBlob(c.getColumnIndex("Doc"));      
			            	
			            	if(results != null) {
			            			results = Base64.decode(results,Base64.DEFAULT);
			            	}
			            }
			        } catch (Exception ex) {
			        	Log.v("SyncLog", ex.getMessage());
			        } 
				 
				 // Closed after the try block, so the cursor is also closed when reading the blob
				 // fails.
				 c.close();
				 
				// uploadData selects Doc as an empty literal for these tables, so the document
				// appears in the string only as an empty field, and its content goes as ImageData.
				for(String column : (ArrayList<String>)columns) {
					if(column.equalsIgnoreCase("Rec_Id") || column.equalsIgnoreCase("Rec_Status") || column.equalsIgnoreCase("DataDirty")) {

					} else {
						value = row.getValue(column);
						strUploadString = strUploadString + "\u00df" + value;
					}
				}
					
			} else {
				
				// The image file name comes from Photo for MenuItem and Lnk_AssetPhotos, and from
				// Data for the other tables.
				if(tableName.equalsIgnoreCase("MenuItem") || tableName.equalsIgnoreCase("Lnk_AssetPhotos")) {
					filename = row.getValue("Photo");
				} else {
					filename = row.getValue("Data");
				}
				
				if(!recStatus.equalsIgnoreCase("5")) {
				
					for(String column : (ArrayList<String>)columns) {
						
						if(column.equalsIgnoreCase("Rec_Id") || column.equalsIgnoreCase("Rec_Status") || column.equalsIgnoreCase("DataDirty")) {
							
						} else {
		
							// Each image table reads its file from its own directory. If the file
							// is missing, length() gives 0, so results becomes an empty array. The
							// failed open is then ignored, and an empty ImageData is sent.
							if((column.equalsIgnoreCase("Data")) && (tableName.equalsIgnoreCase("LinkImages"))) {
								try {
									File file = new File(GlobalDataStore.storagePath + "/ZalvevelImages/" + filename);
				            		 
				            		results = new byte[(int)file.length()];
				            		 
				            		FileInputStream in = new FileInputStream(file);
				            		in.read(results);
				            		in.close();
								} catch (Exception ex) {
									
								}
			
								// Only the separator is appended, which keeps later fields in step
								// with the column order while the bytes travel separately.
								strUploadString = strUploadString + "\u00df";
								
							} else if((column.equalsIgnoreCase("Data")) && (tableName.equalsIgnoreCase("StaffImages"))) {
								try {
									File file = new File(GlobalDataStore.backupPath + "/Staff/" + filename);
				            		 
				            		results = new byte[(int)file.length()];
				            		 
				            		FileInputStream in = new FileInputStream(file);
				            		in.read(results);
				            		in.close();
								} catch (Exception ex) {
									
								}
			
								strUploadString = strUploadString + "\u00df";
		
							} else if(column.equalsIgnoreCase("Photo") && tableName.equalsIgnoreCase("MenuItem")) {
								try {
									File file = new File(GlobalDataStore.storagePath + "/ZalvevelImages/Menu/" + filename);
				            		 
				            		results = new byte[(int)file.length()];
				            		 
				            		FileInputStream in = new FileInputStream(file);
				            		in.read(results);
				            		in.close();
								} catch (Exception ex) {
									
								}
			
								strUploadString = strUploadString + "\u00df";
							} else if(column.equalsIgnoreCase("Photo") && tableName.equalsIgnoreCase("Lnk_AssetPhotos")) {
								try {
									File file = new File(GlobalDataStore.storagePath + "/ZalvevelImages/Asset/" + filename);
				            		 
				            		results = new byte[(int)file.length()];
				            		 
				            		FileInputStream in = new FileInputStream(file);
				            		in.read(results);
				            		in.close();
								} catch (Exception ex) {
									
								}
			
								strUploadString = strUploadString + "\u00df";
			
							} else {
								value = row.getValue(column);
								strUploadString = strUploadString + "\u00df" + value;
							}
						}
					}
				}
			}
	
			// results is null here for tables without an image column; what putBytes does with
			// null depends on RequestParams.
			RequestParams params = new RequestParams();
			params.put("TableId", tableId);
			params.put("Data", strUploadString);
			params.putBytes("ImageData", results);
			params.put("UserId", GlobalDataStore.userGuid);
			params.put("DeviceId", GlobalDataStore.deviceUuid);
			
			String res = GlobalDataStore.webService.callMethod("UploadImageRawN", params);
			
			// Database errors are ignored, which leaves the row at its old status so a later run
			// picks it up again.
			if(res.equalsIgnoreCase("OK")) {
				try {
					String strSql = "UPDATE " + tableName + " SET Rec_Status = '-1' WHERE Rec_Id = " + sqlLiteral(recId);
					GlobalDataStore.database.executeNonQuery(strSql);
				} catch (CypDatabase.DatabaseException e) {
				}
			}
		}
		
		return strUploadString;
	}
	
	/**
	 * isSurveyResults limits the run to SurveyResults and KitResults rows that have a Doc.
	 * isImageSync skips the wait for background sync and stops when isRunning is set. It also
	 * clears DataDirty first and sends blocks on the calling thread with isOfflineUpload true.
	 * Otherwise, blocks go out on worker threads and the method waits for them.
	 */
	public static void uploadData(final Handler handler, boolean isSurveyResults, boolean isImageSync) {

		Logger.log("GlobalDataStore UploadData " + isSurveyResults + " / " + isImageSync);

		if (GlobalDataStore.cancelDownload)
			return;

		// handler is used without a null check in this waiting loop, which polls every 50 ms and
		// posts a waiting message each time.
		if (GlobalDataStore.isBackgroundSyncing && (!isImageSync)) {

			while (GlobalDataStore.isBackgroundSyncing) {

				try {

					final Message msg = handler.obtainMessage();
					Bundle b = new Bundle();
					b.putString("Message", "Waiting to upload data..");
					msg.setData(b);
					handler.sendMessage(msg);

					Thread.sleep(50);

					Log.v("SyncLog", "Waiting for background sync to finish ..");

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		Log.v("SyncLog", "Uploading data now");
		
		String strTableName = "";
		String strTableId = "";
		String strDownloadColumns = "";
		String strUploadColumns = "";
		ArrayList<String> columns;
		ArrayList<Row> uploadResults;
		String strSyncType = "";
		String strSql;
		String strMessage = "";
		int uploadblock = 50;
		int intUpdates = 0;
		int intDeletes = 0;
		int intInsert = 0;
		int blockCounter = 0;
		
		String strUpdateString = "";
		String strDeleteString = "";
		
		JSONObject jsonRowElement = null;
		JSONArray jsonRow = null;
		
		// The general queries order tables by ZOrder cast to an integer, so "10" comes after "9".
		// The image sync variants leave out ModuleUsage.
		if(isSurveyResults) {
			if(isImageSync) {
				strSql= "SELECT TableId, TableName, DownloadColumns, UploadColumns, SyncType FROM SyncTables WHERE Upload = 'true'  AND TableName <> 'ModuleUsage' AND (TableName = 'SurveyResults' OR TableName = 'KitResults');";
			} else {
				strSql= "SELECT TableId, TableName, DownloadColumns, UploadColumns, SyncType FROM SyncTables WHERE Upload = 'true' AND (TableName = 'SurveyResults' OR TableName = 'KitResults');";
			}
		} else {
			if(isImageSync) {
				strSql= "SELECT TableId, TableName, DownloadColumns, UploadColumns, SyncType FROM SyncTables WHERE Upload = 'true'  AND TableName <> 'ModuleUsage' ORDER BY (CAST(ZOrder AS INT))";
			} else {
				strSql= "SELECT TableId, TableName, DownloadColumns, UploadColumns, SyncType FROM SyncTables WHERE Upload = 'true' ORDER BY (CAST(ZOrder AS INT))";
			}
		}
		uploadResults = GlobalDataStore.database.executeQuery(strSql);
		
		if(!uploadResults.isEmpty()) {
			if (uploadResults.size() > 0) {
				if (!isImageSync) {
					// Only the threaded path uses the counter, so it is reset only when not in
					// image sync.
					GlobalDataStore.activeBlocks = 0;
				}
				
				for(Row row: uploadResults) {
					if (!isImageSync) {
						// Stop flags are checked before each table and, in the threaded path,
						// before each row.
						if(GlobalDataStore.cancelDownload || GlobalDataStore.isPaused || GlobalDataStore.isCancelled) {
							break;
						}
					} else {
						if(GlobalDataStore.isRunning) {
							break;
						}
					}
					
					strTableName = row.getValue("TableName");
					strTableId = row.getValue("TableId");
					strDownloadColumns = row.getValue("DownloadColumns");
					strUploadColumns = row.getValue("UploadColumns");
					strSyncType = row.getValue("SyncType");
					
					// Block size is 1 for SyncType "2" and for the survey tables in survey mode,
					// and 50 otherwise. It limits only the JSON batches, because blockCounter
					// counts JSON elements alone.
					if (strSyncType.equalsIgnoreCase("2")) {
						uploadblock = 1;
					} else {
						uploadblock = 50;
					}
					
					if(isSurveyResults && ((strTableName.equalsIgnoreCase("SurveyResults")) || (strTableName.equalsIgnoreCase("KitResults")))) {
						uploadblock = 1;
					}
					
					// Inserts send the columns from DownloadColumns, and updates send the narrower
					// list from UploadColumns.
					columns = GlobalDataStore.splitNames(strDownloadColumns);
	
					
					ArrayList<String> uploadColumns = GlobalDataStore.splitNames(strUploadColumns);
	
					
					strMessage = "Uploading " + strTableName;
	

					// Sorting Rec_Status descending sends status 5 rows first, then 4, then 3.
					strSql = "SELECT * FROM " + strTableName + " WHERE Rec_Status IN ('3', '4', '5') ORDER BY Rec_Status DESC";
					
					// Builds an explicit column list that replaces Doc with an empty literal, so
					// the blob is not loaded with each row; [Rec_Id, Doc, Name] gives "Rec_Id, ''
					// AS doc, Name". Normal mode takes rows without a Doc, and survey mode takes
					// rows whose Doc is not null.
					if(strTableName.equalsIgnoreCase("SurveyResults") || strTableName.equalsIgnoreCase("KitResults")) {
						String strColumns = "";
						for(String colName: columns) {
							if(colName.equalsIgnoreCase("doc")) {
								colName ="'' AS doc";
							}
							if(strColumns.length() > 0) {
								colName = strColumns + ", " + colName;
							}
							strColumns = colName;
						}
						
						strSql = "SELECT " + strColumns + " FROM " + strTableName + " WHERE Rec_Status IN ('3', '4', '5') AND (Doc IS NULL OR Doc = '') ORDER BY Rec_Status DESC";
						
						if(isSurveyResults) {
							strSql = "SELECT " + strColumns + " FROM " + strTableName + " WHERE Rec_Status IN ('3', '4', '5') AND Doc IS NOT NULL ORDER BY Rec_Status DESC";
						}
					}
					
					if (isImageSync && (GlobalDataStore.selectedMode == 3)) {
						strSql = strSql + " LIMIT 5";
					}
					
					ArrayList<Row> results = GlobalDataStore.database.executeQuery(strSql);
					
					
					// DataDirty is cleared before sending. sendToWeb later sets a row to '-1' only
					// if DataDirty is still '0' when the reply arrives, and sets it back to '4'
					// otherwise.
					if(isImageSync) {
						for(Row rowRecord: results) {
							try {
								strSql = "UPDATE " + strTableName + " SET DataDirty = '0' " + " WHERE Rec_Id = " + sqlLiteral(rowRecord.getValue("Rec_Id"));
								GlobalDataStore.database.executeNonQueryAutoSync(strSql);
							} catch(Exception ex) {
								
							}
						}
					}

					// Batch state is reset per table, so a block never mixes rows of two tables.
					jsonRow = new JSONArray();
					jsonRowElement = null;
					
					strUpdateString = "";
					strDeleteString = "";
					intUpdates = 0;
					intDeletes = 0;
					intInsert = 0;
					blockCounter = 0;
					
					for(Row rowRecord: results) {
						
						if (!isImageSync) {
							if(GlobalDataStore.cancelDownload || GlobalDataStore.isPaused || GlobalDataStore.isCancelled) {
								break;
							}
						}	
	
						if (!isImageSync) {
							// Update the progress bar if needed
							if (handler != null) {
								// strMessage is cleared after the first row, so the table's
								// progress message is posted only once.
								if(strMessage.length() > 0) {
									final Message msg = handler.obtainMessage();
									Bundle b = new Bundle();
									b.putString("Message", strMessage);
									msg.setData(b);
									handler.sendMessage(msg);
								}
							}
						}
						
						
						jsonRowElement = null;

						// If Rec_Status does not parse, the row keeps the default 4 and is handled
						// as an update.
						int recStatus = 4;

						try {
							recStatus =  Integer.parseInt(rowRecord.getValue("Rec_Status"));

						} catch (Exception e) {
							
						}

						// Rows sent through buildRowWithImages leave jsonRowElement null, but
						// their ids still join strUpdateString and get a status update if a JSON
						// block for this table is sent later.
						switch(recStatus) {
						case 3:
							// Insert
							if(strSyncType.equalsIgnoreCase("2")) {
									buildRowWithImages(strTableName, strTableId, rowRecord.getValue("Rec_Id"), columns, rowRecord);
								
							} else {
								if(isSurveyResults && ((strTableName.equalsIgnoreCase("SurveyResults")) || (strTableName.equalsIgnoreCase("KitResults")))) {
									buildRowWithImages(strTableName, strTableId, rowRecord.getValue("Rec_Id"), columns, rowRecord);
								} else {
									jsonRowElement = buildRowJson(strTableName, columns, strDownloadColumns, rowRecord);
								}
							}

							// Ids are collected as quoted literals joined by ", ", for example
							// 'a', 'b', which sendToWeb places inside IN (...).
							if (strUpdateString.length() == 0) {
								strUpdateString = sqlLiteral(rowRecord.getValue("Rec_Id"));
							} else {
								strUpdateString = strUpdateString + ", " + sqlLiteral(rowRecord.getValue("Rec_Id"));
							}

							intInsert++;
							break;
							
						case 4:
							// Update

							if(strSyncType.equalsIgnoreCase("2")) {
								buildRowWithImages(strTableName, strTableId, rowRecord.getValue("Rec_Id"), uploadColumns, rowRecord);
							} else {
								if(isSurveyResults && ((strTableName.equalsIgnoreCase("SurveyResults")) || (strTableName.equalsIgnoreCase("KitResults")))) {
									buildRowWithImages(strTableName, strTableId, rowRecord.getValue("Rec_Id"), uploadColumns, rowRecord);
								} else {
									jsonRowElement = buildRowJson(strTableName, uploadColumns, strDownloadColumns, rowRecord);	
								}
							}
							if (strUpdateString.length() == 0) {
								strUpdateString = sqlLiteral(rowRecord.getValue("Rec_Id"));
							} else {
								strUpdateString = strUpdateString + ", " + sqlLiteral(rowRecord.getValue("Rec_Id"));
							}

							intUpdates++;
							break;
							
						case 5:
							// Delete
							jsonRowElement = new JSONObject();
							try {
								jsonRowElement.put("Rec_Id", rowRecord.getValue("Rec_Id"));
								jsonRowElement.put("Rec_Status", rowRecord.getValue("Rec_Status"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							if(strDeleteString.length() == 0) {
								strDeleteString = sqlLiteral(rowRecord.getValue("Rec_Id"));
							} else {
								strDeleteString = strDeleteString + ", " + sqlLiteral(rowRecord.getValue("Rec_Id"));
							}
							intDeletes++;
							break;
						}

						Log.d("ddddddddddd","strTableName " + strTableName);
						
						if (jsonRowElement != null) {
							jsonRow.put(jsonRowElement);
							blockCounter++;
						}

						// A block is sent when blockCounter reaches uploadblock; with a block size
						// of 50, rows 1 to 50 go together and the counter then restarts.
						if (jsonRow.length() > 0) {

							Log.d("dddddddddd","sUploadString " + jsonRow);
							
							/*
							 * Inserts, updates and deletes uploaded together
							 * in bulk
							 */

							
							if (blockCounter == uploadblock) {
								
								String uploadString = "";
								
								try {
									// If compression fails, an empty string is sent as the data.
									uploadString = CommonUtils.defaultCompressString(jsonRow.toString());
								} catch (IOException e) {
									e.printStackTrace();
								}
								
								// Final copies give the worker thread this block's values, because
								// the shared variables are reset right after the handoff.
								final String compressedData = uploadString;
								final String updateString = strUpdateString;
								final String deleteString = strDeleteString;
								final String tableName = strTableName;
								final String tableId = strTableId;
								final String downloadColumns = strDownloadColumns;
								final String uploadColumnNames = strUploadColumns;

								Thread thread = new Thread(new Runnable() {
									public void run() {
										try {
											sendToWeb(updateString, "", deleteString, "", tableName, tableId, GlobalDataStore.userGuid, GlobalDataStore.deviceUuid, compressedData, downloadColumns, uploadColumnNames, false);
											
										} finally {
											// Decrementing in finally keeps the counter correct
											// even if sendToWeb throws; otherwise the final wait
											// loop would never end.
											addActiveBlocks(-1);
										}
									}
								});

								thread.setPriority(Thread.MAX_PRIORITY);
								thread.setName("UploadDataToWeb:" + tableName);
								try {

									// The counter is raised before start, so the wait at the end
									// cannot see zero while this block is still pending. In image
									// sync the thread object is never started, and the block is
									// sent inline.
									if (!isImageSync) {
										addActiveBlocks(1);
										thread.start();
									} else {
										sendToWeb(strUpdateString, "", strDeleteString, "", strTableName, strTableId, GlobalDataStore.userGuid, GlobalDataStore.deviceUuid, uploadString, strDownloadColumns, strUploadColumns, true);
									}

								} catch (Exception e) {

								}


								
								// Clearing the ids here means each id is sent with only one block.
								strUpdateString = "";
								strDeleteString = "";
								jsonRow = new JSONArray();
								blockCounter = 0;

							}
						} 

						strMessage = "";
					}
					
					if (intUpdates + intDeletes + intInsert > 0) {
						Log.v("SyncLog", "Uploaded Data: Table: "
								+ strTableName + " Update:"
								+ String.valueOf(intUpdates) + " Delete:"
								+ String.valueOf(intDeletes) + " Insert:"
								+ String.valueOf(intInsert));
					}
					
					// Sends the remainder of fewer than uploadblock elements. This also runs after
					// a cancel break, so rows already collected are still sent.
					if (jsonRow.length() > 0) {
						
						String uploadString = "";
						
						try {
							uploadString = CommonUtils.defaultCompressString(jsonRow.toString());
						} catch (IOException e) {
							e.printStackTrace();
						}
						final String compressedData = uploadString;
						final String updateString = strUpdateString;
						final String deleteString = strDeleteString;
						final String tableName = strTableName;
						final String tableId = strTableId;
						final String downloadColumns = strDownloadColumns;
						final String uploadColumnNames = strUploadColumns;
	
						Thread thread = new Thread(new Runnable() {
							public void run() {
								try {
									sendToWeb(updateString, "", deleteString, "", tableName, tableId, GlobalDataStore.userGuid, GlobalDataStore.deviceUuid, compressedData, downloadColumns, uploadColumnNames, false);
									
								} finally {
									addActiveBlocks(-1);
								}
							}
						});

						thread.setPriority(Thread.MAX_PRIORITY);
						thread.setName("UploadDataToWeb:" + tableName);
						try {
							if (!isImageSync) {
								addActiveBlocks(1);
								thread.start();
							} else {
								sendToWeb(strUpdateString, "", strDeleteString, "", strTableName, strTableId, GlobalDataStore.userGuid, GlobalDataStore.deviceUuid, uploadString, strDownloadColumns, strUploadColumns, true);
							}

						} catch (Exception e) {

						}
					}	
				}
				
				// handler is used without a null check; the loop polls every 50 ms until every
				// worker thread has decremented the counter.
				if (!isImageSync) {
					while (addActiveBlocks(0) > 0) {
						try {

							final Message msg = handler.obtainMessage();
							Bundle b = new Bundle();
							b.putString("Message", "Uploading data..");
							msg.setData(b);
							handler.sendMessage(msg);

							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Posts the compressed JSON block with the table name and both column lists to
	 * UploadDataZippedJSON. On "OK", it updates the statuses of the ids in updates and deletes the
	 * rows in deletes. Database exceptions are ignored, so affected rows keep their old status.
	 */
	private static void sendToWeb(String updates, String subUpdates, String deletes, String subDeletes, String tableName, String tableId, String userId, String deviceId, String uploadString, String downloadColumns, String updateColumns, boolean isOfflineUpload) {
		
        String res = "";

        Logger.log("GlobalDataStore UploadDataToWeb ");

        Log.d("ddddddd","UploadDataToWeb ");

        RequestParams params = new RequestParams();
        params.put("tableName", tableName);
        params.put("insertColumns", downloadColumns);
        params.put("updateColumns", updateColumns);

        params.put("userId", userId);
        params.put("deviceId", deviceId);
        

		params.put("data", uploadString);
        
		res = GlobalDataStore.webService.callMethod("UploadDataZippedJSON", params);

		Log.d("ddddddd","res " + tableName + " / " + res);
		
    	if(res.equalsIgnoreCase("OK")) {
        
        try {

                if (updates.length() > 0) {
                	if (isOfflineUpload) {
                		// Rows whose DataDirty is still '0' become '-1'; rows changed since it was
                		// cleared go back to '4' and are uploaded again.
                		String strSql = "UPDATE " + tableName + " SET Rec_Status = CASE WHEN DataDirty = '0' THEN '-1' ELSE '4' END WHERE Rec_Id IN (" + updates + ")";
                		GlobalDataStore.database.executeNonQueryAutoSync(strSql);
                		
                		// Turns "'a', 'b'" into [a, b] by stripping quotes and spaces.
                		List<String> items = Arrays.asList(updates.replace("'", "").replace(" ", "").split(","));
        				ArrayList<String> ids = new ArrayList<String>(items);
        				
        				String checkQuery = "SELECT Rec_Id FROM " + tableName + " WHERE Rec_Id IN (" + updates +")";

                		ArrayList checkResults = GlobalDataStore.database.executeQuery(checkQuery);
                		
                		// Ids missing from the table after the update are re-created with
                		// Rec_Status '5', so the next upload sends them as deletes.
                		if (ids.size() > checkResults.size()) {
                			for(Row row: (ArrayList<Row>)checkResults) {
                				ids.remove(row.getValue("Rec_Id"));
                			}
                			
                			Log.v("SyncLog", "Deleted Ids: " + ids.size());
                			
                			// Strips the type words from the column definitions to leave a plain
                			// select list. For "Rec_Id TEXT NOT NULL, Name TEXT, Rec_Status INT",
                			// the result is "Rec_Id , Name , '5' ", and Rec_Id is then replaced by
                			// the quoted id.
                			downloadColumns = downloadColumns.replace(" NULL", "");
                			downloadColumns = downloadColumns.replace(" NOT", "");
                			
                			downloadColumns = downloadColumns.replace("TEXT", "");
                			downloadColumns = downloadColumns.replace("INT", "");
                			downloadColumns = downloadColumns.replace("BLOB", "");
                			downloadColumns = downloadColumns.replace("DATETIMEDATA", "");
                			downloadColumns = downloadColumns.replace("BINARYDATA", "");
                			downloadColumns = downloadColumns.replace("Rec_Status", "'5'");
                			
                			for(String itemId: ids) {
                				// Other column values are copied from one existing row; if the
                				// table is empty, nothing is inserted.
                				strSql = "INSERT INTO " + tableName + " SELECT " + downloadColumns.replace("Rec_Id", sqlLiteral(itemId)) + " FROM " + tableName + " LIMIT 1"; 
                				GlobalDataStore.database.executeNonQueryAutoSync(strSql);
                			}
                		}
                	} else {
                		// Without the offline flag, every sent id becomes '-1' whatever its
                		// DataDirty value.
                		String strSql = "UPDATE " + tableName + " SET Rec_Status = '-1' WHERE Rec_Id IN (" + updates + ")";
                		GlobalDataStore.database.executeNonQueryAutoSync(strSql);
                	}
            	}
                
                if (deletes.length() > 0) {
                	String strSql = "DELETE FROM " + tableName + " WHERE Rec_Id IN (" + deletes + ")";
                	GlobalDataStore.database.executeNonQuery(strSql);
                }
    		} catch (CypDatabase.DatabaseException e) {
            	
            }
        }
	}
	
	/**
	 * Expects entries like "Name TEXT,Count INT" with no space after the comma and returns
	 * {Name=TEXT, Count=INT}. With ", Count INT", the split gives an empty key mapped to "Count".
	 * A one-word entry throws, and the catch returns only the pairs parsed before it.
	 */
	private static HashMap parseColumnTypes(String columns) {
		
		Logger.log("GlobalDataStore getColType ");
		
		HashMap result = new HashMap();
		
		try {
			String strKey = "";
			String strValue = "";
			
			for(String column: columns.split(",")) {
				
				if(column.split(" ").length > 0) {
					strKey = column.split(" ")[0];
					strValue = column.split(" ")[1];
				}
				
				result.put(strKey, strValue);
			}
			
		} catch(Exception ex) {
			
		}
		return result;
	}
	
}
