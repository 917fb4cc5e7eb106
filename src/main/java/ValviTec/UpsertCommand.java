/*
 * Write statement tagged as an UPSERT command; createStatement returns a new UpsertCommand with
 * the same tag.
 */
package ValviTec;

public class UpsertCommand extends WriteStatement {
	public UpsertCommand() {		
		super();
		commandType = "UPSERT";
	}
	public UpsertCommand(OperandFormatter le) throws Exception {
		super(le);
		commandType = "UPSERT";
	}
	@Override
	protected SelectStatement createStatement(){
		return new UpsertCommand();
	}
}
