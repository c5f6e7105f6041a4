package oracle.spatial.georaster;

import java.util.Vector;

/**
 * The rational polynomial functional fitting model, which maps model coordinates (x, y[, z]) to
 * cell coordinates (row, column):
 * <pre>
 *   row    = p(X,Y,Z) / q(X,Y,Z) * rowScale    + rowOff
 *   column = r(X,Y,Z) / s(X,Y,Z) * columnScale + columnOff
 *   with X = (x - xOff) / xScale, Y = (y - yOff) / yScale, Z = (z - zOff) / zScale
 * </pre>
 * p and q are the row numerator and denominator, r and s the column ones. Each is a Vector laid
 * out as [pType, nVars, order, nCoefficients, c0, c1, ...] (see
 * SpatialReferenceInfo.getFunctionalFittingModel). The coefficients follow the terms in order of
 * increasing total degree and, within one degree, of decreasing powers of X and then of Y: for
 * 2 variables and order 1 that is 1, X, Y (as setWorldFile writes them); for order 2 it is 1, X,
 * Y, X^2, XY, Y^2; for 3 variables and order 1 it is 1, X, Y, Z. A polynomial with nVars 2 uses X
 * and Y only, one with nVars 0 is the constant c0.
 */
public class GeorFunctionalFittingModel
{
  /** Newton steps allowed before an inverse transform gives up. */
  private static final int    MAX_ITERATIONS = 50;
  /** An inverse transform has converged when a step is below this, relative to (1 + |X|). */
  private static final double TOLERANCE      = 1.0e-12;

  /**
   * All offsets and scales are null until set. The transforms unbox them, so a transform that uses
   * an unset one throws NullPointerException.
   */
  private Double m_rowOff      = null;
  private Double m_columnOff   = null;
  private Double m_xOff        = null;
  private Double m_yOff        = null;
  private Double m_zOff        = null;
  private Double m_rowScale    = null;
  private Double m_columnScale = null;
  private Double m_xScale      = null;
  private Double m_yScale      = null;
  private Double m_zScale      = null;
  private Double m_rowRMS      = null;
  private Double m_columnRMS   = null;
  private Double m_totalRMS    = null;

  /**
   * Each polynomial must be set before any transform, because evaluate reads its nVars and order
   * at positions 1 and 2.
   */
  private Vector m_rowNumerator   = null;
  private Vector m_rowDenominator = null;
  private Vector m_colNumerator   = null;
  private Vector m_colDenominator = null;

  public Double getRowOff()
  {
    return m_rowOff;
  }

  public void setRowOff( Double rowOff )
  {
    m_rowOff = rowOff;
  }

  public Double getColumnOff()
  {
    return m_columnOff;
  }

  public void setColumnOff( Double columnOff )
  {
    m_columnOff = columnOff;
  }

  public Double getXOff()
  {
    return m_xOff;
  }

  public void setXOff( Double xOff )
  {
    m_xOff = xOff;
  }

  public Double getYOff()
  {
    return m_yOff;
  }

  public void setYOff( Double yOff )
  {
    m_yOff = yOff;
  }

  public Double getZOff()
  {
    return m_zOff;
  }

  public void setZOff( Double zOff )
  {
    m_zOff = zOff;
  }

  public Double getRowScale()
  {
    return m_rowScale;
  }

  public void setRowScale( Double rowScale )
  {
    m_rowScale = rowScale;
  }

  public Double getColumnScale()
  {
    return m_columnScale;
  }

  public void setColumnScale( Double columnScale )
  {
    m_columnScale = columnScale;
  }

  public Double getXScale()
  {
    return m_xScale;
  }

  public void setXScale( Double xScale )
  {
    m_xScale = xScale;
  }

  public Double getYScale()
  {
    return m_yScale;
  }

  public void setYScale( Double yScale )
  {
    m_yScale = yScale;
  }

  public Double getZScale()
  {
    return m_zScale;
  }

  public void setZScale( Double zScale )
  {
    m_zScale = zScale;
  }

  public Double getRowRMS()
  {
    return m_rowRMS;
  }

  public void setRowRMS( Double rowRMS )
  {
    m_rowRMS = rowRMS;
  }

