/*
 * Answers catalog procedure calls. dispatch parses the command text into a name, matches it
 * against each CatalogProcedures constant to pick a producer, runs that producer into a buffer
 * and, unless the connection has a channel, writes the result tokens. Procedures that need a
 * database first open a stream for it on the connection; reset, unprepare and set-option calls
 * produce no rows.
 */
package ValviTec;

class RequestDispatcher extends CommandHandler
{
    private ServerContext context;
    
    public RequestDispatcher(final ServerContext context) {
        this.context = context;
    }
    
    @Override
    public void dispatch(final ConnectionHandle connection, final CommandSpec spec, final Object[] args) throws CodedException {
        ResultProducer stmt = null;
        NameTriple table;
        try {
            // A name that cannot be parsed becomes error 16 with the parse message.
            table = CommandSpec.parseName(spec.getText());
        }
        catch (Exception e) {
            throw new CodedException(16, CrmException2.messageOf(e));
        }
        // A null or empty database part falls back to the context's default database, which can
        // itself be null.
        if (table.primary == null || table.primary.length() <= 0) {
            table.primary = this.context.defaultDatabase;
        }
        // These procedures need no database stream and are matched before one is opened.
        if (table.matches(null, null, CatalogProcedures.SERVER_INFO)) {
            stmt = CatalogProcedures.serverInfo(this.context.settings);
        }
        else if (table.matches(null, null, CatalogProcedures.DATABASES)) {
            stmt = CatalogProcedures.databases();
        }
        else if (table.matches(null, null, CatalogProcedures.VERSION)) {
            stmt = CatalogProcedures.version();
        }
        else if (table.matches(null, null, CatalogProcedures.TABLE_TYPES)) {
            stmt = CatalogProcedures.tableTypes();
        }
        else if (table.matches(null, null, CatalogProcedures.DATATYPE_INFO)) {
            stmt = CatalogProcedures.datatypeInfo((ProcedureParameter[])args);
        }
        else if (table.matches(null, null, CatalogProcedures.CURRENT_USER)) {
            stmt = CatalogProcedures.currentUser();
        }
        else if (table.matches(null, null, CatalogProcedures.RESET_CONNECTION)) {
            // Recognised but with nothing to return, so no rows are produced and only the closing
            // tokens are written.
            stmt = null;
        }
        else if (table.matches(null, null, CatalogProcedures.UNPREPARE)) {
            stmt = null;
        }
        else if (table.matches(null, null, CatalogProcedures.SET_OPTION)) {
            stmt = null;
        }
        else {
            // Reached when neither the name nor the default supplied a database.
            if (table.primary == null) {
                throw new CodedException(16, ErrorMessages.NoDatabaseSelected);
            }
            ConnectionInfo info;
            try {
                // The stream opened here is passed to each producer below; a failure to open it
                // becomes error 16.
                info = connection.openStream(table.primary);
            }
            catch (Exception e2) {
                throw new CodedException(16, CrmException2.messageOf(e2));
            }
            if (table.matches(null, null, CatalogProcedures.TABLES)) {
                stmt = CatalogProcedures.tables(info, (ProcedureParameter[])args, this.context.metadataOptions, table);
            }
            else if (table.matches(null, null, CatalogProcedures.COLUMNS)) {
                stmt = CatalogProcedures.columns(info, (ProcedureParameter[])args, this.context.metadataOptions, table);
            }
            else if (table.matches(null, null, CatalogProcedures.PRIMARY_KEYS)) {
                stmt = CatalogProcedures.primaryKeys(info, (ProcedureParameter[])args, table);
            }
            else if (table.matches(null, null, CatalogProcedures.FOREIGN_KEYS)) {
                stmt = CatalogProcedures.foreignKeys(info, (ProcedureParameter[])args, table);
            }
            else if (table.matches(null, null, CatalogProcedures.STATISTICS)) {
                stmt = CatalogProcedures.statistics(info, (ProcedureParameter[])args, table);
            }
            else if (table.matches(null, null, CatalogProcedures.SPECIAL_COLUMNS)) {
                stmt = CatalogProcedures.specialColumns(info, (ProcedureParameter[])args, table);
            }
            else if (table.matches(null, null, CatalogProcedures.STORED_PROCEDURES)) {
                stmt = CatalogProcedures.storedProcedures(info, this.context.procedureCatalog, (ProcedureParameter[])args, table);
            }
            else {
                // Any other name is error 11, carrying the name's tertiary part.
                if (!table.matches(null, null, CatalogProcedures.PROCEDURE_COLUMNS)) {
                    throw new CodedException(11, ErrorMessages.unknownProcedure(table.tertiary));
                }
                stmt = CatalogProcedures.procedureColumns(info, this.context.procedureCatalog, (ProcedureParameter[])args, table);
            }
        }
        final CodedBuffer buffer = new CodedBuffer();
        int rowCount = 0;
        // rowCount stays 0 when there is no producer, which tells writeResult to skip the
        // row-count token.
        if (stmt != null) {
            rowCount = this.execute(connection, stmt, buffer, true);
        }
        // When a channel is set, no result tokens are written here.
        if (!connection.hasChannel()) {
            this.writeResult(connection, buffer, (short)224, rowCount);
        }
    }
    
    @Override
    protected void writeResult(final ConnectionHandle connection, final CodedBuffer body, final short channel, final int rowCount) throws CodedException {
        // A nonzero count first sends what execute buffered and then adds a row-count token;
        // status and done tokens always follow, and they go out in a final send with true as its
        // last argument.
        if (rowCount != 0) {
            this.sendBuffer(connection, (short)4, body, false);
            TokenWriter.writeRowCount(body, this.context.protocolVersion, (short)17, (short)193, rowCount);
        }
        TokenWriter.writeStatus(body, 0);
        TokenWriter.writeDone(body, this.context.protocolVersion, (short)0, (short)224, 0L);
        this.sendBuffer(connection, (short)4, body, true);
    }
}
