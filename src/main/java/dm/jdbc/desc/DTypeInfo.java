/*
 * Immutable once built: TypeDescriptor creates one per descriptor, with precision and scale 0 for
 * arrays and structs, and writes all three values into its check bytes.
 */
package dm.jdbc.desc;

/**
 * A type's code, precision and scale.
 */
public class DTypeInfo
{
  private final int dtype;
  private final int prec;
  private final int scale;

  public DTypeInfo(int dtype, int prec, int scale)
  {
    this.dtype = dtype;
    this.prec = prec;
    this.scale = scale;
  }

  public int getDType()
  {
    return dtype;
  }

  public int getPrec()
  {
    return prec;
  }

  public int getScale()
  {
    return scale;
  }
}
