/*
 * Kinds of SQL operands, used to tell identifiers, literals and parameters apart.
 */
package ValviTec;

/**
 * Kind of a SQL operand: a column or other identifier, a literal, or a statement parameter.
 */
public enum ValueType {
    Identifier, Str, Number, Bool, Null, Parameter
}