  public Double getColumnRMS()
  {
    return m_columnRMS;
  }

  public void setColumnRMS( Double columnRMS )
  {
    m_columnRMS = columnRMS;
  }

  public Double getTotalRMS()
  {
    return m_totalRMS;
  }

  public void setTotalRMS( Double totalRMS )
  {
    m_totalRMS = totalRMS;
  }

  public Vector getRowNumerator()
  {
    return m_rowNumerator;
  }

  public void setRowNumerator( Vector rowNumerator )
  {
    m_rowNumerator = rowNumerator;
  }

  public Vector getRowDenominator()
  {
    return m_rowDenominator;
  }

  public void setRowDenominator( Vector rowDenominator )
  {
    m_rowDenominator = rowDenominator;
  }

  public Vector getColNumerator()
  {
    return m_colNumerator;
  }

  public void setColNumerator( Vector colNumerator )
  {
    m_colNumerator = colNumerator;
  }

  public Vector getColDenominator()
  {
    return m_colDenominator;
  }

  public void setColDenominator( Vector colDenominator )
  {
    m_colDenominator = colDenominator;
  }

  /**
   * Maps a model point to its cell coordinate. Z is taken as 0, that is z at zOff, for
   * polynomials that have a third variable.
   * @return {row, column}
   */
  public double[] directTransform2D( double x, double y )
  {
    // Example with p = [1, 2, 1, 3, 2500, 0, -0.5], r = [1, 2, 1, 3, -500, 0.5, 0], q and s the
    // constant 1, offsets 0 and scales 1. The point (1004, 4998) gives row = 2500 - 2499 = 1 and
    // column = -500 + 502 = 2.
    return direct((x - m_xOff) / m_xScale, (y - m_yOff) / m_yScale, 0.0);
  }

  /**
   * Maps a 3D model point to its cell coordinate.
   * @return {row, column}
   */
  public double[] directTransform3D( double x, double y, double z )
  {
    return direct((x - m_xOff) / m_xScale, (y - m_yOff) / m_yScale, (z - m_zOff) / m_zScale);
  }

  /**
   * Finds the model point of a cell coordinate, with Z taken as 0 (z at zOff) as in
   * directTransform2D.
   * @return {x, y}, or null if the iteration meets a singular point or does not converge
   */
  public double[] inverseTransform2D( double row, double column )
  {
    double[] xy = inverse(row, column, 0.0);
    if (xy == null)
      return null;
    return new double[] {xy[0], xy[1]};
  }

  /**
   * Finds the model point of a cell coordinate on the height z.
   * @return {x, y, z}, or null if the iteration meets a singular point or does not converge
   */
  public double[] inverseTransform3D( double row, double column, double z )
  {
    // z is normalized like X and Y for the polynomials, but it is returned unchanged.
    double[] xy = inverse(row, column, (z - m_zOff) / m_zScale);
    if (xy == null)
      return null;
    return new double[] {xy[0], xy[1], z};
  }

  /**
   * Evaluates both ratios at the normalized point and scales them back to cell space.
   */
  private double[] direct( double X, double Y, double Z )
  {
    // This is double division, so a zero denominator gives an infinite or NaN result rather than
    // an exception.
    double rowN = evaluate(m_rowNumerator, X, Y, Z)[0] / evaluate(m_rowDenominator, X, Y, Z)[0];
    double colN = evaluate(m_colNumerator, X, Y, Z)[0] / evaluate(m_colDenominator, X, Y, Z)[0];
    return new double[] {rowN * m_rowScale + m_rowOff, colN * m_columnScale + m_columnOff};
  }

