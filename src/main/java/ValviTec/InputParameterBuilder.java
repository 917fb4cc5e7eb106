package ValviTec;

/**
 * Builds the _input element holding all input parameters and their values.
 */
class InputParameterBuilder implements ItemBuilder {

    public FormatItem build(FormatContext indent, RecordSource names) throws ConnectorException {
        String outName = "_input";
        FormatItem entity = indent.newItem(outName);

        entity.setValue("*");

        // Each entry of getWarnings is treated as an input name; null entries are skipped.
        String[] warnings = names.getWarnings();

        // put the input values of the document into 'entity'; repeated values use the name with '#'
        for (int i = 0; i < warnings.length; i++) {
            String name = warnings[i];

            if (name == null)
                continue;

            String[] valsList = names.getValues(name);
            // A name with no values still appears, with an empty value.
            if (valsList.length == 0) {
                entity.addEntry(name, "");
            } else {
                // The first value keeps the plain name and every later one uses name + '#': values
                // x, y, z for "a" give a=x, a#=y, a#=z.
                for (int j = 0; j < valsList.length; j++) {
                    if (j == 0)
                        entity.addEntry(name, valsList[j]);
                    else
                        entity.addEntry(name + '#', valsList[j]);
                }
            }
        }

        return entity;
    }
}
