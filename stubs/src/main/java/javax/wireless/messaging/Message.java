// Stand-in for WMA (JSR-120) javax.wireless.messaging.Message, which MicroEmulator lacks.
package javax.wireless.messaging;

/**
 * Empty here; JSR-120's Message also has address and timestamp methods.
 */
public interface Message {
}
