/*
 * Checked exception meaning this app may not set mock locations.
 */
package app.location.provider;

public class MockPermissionException extends Exception {
}
