/*
 * Lifecycle states of a paper operating session, stored by name in session.json.
 */
package com.quameno.smarttrade.paper.session;

public enum PaperOperatingSessionStatus {
	CREATED, RUNNING, STOPPED, FAILED
}
