// Part of the stand-in for the database server (a host that cannot run here): the common part of
// the memdb JDBC objects, which are java.lang.reflect.Proxy instances.
package memdb;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.NUMBER;

/**
 * Handles the calls on one memdb JDBC object. equals, hashCode, toString, unwrap and isWrapperFor
 * are answered here; a method that the subclass does not handle does nothing if it returns
 * nothing, and throws SQLFeatureNotSupportedException otherwise.
 */
abstract class MemoryHandler implements InvocationHandler
{
  /** The proxy this handler serves. */
  Object m_proxy;

  /** A proxy of the interface, served by the handler. */
  static <T> T proxy( Class<T> type, MemoryHandler handler )
  {
    handler.m_proxy = Proxy.newProxyInstance(MemoryHandler.class.getClassLoader(),
                                             new Class<?>[] {type}, handler);
    return type.cast(handler.m_proxy);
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
        return describe();
      case "isWrapperFor":
        return ((Class<?>)a[0]).isInstance(proxy);
      case "unwrap":
        if (((Class<?>)a[0]).isInstance(proxy))
          return proxy;
        throw new SQLException("Not a wrapper for " + a[0]);
      default:
        return handle(method, a);
    }
  }

  /** Handles a JDBC method; unsupported(method) for one it does not know. */
  abstract Object handle( Method method, Object[] args ) throws SQLException;

  abstract String describe();

  static Object unsupported( Method method ) throws SQLException
  {
    if (method.getReturnType() == void.class)
      return null;
    throw new SQLFeatureNotSupportedException(method.getDeclaringClass().getSimpleName() + "."
                                              + method.getName());
  }

  /**
   * A stored value as a getter of the given return type reads it: numbers convert between
   * numeric types (null reads as 0 or false), anything reads as a String, a Java array reads as
   * an ARRAY of the given SQL type name, a Blob as its bytes; other values must already be of
   * the type.
   */
  static Object convert( Object value, Class<?> type, String typeName, Connection connection )
    throws SQLException
  {
    if (type.isPrimitive())
    {
      if (type == boolean.class)
        return value instanceof Boolean ? value
          : value != null && toNumber(value).doubleValue() != 0;
      Number n = value == null ? Integer.valueOf(0) : toNumber(value);
      if (type == int.class)
        return n.intValue();
      if (type == long.class)
        return n.longValue();
      if (type == double.class)
        return n.doubleValue();
      if (type == float.class)
        return n.floatValue();
      if (type == short.class)
        return n.shortValue();
      if (type == byte.class)
        return n.byteValue();
    }
    if (value == null || type.isInstance(value))
      return value;
    if (type == String.class)
    {
      if (value instanceof Clob)
        return ((Clob)value).getSubString(1, (int)((Clob)value).length());
      return value.toString();
    }
    if (type == BigDecimal.class)
      return toBigDecimal(value);
    if (type == NUMBER.class)
      return new NUMBER(toBigDecimal(value));
    if (type.isAssignableFrom(ARRAY.class) && value.getClass().isArray())
      return new ARRAY(ArrayDescriptor.createDescriptor(typeName, connection), connection, value);
    if (type == byte[].class && value instanceof Blob)
      return ((Blob)value).getBytes(1, (int)((Blob)value).length());
    throw new SQLException("Cannot read a " + value.getClass().getName() + " as "
                           + type.getName());
  }

  private static Number toNumber( Object value ) throws SQLException
  {
    return value instanceof Number ? (Number)value : toBigDecimal(value);
  }

  private static BigDecimal toBigDecimal( Object value ) throws SQLException
  {
    if (value instanceof BigDecimal)
      return (BigDecimal)value;
    if (value instanceof NUMBER)
      return ((NUMBER)value).bigDecimalValue();
    if (value instanceof BigInteger)
      return new BigDecimal((BigInteger)value);
    if (value instanceof Double || value instanceof Float)
      return BigDecimal.valueOf(((Number)value).doubleValue());
    if (value instanceof Number)
      return BigDecimal.valueOf(((Number)value).longValue());
    if (value instanceof Boolean)
      return (Boolean)value ? BigDecimal.ONE : BigDecimal.ZERO;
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
