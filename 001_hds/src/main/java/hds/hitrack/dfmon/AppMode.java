/*
 * Lists the poller states AppContext moves between, with IDLE meaning stopped.
 */
package hds.hitrack.dfmon;

enum AppMode
{
	IDLE,
	BACKUP,
	RECOVERED,
	TAKENOVER,
	ISPRIMARY
}
