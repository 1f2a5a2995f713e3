/*
 * FTP server stand-in for ftpFileService and uploadfyFtp: Apache FtpServer with one user
 * cdiv/cdiv whose home folder is given (a docs/ folder is made in it).
 */
package standin;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class FtpStandIn {
	private FtpServer server;

	public FtpStandIn start(int port, File home) throws Exception {
		new File(home, "docs").mkdirs();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("cdiv");
		user.setPassword("cdiv");
		user.setHomeDirectory(home.getAbsolutePath());
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		server = factory.createServer();
		server.start();
		return this;
	}

	public void stop() {
		server.stop();
	}
}
