// Part of the stand-in for the database server (a host that cannot run here): the common part of
// the memdb JDBC objects, which are java.lang.reflect.Proxy instances.
package memdb;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import oracle.sql.ARRAY;

/**
 * Handles the calls on one memdb JDBC object. equals, hashCode and toString are answered here; a
 * method that the subclass does not handle does nothing if it returns nothing, and throws
 * SQLFeatureNotSupportedException otherwise.
 */
abstract class MemoryHandler implements InvocationHandler
{
  /** A proxy of the interface, served by the handler. */
  static <T> T proxy( Class<T> type, MemoryHandler handler )
  {
    return type.cast(Proxy.newProxyInstance(MemoryHandler.class.getClassLoader(),
                                            new Class<?>[] {type}, handler));
  }

  public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable
  {
    Object[] a = args == null ? new Object[0] : args;
    switch (method.getName())
    {
      case "equals":
        return proxy == a[0];
      case "hashCode":
        return System.identityHashCode(proxy);
      case "toString":
        return "memdb " + proxy.getClass().getInterfaces()[0].getSimpleName();
      default:
        return handle(method, a);
    }
  }

  /** Handles a JDBC method; unsupported(method) for one it does not know. */
  abstract Object handle( Method method, Object[] args ) throws SQLException;

  static Object unsupported( Method method ) throws SQLException
  {
    // So close, commit and rollback have no effect here, whereas a JDBC driver acts on them.
    if (method.getReturnType() == void.class)
      return null;
    throw new SQLFeatureNotSupportedException(method.getDeclaringClass().getSimpleName() + "."
                                              + method.getName());
  }

  /** Whether the method is named prefix... and takes an int index first. */
  static boolean indexed( Method method, String prefix )
  {
    return method.getName().startsWith(prefix) && method.getParameterCount() > 0
      && method.getParameterTypes()[0] == int.class;
  }

  /**
   * A stored value as a getter of the given return type reads it: an int, long, double or byte
   * getter reads a number or its text (null reads as 0), a String getter reads anything as its
   * text, and an Array getter reads a Java array as an ARRAY; other values must already be of
   * the type.
   */
  static Object convert( Object value, Class<?> type ) throws SQLException
  {
    if (type.isPrimitive())
    {
      Number n = value == null ? Integer.valueOf(0) : toNumber(value);
      if (type == int.class)
        return n.intValue();
      if (type == long.class)
        return n.longValue();
      if (type == double.class)
        return n.doubleValue();
      if (type == byte.class)
        return n.byteValue();
    }
    if (value == null || type.isInstance(value))
      return value;
    if (type == String.class)
      return value.toString();
    if (type.isAssignableFrom(ARRAY.class) && value.getClass().isArray())
      return new ARRAY(null, null, value);
    throw new SQLException("Cannot read a " + value.getClass().getName() + " as "
                           + type.getName());
  }

  private static Number toNumber( Object value ) throws SQLException
  {
    if (value instanceof Number)
      return (Number)value;
    try
    {
      return new BigDecimal(value.toString().trim());
    }
    catch (NumberFormatException e)
    {
      throw new SQLException("Not a number: " + value);
    }
  }
}
