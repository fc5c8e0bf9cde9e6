/*
 * Stand-in for the FTPDataTransferListener of ftp4j, a library that no registry here serves: only
 * the members that the cookbook's Server calls.
 */
package it.sauronsoftware.ftp4j;

public interface FTPDataTransferListener {

	void started();

	void transferred(int length);

	void completed();

	void aborted();

	void failed();

}
