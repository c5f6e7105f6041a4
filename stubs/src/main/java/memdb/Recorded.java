// Part of the stand-in for the database server (a host that cannot run here): what one statement
// was given.
package memdb;

import java.util.Map;
import java.util.TreeMap;

/**
 * One statement as the project's code made it: its SQL text, its bound values by index (as passed
 * to the setXxx methods; a NULL bind is a null value under its index), the SQL type of each
 * registered out parameter, and how many times it was executed. A prepared or callable statement
 * is one Recorded, made when it is prepared, whose binds hold the latest values.
 */
public final class Recorded
{
  public final String sql;
  public final Map<Integer,Object> binds = new TreeMap<>();
  public final Map<Integer,Integer> outParams = new TreeMap<>();
  public int executed;

  Recorded( String sql )
  {
    this.sql = sql;
  }
}
