/*
 * Script step for the rsb:finally element. The constructor checks the node's local name and
 * rejects it unless it is call, try, render or script; visit then writes the element's own text
 * and visits each child that has a visitor.
 */
package ValviTec;

import java.util.Enumeration;

public class FinallyStep implements Visitor {

	private SourceLocation element;

	/**
	 * RuleChecker.check runs before the name test, so its own failures are reported first.
	 */
	public FinallyStep(SourceLocation element) throws FormatException {
		this.element = element;
        // rsb:finally is only allowed inside call, try, render or script.
		RuleChecker.check(element.getNode());
        if (!this.element.getNode().getLocalName().equals("call") &&
            !this.element.getNode().getLocalName().equals("try") &&
            !this.element.getNode().getLocalName().equals("render") &&
            !this.element.getNode().getLocalName().equals("script")
            ) {
            throw new FormatException("rsb:finally", "rsb:finally is not allowed as a child of " + this.element.getNode().getQualifiedName() + ".", this.element);
        }
	}

	public void visit(FormatContext context) throws ConnectorException {
		context.begin();

		context.writeText(element.content);

		Enumeration elements = element.getChildren().elements();

		while (elements.hasMoreElements()) {
			SourceLocation child = (SourceLocation) elements.nextElement();

			Visitor visitor = (Visitor)child.visitor;

			// Children with no visitor attached are skipped rather than causing an error.
			if (visitor != null) {
				visitor.visit(context);
			}
		}
	}

}
