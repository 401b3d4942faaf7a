/*
 * Declares a single no-argument refresh method for implementing classes to provide.
 */
package com.torlatec.webrtcclient.ui;

public interface Refreshable {
	public void refresh();
}
