/*
 * Starts every stand-in of stubs/ on this machine: one HTTP server (port 8090, or the first
 * argument) holding the SMS gateway, the command centre, the control centre, the update server, the
 * remote CDIV server and the web service, plus an FTP server (Apache FtpServer, port 2121).
 * Files of the FTP and update servers live under target/standin/ (the second argument).
 */
package standin;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

public class StandIns {
	private Server http;
	private FtpStandIn ftp;

	public StandIns start(int port, File root) throws Exception {
		http = new Server(port);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(SmsGateway.class, "/sms");
		context.addServlet(CommandCentre.class, "/command");
		context.addServlet(ControlCentre.class, "/ctrl/*");
		context.addServlet(RemoteCdiv.class, "/cdiv/*");
		context.addServlet(WebServiceStandIn.class, "/ws/*");
		context.getServletHandler().addServletWithMapping(UpdateServer.class, "/update/*").setInitParameter("root",
				new File(root, "update").getAbsolutePath());
		http.setHandler(context);
		http.start();
		ftp = new FtpStandIn().start(2121, new File(root, "ftp"));
		return this;
	}

	public void stop() throws Exception {
		ftp.stop();
		http.stop();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		File root = new File(args.length > 1 ? args[1] : "target/standin");
		new StandIns().start(port, root);
		System.out.println("stand-ins on http://localhost:" + port + "/ and ftp://localhost:2121/ (files in " + root + ")");
	}
}
