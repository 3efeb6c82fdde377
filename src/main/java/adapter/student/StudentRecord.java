/*
 * A plain mutable holder of a count, a name and a guid string.
 */
package adapter.student;

public class StudentRecord {
	
	  public int count = 0;
	  	
	  public   String name = "";
	  
	  public   String guid = "";
}
