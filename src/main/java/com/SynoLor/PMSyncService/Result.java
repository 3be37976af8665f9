/*
 * Five outcome values, from Success through NotConnected.
 */
package com.SynoLor.PMSyncService;

public enum Result {
	Success,
	Fail,
	Timeout,
	NotSend,
	NotConnected;
}
