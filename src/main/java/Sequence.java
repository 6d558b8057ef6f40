/**
 * Holds a LazyImage array with column and row counts that are fixed at construction. getCount
 * returns the array length, which need not equal columns times rows.
 */
public class Sequence
{
  private final LazyImage[] elements;
  private final int columns;
  private final int rows;

  public Sequence( LazyImage[] elements, int columns, int rows )
  {
    this.elements = elements;
    this.columns = columns;
    this.rows = rows;
  }

  public int getColumns()
  {
    return columns;
  }

  public int getRows()
  {
    return rows;
  }

  public int getCount()
  {
    return elements.length;
  }

  public LazyImage getElement( int index )
  {
    return elements[ index ];
  }
}
