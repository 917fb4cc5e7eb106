/*
 * Immutable count of the rows a statement changed.
 */
package ValviTec;

/**
 * The reply to a statement that changed rows: how many.
 */
class UpdateResult
{
  final long count;

  UpdateResult(long count)
  {
    this.count = count;
  }
}
