/*
 * Asks the organization entity set for its pricing decimal precision through a wrapped query
 * handler and outputs the first row's value.
 */
package ValviTec;

/**
 * Reads pricingdecimalprecision from the organization entity through a query operation and
 * outputs it as one row.
 */
class PricingPrecisionQuery implements ResponseHandler {
    private final ResponseHandler query;

    PricingPrecisionQuery(ResponseHandler query) {
        this.query = query;
    }

    public String describe() {
        return "<rsb:info desc='Returns the pricing decimal precision of the organization.'>"
            + "<output name='pricingdecimalprecision' desc='Decimal places of money values.' />" + "</rsb:info>";
    }

    public void execute(ConnectorRequest request) throws ConnectorException {
        AttributeMetadata params = new AttributeMetadata();
        // Request attributes are copied first so that the four settings below override any the
        // caller passed; the empty query and orderby clear whatever the caller gave.
        for (String name : request.getRequestData().getNames()) {
            params.set(name, request.getAttribute(name));
        }
        params.set(CrmConstants.ENTITY_SET, "organization");
        params.set("select", CrmConstants.PRICING_DECIMAL_PRECISION);
        params.set("query", "");
        params.set("orderby", "");
        AttributeMetadata[] rows = ((ExecutorContext) request).executeQuery(query, params);
        // No row means no output row, and with several rows only the first is used.
        if (rows.length > 0) {
            request.setOutput(CrmConstants.PRICING_DECIMAL_PRECISION, rows[0].get(CrmConstants.PRICING_DECIMAL_PRECISION));
            request.pushOutput();
        }
    }
}
