/*
 * Part of the backend stand-in (see BackendServer): one server path's handler.
 */
package server;

interface Api {
	/** Returns the answer body (an envelope made with BackendServer.ok / fail). */
	String handle(Request r) throws Exception;
}
