/*
 * Stand-in for Google Play services (see GooglePlayServicesUtil): thrown when the user could
 * repair them.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
