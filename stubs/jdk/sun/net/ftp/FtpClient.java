/*
 * Stand-in for the JDK 6 FTP client (sun.net.ftp.FtpClient), which JDK 17 no longer has.
 * It is compiled apart and patched into java.base (--patch-module), so it uses JDK classes only.
 * Own code: a plain FTP control connection with passive-mode data connections, holding just the
 * members that ftpFileService and uploadfyFtp call.
 */
package sun.net.ftp;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import sun.net.TelnetInputStream;
import sun.net.TelnetOutputStream;

public class FtpClient {
	private Socket control;
	private BufferedReader in;
	private OutputStream out;
	private String lastReply = "";

	public FtpClient() {
	}

	public void openServer(String host, int port) throws IOException {
		control = new Socket(host, port);
		in = new BufferedReader(new InputStreamReader(control.getInputStream(), StandardCharsets.UTF_8));
		out = control.getOutputStream();
		expect(readServerResponse(), 2, "connect");
	}

	public void login(String user, String password) throws IOException {
		int code = command("USER " + user);
		if (code / 100 == 3) {
			code = command("PASS " + password);
		}
		expect(code, 2, "login");
	}

	public void cd(String dir) throws IOException {
		expect(command("CWD " + dir), 2, "cd " + dir);
	}

	public void binary() throws IOException {
		expect(command("TYPE I"), 2, "binary");
	}

	public TelnetInputStream get(String name) throws IOException {
		Socket data = openData("RETR " + name);
		return new TelnetInputStream(data.getInputStream(), true) {
			public void close() throws IOException {
				if (!data.isClosed()) {
					super.close();
					endData(data);
				}
			}
		};
	}

	public TelnetOutputStream put(String name) throws IOException {
		Socket data = openData("STOR " + name);
		return new TelnetOutputStream(data.getOutputStream(), true) {
			public void close() throws IOException {
				if (!data.isClosed()) {
					super.close();
					endData(data);
				}
			}
		};
	}

	/** Closes a data connection and reads the transfer's completion reply; the closed socket marks a stream as ended. */
	private void endData(Socket data) throws IOException {
		data.close();
		readServerResponse();
	}

	/** Writes a raw command line; the caller reads the reply with readServerResponse. */
	public void sendServer(String cmd) {
		// Write errors are not thrown but kept in lastReply, where a later failed expect reports
		// them; the JDK 6 client writes through a PrintStream and likewise throws nothing.
		try {
			out.write(cmd.getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (IOException e) {
			lastReply = e.toString();
		}
	}

	/** Reads one (possibly multi-line) reply and returns its code. */
	public int readServerResponse() throws IOException {
		String line = in.readLine();
		if (line == null || line.length() < 3) {
			throw new IOException("connection closed");
		}
		String code = line.substring(0, 3);
		if (line.length() > 3 && line.charAt(3) == '-') {
			do {
				line = in.readLine();
			} while (line != null && !(line.startsWith(code) && line.length() > 3 && line.charAt(3) == ' '));
		}
		lastReply = line;
		return Integer.parseInt(code);
	}

	public void closeServer() throws IOException {
		if (control != null) {
			try {
				command("QUIT");
			} finally {
				control.close();
				control = null;
			}
		}
	}

	private int command(String cmd) throws IOException {
		sendServer(cmd + "\r\n");
		return readServerResponse();
	}

	private void expect(int code, int kind, String what) throws IOException {
		if (code / 100 != kind) {
			throw new FtpLoginException(what + ": " + lastReply);
		}
	}

	private Socket openData(String cmd) throws IOException {
		expect(command("PASV"), 2, "PASV");
		String reply = lastReply.substring(lastReply.indexOf('(') + 1, lastReply.indexOf(')'));
		String[] p = reply.split(",");
		Socket data = new Socket(control.getInetAddress(), Integer.parseInt(p[4].trim()) * 256 + Integer.parseInt(p[5].trim()));
		int code = command(cmd);
		if (code / 100 != 1) {
			data.close();
			throw new FileNotFoundException(cmd + ": " + lastReply);
		}
		return data;
	}
}
