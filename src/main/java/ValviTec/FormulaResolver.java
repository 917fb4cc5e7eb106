/*
 * Lets statement code hand each constant function to an evaluator that the caller supplies.
 */
package ValviTec;

/**
 * Computes the value of a constant formula found in a statement, or null when it cannot.
 */
public interface FormulaResolver {
    String resolve(QueryFunction function) throws Exception;
}
