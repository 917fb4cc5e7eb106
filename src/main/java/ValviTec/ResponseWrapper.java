/*
 * Pairs the RecordSource that scripts read with its servlet response, wrapped once at construction
 * in Response so that getResponse always returns the same wrapper.
 */
package ValviTec;

import java.io.IOException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * One front-end request being answered: the request as scripts read it, and the response.
 */
class ResponseWrapper {
  private final RecordSource request;
  private final Response response;

  ResponseWrapper(RecordSource request, HttpServletResponse response) {
    this.request = request;
    this.response = new Response(response);
  }

  RecordSource getRequest() {
    return request;
  }

  Response getResponse() {
    return response;
  }

  /** The servlet response, which can be ended: after end nothing more is sent. */
  static class Response extends HttpServletResponseWrapper {
    Response(HttpServletResponse response) {
      super(response);
    }

    void end() throws IOException {
      // Calling end takes the output stream, so a later getWriter call on this response throws
      // IllegalStateException.
      getOutputStream().close();
    }
  }
}
