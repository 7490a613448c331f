package stubs;

import java.io.IOException;

/**
 * One stand-in for a server the suite names. Server routes a request to it by host and path (see
 * Server's routes) and writes back what it answers.
 */
public interface Endpoint {

    Answer answer(Request request) throws IOException;
}
