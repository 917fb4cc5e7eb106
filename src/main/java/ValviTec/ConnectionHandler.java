/*
 * Callback that receives a servlet context holder to dispatch work.
 */
package ValviTec;

interface ConnectionHandler {
  void dispatch(ServletContextHolder context);
}
