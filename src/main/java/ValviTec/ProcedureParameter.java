/*
 * Holds a fixed name and value for one stored-procedure parameter.
 */
package ValviTec;

/**
 * One parameter of a stored-procedure call: its name (may be empty) and value.
 */
class ProcedureParameter
{
  final String name;
  final Object value;

  ProcedureParameter(String name, Object value)
  {
    this.name = name;
    this.value = value;
  }
}
