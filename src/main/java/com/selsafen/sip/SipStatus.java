/*
 * Holds one process-wide flag that SipEngine sets to true once a REGISTER is accepted.
 */
package com.selsafen.sip;

public class SipStatus {
	public static boolean signedIn = false;
}
