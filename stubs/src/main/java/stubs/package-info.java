/**
 * Stand-ins for what the suite needs and the phone or this machine lacks: the replacement server
 * for the hosts the suite names.
 */
package stubs;
