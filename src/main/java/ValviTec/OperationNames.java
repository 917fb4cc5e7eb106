/*
 * Takes the current request's source path from the servlet helper and cuts it down to a bare name.
 */
package ValviTec;

/**
 * The name of the table or procedure the current front-end request asks for: the last segment of
 * its servlet path without the extension, so "/sys_tables.rsd" gives "sys_tables".
 */
class OperationNames {
  static String getName() {
    String path = ServletHelper.getCurrent().getRequest().getSource();
    // With no slash, lastIndexOf gives -1, so the whole path is kept.
    String name = path.substring(path.lastIndexOf('/') + 1);
    // The name is cut at its first dot, so "a.b.rsd" gives "a".
    return name.indexOf('.') < 0 ? name : name.substring(0, name.indexOf('.'));
  }
}
