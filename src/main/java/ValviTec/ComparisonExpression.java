/*
 * Represents one comparison in a filter. Each side is either a plain ConditionValue or a
 * QueryFunction reference, and the reference is used whenever it is set. appendTo writes the
 * comparison as SQL in parentheses, inlineFormulaValue can replace a constant formula on the right
 * with its resolved string, and evaluate folds two literal operands into a Boolean where it can,
 * otherwise returning the expression itself. The constructors that take a reference put an empty
 * Identifier value on that side, so the operand field is filled and evaluate's literal check
 * leaves that side unevaluated.
 */
package ValviTec;

public class ComparisonExpression extends FilterCondition {
	public QueryFunction rightRef;
	public QueryFunction leftRef;

	public ConditionValue leftOperand;
	public String operator;
	public ConditionValue rightOperand;

	public ComparisonExpression()
	{
		leftOperand = new ConditionValue("", ValueType.Identifier);
	}

	public ComparisonExpression(ConditionValue leftOperand, String operator, QueryFunction rightRef)
	{
		// Chains to the constructor that takes two values, with an empty Identifier on the right,
		// then sets the reference that appendRight prefers.
		this(leftOperand, operator, new ConditionValue("", ValueType.Identifier));
		this.rightRef = rightRef;
	}

	public ComparisonExpression(ConditionValue leftOperand, String operator, ConditionValue rightOperand)
	{
		this.leftOperand = leftOperand;
		this.operator = operator;
		this.rightOperand = rightOperand;
	}

	public ComparisonExpression(QueryFunction leftRef, String operator, QueryFunction rightRef)
	{
		this(new ConditionValue("", ValueType.Identifier), operator, rightRef);
		this.leftRef = leftRef;
	}

	public ComparisonExpression(QueryFunction leftRef, String operator, ConditionValue rightOperand)
	{
		this(new ConditionValue("", ValueType.Identifier), operator, rightOperand);
		this.leftRef = leftRef;
	}

	@Override
	public boolean isPredicate()
	{
		return true;
	}

	@Override
	public FilterCondition copy()
	{
		// The copy shares the same ConditionValue objects, so when inlineFormulaValue changes
		// rightOperand's value on one expression, the other sees the change.
		ComparisonExpression copy = new ComparisonExpression(leftOperand, operator, rightOperand);
		copy.rightRef = rightRef;
		copy.leftRef = leftRef;
		return copy;
	}

	@Override
	public void appendTo(StringBuilder sql, SqlBuilderContext builderContext)
	{
		sql.append("(");

		appendLeft(sql, builderContext);

		// With no operator only the left side is written, giving "(col)". Otherwise "<>" is
		// written as "!=" and any other operator is upper-cased, so "like" becomes " LIKE ".
		if (operator != null && operator.length() > 0)
		{
			if (operator.equals("<>"))
			{
				sql.append(" ").append("!=").append(" ");
			}
			else
			{
				sql.append(" ").append(operator.toUpperCase()).append(" ");
			}
			appendRight(sql, rightOperand, builderContext);
		}

		sql.append(")");
	}

	private void appendLeft(StringBuilder sql, SqlBuilderContext builderContext)
	{
		if (leftRef != null)
		{
			sql.append(leftRef.toSql(builderContext));
		}
		else if (leftOperand.isSelfFormatting())
		{
			sql.append(leftOperand.toSql(builderContext));
		} else
		{
			sql.append(OperandFormatter.format(leftOperand, builderContext));
		}
	}

	private void appendRight(StringBuilder sql, ConditionValue operand, SqlBuilderContext builderContext)
	{
		if (rightRef != null)
		{
			sql.append(rightRef.toSql(builderContext));
		}
		else if (operand.isSelfFormatting())
		{
			sql.append(operand.toSql(builderContext));
		}
		else
		{
			sql.append(OperandFormatter.format(operand, builderContext));
		}
	}

	@Override
	public void inlineFormulaValue(FormulaResolver formulaResolver) throws Exception {
		if (formulaResolver != null)
		{
			// Inlining happens only when the right value is still empty, the right reference is a
			// formula, and isConstant finds no column in it. A failure in resolve or a null result
			// leaves the expression unchanged.
			if (this.rightOperand.value.equals("") && rightRef != null && rightRef.kind == ExprKind.Formula && isConstant(rightRef))
			{
				try
				{
					String val = formulaResolver.resolve(this.rightRef);
					if (val != null)
					{
						// Clearing the reference makes appendRight write the resolved string
						// operand in place of the formula.
						this.rightRef = null;
						this.rightOperand.value = val;
						this.rightOperand.type = ValueType.Str;
					}
				} catch (Exception ignored) {}
			}
		}
	}

