/*
 * Holds two objects, passing them to TypedValue together with the number 3.
 */
package ValviTec;

public class ThreeTuple extends TypedValue
{
  public ThreeTuple(Object objectOne, Object objectTwo)
  {
    super(objectOne, objectTwo,3);
  }
}
