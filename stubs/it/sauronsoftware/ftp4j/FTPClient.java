/*
 * Stand-in for the FTPClient of ftp4j, a library that no registry here serves: only the members
 * that the cookbook's Server calls, handing the work on to the FTPClient of Apache Commons Net.
 * A failure throws an IOException.
 */
package it.sauronsoftware.ftp4j;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

public class FTPClient {

	public static final int TYPE_BINARY = FTP.BINARY_FILE_TYPE;

	private final org.apache.commons.net.ftp.FTPClient client = new org.apache.commons.net.ftp.FTPClient();
	private volatile OutputStream transfer;
	private volatile boolean aborted;

	public boolean isConnected() {
		return client.isConnected();
	}

	public void connect(String host) throws IOException {
		client.connect(host, FTP.DEFAULT_PORT);
		if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
			String reply = client.getReplyString();
			client.disconnect();
			throw new IOException("Connection refused: " + reply);
		}
	}

	public void login(String username, String password) throws IOException {
		check(client.login(username, password));
	}

	public void setPassive(boolean passive) {
		if (passive) {
			client.enterLocalPassiveMode();
		} else {
			client.enterLocalActiveMode();
		}
	}

	public void setType(int type) throws IOException {
		check(client.setFileType(type));
	}

	public void changeDirectory(String path) throws IOException {
		check(client.changeWorkingDirectory(path));
	}

	/**
	 * Stores the file under its own name in the current directory.
	 */
	public void upload(File file, FTPDataTransferListener listener) throws IOException {
		// A null listener throws a NullPointerException in this stub, unlike ftp4j, which accepts
		// null; an aborted upload rethrows the IOException instead of ftp4j's FTPAbortedException.
		try (InputStream in = new FileInputStream(file)) {
			aborted = false;
			transfer = client.storeFileStream(file.getName());
			check(transfer != null);
			listener.started();
			try (OutputStream out = transfer) {
				byte[] buffer = new byte[8192];
				for (int length; (length = in.read(buffer)) > 0;) {
					out.write(buffer, 0, length);
					listener.transferred(length);
				}
			} catch (IOException ex) {
				if (aborted) {
					listener.aborted();
				} else {
					listener.failed();
				}
				throw ex;
			} finally {
				transfer = null;
			}
			if (!client.completePendingCommand()) {
				listener.failed();
				check(false);
			}
			listener.completed();
		}
	}

	/**
	 * Ends a running upload by closing its data connection; without one it does nothing.
	 */
	public void abortCurrentDataTransfer(boolean sendAbortCommand) throws IOException {
		OutputStream current = transfer;
		if (current != null) {
			aborted = true;
			current.close();
			if (sendAbortCommand) {
				client.abort();
			}
		}
	}

	public void disconnect(boolean sendQuitCommand) throws IOException {
		if (!client.isConnected()) {
			return;
		}
		try {
			if (sendQuitCommand) {
				client.logout();
			}
		} finally {
			client.disconnect();
		}
	}

	private void check(boolean success) throws IOException {
		if (!success) {
			throw new IOException(client.getReplyString());
		}
	}

}
