/*
 * Holds one boundary of a page in a listing ordered by DATA_VALUE descending, then LOCATION_ID
 * ascending, and builds the SQL for the rows between two boundaries. When a boundary value is
 * shared by several locations, firstLocID to lastLocID span that run and locID lies inside it.
 * getSql splits the range into per-value queries, and their results read in order follow the
 * overall ordering.
 */
package io.database;

public class PageResult {
  public final int pageStart;
  public final int locID;
  public final int firstLocID;
  public final int lastLocID;
  public final Number val;
  
  public PageResult(int pageStart, Number val, int locID, int firstLocID, int lastLocID) {
    this.pageStart = pageStart;
    this.locID = locID;
    this.firstLocID = firstLocID;
    this.lastLocID = lastLocID;
    this.val = val;
  }
  
  /**
   * A value counts as unique when firstLocID equals lastLocID. Only then are queries built without
   * a LOCATION_ID range for that boundary.
   */
  public boolean isUniqueValue() {
    return (firstLocID == lastLocID);
  }
  
  @Override
  public String toString() {
    return "START:" + pageStart + "\tLOC_ID" + locID + "\tIDs:" + firstLocID + "-->" + lastLocID + "\tVAL: " + val;
  }
  
  

  /**
   * pr1 is the upper boundary and pr2 the lower one, or null when the range runs to the end of the
   * table. Values and IDs are appended in their toString form. Returns one to three queries
   * covering successively lower slices of the ordering.
   */
  public static String[] getSql(PageResult pr1, PageResult pr2, String tableName, int numLocsInDataSet) {
    String base = "SELECT LOCATION_ID, DATA_VALUE FROM " + tableName;
    String end = " ORDER BY DATA_VALUE DESC, LOCATION_ID ASC";
    
    // first example, if got something in Page and then couldn't find anything
    if(pr1.isUniqueValue() && pr2 == null) {
      // Everything from pr1's value down, inclusive.
      StringBuilder sb = new StringBuilder();
      sb.append(base);
      sb.append(" WHERE DATA_VALUE <= ");
      sb.append(pr1.val);
      sb.append(end);
      return new String[]{  sb.toString() };
    }
    
    // second example. first thing in page
    if(pr2 == null) {
      // get pages from bottom of pr1 up to a location last in pr1 with the same value and from there down 
      String[] sqls = new String[2];
      StringBuilder sb;
      
      // The rest of pr1's run from locID, then every lower value. With pr1 val 5, IDs 10–20 and
      // locID 14, this gives value 5 with IDs 14–20, then values below 5.
      sb = new StringBuilder();
      sb.append(base);
      sb.append(" WHERE DATA_VALUE = ");
      sb.append(pr1.val);
      sb.append(" AND LOCATION_ID BETWEEN ");
      sb.append(pr1.locID);
      sb.append(" AND ");
      sb.append(pr1.lastLocID);
      sb.append(end);
      sqls[0] = sb.toString();
      
      sb = new StringBuilder();
      sb.append(base);
      sb.append(" WHERE DATA_VALUE < ");
      sb.append(pr1.val);
      sb.append(end);
      sqls[1] = sb.toString();
      return sqls;
    }
    
    // third example
    if(pr1.isUniqueValue() && pr2.isUniqueValue()) {
      // BETWEEN is inclusive, so both boundary values are returned; pr2's value is the lower
      // bound.
      StringBuilder sb = new StringBuilder();
      sb.append(base);
      sb.append(" WHERE DATA_VALUE BETWEEN ");
      sb.append(pr2.val);
      sb.append(" AND ");
      sb.append(pr1.val);
      sb.append(end);
      return new String[]{ sb.toString() };
    }
    // fourth - pr1 is unique
    if(pr1.isUniqueValue()) {
      String[] sqls = new String[2];
      StringBuilder sb;
      
      // From pr1's value down to just above pr2's value, then pr2's run from its first ID up to
      // locID.
      sb = new StringBuilder();
      sb.append(base);
      sb.append(" WHERE DATA_VALUE <= ");
      sb.append(pr1.val);
      sb.append(" AND DATA_VALUE > ");
      sb.append(pr2.val);
      sb.append(end);
      sqls[0] = sb.toString();
      
      sb = new StringBuilder();
      sb.append(base);
      sb.append(" WHERE DATA_VALUE = ");
      sb.append(pr2.val);
      sb.append(" AND LOCATION_ID BETWEEN ");
      sb.append(pr2.firstLocID);
      sb.append(" AND ");
      sb.append(pr2.locID);
      sb.append(end);
      sqls[1] = sb.toString();
      return sqls;
    }
    // fifth - pr2 is unique
    if(pr2.isUniqueValue()) {
      String[] sqls = new String[2];
      StringBuilder sb;
      
      // pr1's run from locID, then all lower values down to and including pr2's.
      sb = new StringBuilder();
      sb.append(base);
      sb.append(" WHERE DATA_VALUE = ");
      sb.append(pr1.val);
      sb.append(" AND LOCATION_ID BETWEEN ");
      sb.append(pr1.locID);
      sb.append(" AND ");
      sb.append(pr1.lastLocID);
      sb.append(end);
      sqls[0] = sb.toString();
      
      sb = new StringBuilder();
      sb.append(base);
      sb.append(" WHERE DATA_VALUE < ");
      sb.append(pr1.val);
      sb.append(" AND DATA_VALUE >= ");
      sb.append(pr2.val);
      sb.append(end);
      sqls[1] = sb.toString();
      return sqls;
    }
    
    // sixth - neither is unique
    if( ! pr1.isUniqueValue() && ! pr2.isUniqueValue()) {
      // Both boundaries fall in the same run, so one ID range between the two locIDs covers it.
      // The values are compared as doubles.
      if((pr1.val.doubleValue() == pr2.val.doubleValue())) {
        StringBuilder sb = new StringBuilder();
        sb.append(base);
        sb.append(" WHERE DATA_VALUE = ");
        sb.append(pr1.val);
        sb.append(" AND LOCATION_ID BETWEEN ");
        sb.append(pr1.locID);
        sb.append(" AND ");
        sb.append(pr2.locID);
        sb.append(end);
        return new String[] {sb.toString()};
      } else {
        String[] sqls = new String[3];
        StringBuilder sb;
        
        // Three slices: the tail of pr1's run, all values strictly between the two, and the head
        // of pr2's run.
        sb = new StringBuilder();
        sb.append(base);
        sb.append(" WHERE DATA_VALUE = ");
        sb.append(pr1.val);
        sb.append(" AND LOCATION_ID BETWEEN ");
        sb.append(pr1.locID);
        sb.append(" AND ");
        sb.append(pr1.lastLocID);
        sb.append(end);
        sqls[0] = sb.toString();
        
        sb = new StringBuilder();
        sb.append(base);
        sb.append(" WHERE DATA_VALUE < ");
        sb.append(pr1.val);
        sb.append(" AND DATA_VALUE > ");
        sb.append(pr2.val);
        sb.append(end);
        sqls[1] = sb.toString();
        
        sb = new StringBuilder();
        sb.append(base);
        sb.append(" WHERE DATA_VALUE = ");
        sb.append(pr2.val);
        sb.append(" AND LOCATION_ID BETWEEN ");
        sb.append(pr2.firstLocID);
        sb.append(" AND ");
        sb.append(pr2.locID);
        sb.append(end);
        sqls[2] = sb.toString();
        return sqls;
      }
    }
    System.out.println("Programmer Error in Page Result!");
    return null;
  }

}
