/*
 * Carries only the name of a command whose reply holds no rows or count.
 */
package ValviTec;

/**
 * The reply to a command that gives neither rows nor a count (a ping, a change of database, a
 * SET).
 */
class CommandResult
{
  final String command;

  CommandResult(String command)
  {
    this.command = command;
  }
}
