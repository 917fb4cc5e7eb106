/*
 * Two values, And and Or, with no behaviour of their own.
 */
package ValviTec;

/**
 * Operator joining the two sides of a CompoundCondition.
 */
public enum LogicalOperator {
    And, Or
}