  /**
   * Solves row = p/q and column = r/s for X and Y at the given normalized Z by Newton's method,
   * starting from X = Y = 0 (the x and y offsets). A model that is linear in X and Y is solved
   * in one step.
   */
  private double[] inverse( double row, double column, double Z )
  {
    // Brings the target into ratio space by undoing the scale and offset that direct applies.
    double rowN = (row - m_rowOff) / m_rowScale;
    double colN = (column - m_columnOff) / m_columnScale;
    // X = Y = 0 is the model point (xOff, yOff).
    double X = 0.0;
    double Y = 0.0;

    for (int i=0;i<MAX_ITERATIONS;i++)
    {
      double[] p = evaluate(m_rowNumerator, X, Y, Z);
      double[] q = evaluate(m_rowDenominator, X, Y, Z);
      double[] r = evaluate(m_colNumerator, X, Y, Z);
      double[] s = evaluate(m_colDenominator, X, Y, Z);

      // Residuals f, g of the two ratios and their partial derivatives in X and Y.
      double f  = p[0] / q[0] - rowN;
      double g  = r[0] / s[0] - colN;
      // Quotient rule: d(p/q)/dX = (p_X q - p q_X) / q^2, and likewise for Y and for r/s.
      double fX = (p[1] * q[0] - p[0] * q[1]) / (q[0] * q[0]);
      double fY = (p[2] * q[0] - p[0] * q[2]) / (q[0] * q[0]);
      double gX = (r[1] * s[0] - r[0] * s[1]) / (s[0] * s[0]);
      double gY = (r[2] * s[0] - r[0] * s[2]) / (s[0] * s[0]);

      // A zero, NaN or infinite Jacobian determinant leaves no Newton step, so the search stops
      // with null. A zero denominator ends up here.
      double det = fX * gY - fY * gX;
      if (det == 0.0 || Double.isNaN(det) || Double.isInfinite(det))
        return null;
      // Cramer's rule for J (dX, dY) = (f, g), with J = [[fX, fY], [gX, gY]].
      double dX = (f * gY - fY * g) / det;
      double dY = (fX * g - gX * f) / det;
      X -= dX;
      Y -= dY;

      // The tolerance is relative to the new X and Y, so large coordinates can still converge. For
      // a linear model the first step lands on the solution, and the second step, near zero,
      // passes this test.
      if (Math.abs(dX) <= TOLERANCE * (1.0 + Math.abs(X)) &&
          Math.abs(dY) <= TOLERANCE * (1.0 + Math.abs(Y)))
        return new double[] {X * m_xScale + m_xOff, Y * m_yScale + m_yOff};
    }
    // No convergence within MAX_ITERATIONS steps.
    return null;
  }

  /**
   * Evaluates one polynomial Vector at (X, Y, Z).
   * @return {value, d/dX, d/dY}
   */
  private static double[] evaluate( Vector poly, double X, double Y, double Z )
  {
    // pType at position 0 and nCoefficients at position 3 are not read; coefficients start at
    // position 4.
    int nVars = ((Number)poly.elementAt(1)).intValue();
    int order = ((Number)poly.elementAt(2)).intValue();
    double[] result = new double[3];
    int n = 4;

    // Terms X^a Y^b Z^c by total degree d, then by decreasing a, then by decreasing b; exponents
    // of variables the polynomial does not have must be 0.
    for (int d=0;d<=order;d++)
    {
      for (int a=d;a>=0;a--)
      {
        for (int b=d-a;b>=0;b--)
        {
          int c = d - a - b;
          // Terms in a variable the polynomial lacks take no coefficient. With nVars 2 and order 1
          // the Z term is skipped, leaving 1, X, Y.
          if ((nVars < 1 && a > 0) || (nVars < 2 && b > 0) || (nVars < 3 && c > 0))
            continue;
          // The Vector's end, not nCoefficients, ends the sum. Missing coefficients count as 0 and
          // extra ones are ignored.
          if (n >= poly.size())
            return result;
          double coef = ((Number)poly.elementAt(n++)).doubleValue();
          // Math.pow(v, 0) is 1 even for v = 0, so terms without Z keep their value at Z = 0, and
          // the start point X = Y = 0 works.
          double zc = Math.pow(Z, c);
          result[0] += coef * Math.pow(X, a) * Math.pow(Y, b) * zc;
          // No derivative in Z is kept, since the inverse holds Z fixed.
          if (a > 0)
            result[1] += coef * a * Math.pow(X, a - 1) * Math.pow(Y, b) * zc;
          if (b > 0)
            result[2] += coef * b * Math.pow(X, a) * Math.pow(Y, b - 1) * zc;
        }
      }
    }
    return result;
  }
}
