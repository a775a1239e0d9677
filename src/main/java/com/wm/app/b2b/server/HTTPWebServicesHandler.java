package com.wm.app.b2b.server;

import java.io.IOException;

public class HTTPWebServicesHandler implements HTTPHandler {

  public HTTPWebServicesHandler() {
  }
  /**
   * This implements the Web Services handler.
   * @param state HTTP Server state
   */
  @Override
  public boolean process(ProtocolState state)
          throws IOException, AccessException {

    // A new processor is built for every request, so no state is shared between requests.
    WebServicesProcessImpl handler = new WebServicesProcessImpl();
    return handler.process(state);
  }
}