	// A function is constant when none of its arguments, at any depth, refers to a column
	private static boolean isConstant(QueryFunction ref) 
	{
		// Null counts as not constant. Arguments that are neither functions nor columns, such as
		// literals, do not affect the result: f(1, g(2)) is constant, f(1, g(col)) is not.
		if (ref != null)
		{
			for (int i = 0; i < ref.arguments.size(); i++)
			{
				Object pp = ref.arguments.get(i);
				if (pp instanceof QueryFunction)
				{
					if (!isConstant((QueryFunction) pp))
					{
						return false;
					}
				}
				else if (pp instanceof QueryColumn)
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public Object evaluate(FormulaResolver formulaResolver) throws Exception
	{
		// Only the literal types Number, Bool, Str and Null are folded; an Identifier on either
		// side, including the placeholders for references, makes evaluate return this.
		if (isLiteral(this.leftOperand) && isLiteral(this.rightOperand))
		{
			Object result = noValue;
			try
			{
				// The kind of comparison is the first of Number, Bool, Str that either side has;
				// two Null sides match none and return this. Example: Number "2" with Number "10"
				// and ">" gives 2.0 > 10.0, which is false. A side of another type converts to
				// noValue, so 3 = 'x' returns this while 3 IS 'x' gives false. Parse errors are
				// swallowed and also return this.
				if (this.leftOperand.type == ValueType.Number || this.rightOperand.type == ValueType.Number)
				{
					result = compareNumbers(asNumber(this.leftOperand), asNumber(this.rightOperand), this.operator);
				}
				else if (this.leftOperand.type == ValueType.Bool || this.rightOperand.type == ValueType.Bool)
				{
					result = compareBooleans(asBoolean(this.leftOperand), asBoolean(this.rightOperand), this.operator);
				}
				else if (this.leftOperand.type == ValueType.Str || this.rightOperand.type == ValueType.Str)
				{
					result = compareStrings(asString(this.leftOperand), asString(this.rightOperand), this.operator);
				}
			} catch (Exception ignored) {}
			if (result != noValue)
			{
				return result;
			}
		}
		return this;
	}

	private Object asNumber(ConditionValue exp)
	{
		if (exp.type == ValueType.Number)
		{
			return Double.parseDouble(exp.value);
		}
		return noValue;
	}

	private Object asBoolean(ConditionValue exp)
	{
		if (exp.type == ValueType.Bool)
		{
			return Boolean.parseBoolean(exp.value);
		}
		return noValue;
	}

	private Object asString(ConditionValue exp)
	{
		if (exp.type == ValueType.Str)
		{
			return exp.value;
		}
		return noValue;
	}

	private boolean isLiteral(ConditionValue expression)
	{
		return ((expression.type == ValueType.Number) || (((expression.type == ValueType.Bool) || ((expression.type == ValueType.Str) || (expression.type == ValueType.Null)))));

	}

	private Object compareNumbers(Object leftValue, Object rightValue, String oper)
	{
		// Operators are matched case-sensitively, so "is" is not IS. IS and IS NOT are tested
		// before the noValue check, so they give a Boolean even when one side could not be
		// converted.
		if (oper.equals("IS"))
		{
			return leftValue.equals(rightValue);
		} 
		if (oper.equals("IS NOT"))
		{
			return !leftValue.equals(rightValue);
		} 
		if ((leftValue == noValue) || (rightValue == noValue))
		{
			return noValue;
		} 
		
		Double leftDecimalValue = (Double) leftValue;
		Double rightDecimalValue = (Double) rightValue;
		// Equality uses Double.equals rather than ==, so it compares boxed values.
		if (oper.equals("=")) 
		{
			return leftValue.equals(rightValue);
		}
		if (oper.equals("!=") || oper.equals("<>"))
		{
			return !leftValue.equals(rightValue);
		}
		if (oper.equals(">"))
		{
			return leftDecimalValue > rightDecimalValue;
		}
		if (oper.equals("<"))
		{
			return leftDecimalValue < rightDecimalValue;
		}
		if (oper.equals(">="))
		{
			return leftDecimalValue >= rightDecimalValue;		
		}
		if (oper.equals("<="))
		{
			return leftDecimalValue <= rightDecimalValue;
		}
		
		return noValue;
	}

	private Object compareBooleans(Object leftValue, Object rightValue, String oper)
	{
		if (oper.equals("IS"))
		{
			return leftValue.equals(rightValue);
		}
		else if (oper.equals("IS NOT"))
		{
			return !leftValue.equals(rightValue);
		}
		else if ((leftValue == noValue) || (rightValue == noValue))
		{
			return noValue;
		}
		else if (oper.equals("="))
		{
			return leftValue.equals(rightValue);
		}
		else if (oper.equals("!=") || oper.equals("<>"))
		{
			return !leftValue.equals(rightValue);
		}
		return noValue;
	}

	private Object compareStrings(Object leftValue, Object rightValue, String oper)
	{
		// A null string value makes every operator give false.
		if (leftValue == null || rightValue == null) {
			return false;
		}
		else if (oper.equals("IS"))
		{
			return leftValue.equals(rightValue);
		}
		else if (oper.equals("IS NOT") )
		{
			return !leftValue.equals(rightValue);
		}
		else if ((leftValue == noValue) || (rightValue == noValue))
		{
			return noValue;
		}
		
		String leftStringValue = leftValue.toString();
		String rightStringValue = rightValue.toString();
		if (oper.equals("=")) 
		{
			return leftValue.equals(rightValue);
		}
		if (oper.equals("!=") || oper.equals("<>"))
		{
			return !leftValue.equals(rightValue);
		}
		if (oper.equals(">"))
		{
			// Ordering uses String.compareTo, so it is case-sensitive and follows character codes:
			// "B" sorts before "a".
			return leftStringValue.compareTo(rightStringValue) > 0;
		}
		if (oper.equals("<"))
		{
			return leftStringValue.compareTo(rightStringValue) < 0;
		}
		if (oper.equals(">="))
		{
			return leftStringValue.compareTo(rightStringValue) >= 0;		
		}
		if (oper.equals("<="))
		{
			return leftStringValue.compareTo(rightStringValue) <= 0;
		}
		
		return noValue;
	}

	// Sentinel for an operand or result that cannot be evaluated
	private final static Object noValue = new Object();
}
