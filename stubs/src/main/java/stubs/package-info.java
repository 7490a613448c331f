/**
 * The replacement server for the hosts the suite names: Server, an HTTP proxy, routes each request
 * by host and path to an Endpoint (one small class per server stood in for, one route line each).
 */
package stubs;
