/*
 * Update server stand-in for AutoUpdateService and UpdateDownloadService: /files/<path> serves
 * the files of its folder (the update list and the files it names); /sql answers the SQL script of
 * the update whose id is posted as data=<id>.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UpdateServer extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		doPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = String.valueOf(req.getPathInfo());
		if (path.equals("/sql")) {
			String id = String.valueOf(req.getParameter("data"));
			resp.setContentType("text/plain;charset=UTF-8");
			resp.getWriter().write("-- update " + id + "\nUPDATE pageCount SET PageCount = PageCount + " + id.length() + ";\n");
			return;
		}
		File root = new File(getInitParameter("root")).getCanonicalFile();
		File file = new File(root, path.replaceFirst("^/files/", "")).getCanonicalFile();
		if (!path.startsWith("/files/") || !file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
			resp.sendError(404);
			return;
		}
		Files.copy(file.toPath(), resp.getOutputStream());
	}
}
