/*
 * Runs a file-update job driven by keys in update.properties. Unless isload is 1, and only while
 * status is not 1, it marks status 1, fetches a list from remotepath through XMLParse and
 * downloads the listed files under projectRoot. It then records the version, posts the id value to
 * requesturl and saves the reply to dataload/sql.txt. Status returns to 0 at the end or on any
 * exception, so the key acts as a lock kept on disk across firings.
 */
package com.mellezo.ts.process;

import com.mellezo.ts.util.SigleDownload;
import com.mellezo.ts.util.XMLParse;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class UpdateDownloadService extends UpdateBaseService {

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		String isLoad = getXmlContent("isload");
		if("1".equals(isLoad)) {
			return;
		}
		String status = getXmlContent("status");
		String remotePath = getXmlContent("remotepath");
		System.out.println("remotepath:" + remotePath);

		if(!"1".equals(status)) {
			try {
				setXmlContent("status","1");
				XMLParse parse = new XMLParse(CONFIG_PATH);
				List<String> data = parse.xmlReader(remotePath);
				int i = data.size();
				// The list is read from the end: the last entry is the version, an optional R
				// before it sets rstatus, and the rest are file entries. Example: [a.jar；lib,
				// b.txt, R, v2] gives version v2 and rstatus 1, then b.txt goes to the root and
				// a.jar to projectRoot+lib/. A list of one or no entries skips downloads. With two
				// entries the version is read but never stored.
				if(i-- > 1) {

					String version = data.get(i);
					if(i-- > 1) {
						if (data.get(i).equals("R")) {
							setXmlContent("rstatus", "1");
							i --;
						}
						SigleDownload objDown = new SigleDownload();
						String oldPath = getXmlContent("oldPath");
						String newPath = getXmlContent("newPath");
						objDown.loadAndModifyPath(remotePath,projectRoot,oldPath,newPath);

						while (i >= 0) {
							String str = data.get(i--);
							System.out.println("str------------" + str);
							String[] temp = str.split("；");
							String from =  temp[0];
							String to;
							// Entries are split on the full-width semicolon ；. An entry without
							// one goes straight into the project root.
							if(temp.length == 1) {
								to = projectRoot+"/";
							}else {
								to = projectRoot+str.split("；")[1]+"/";
							}
							System.out.println("from:" + from);
							System.out.println("to:" + to);
							// Canonical paths resolve .. segments, so an entry such as ../etc
							// fails this check and is skipped instead of being written outside the
							// root.
							if (!isUnderRoot(to)) {
								System.out.println("skip, target outside project root:" + to);
								continue;
							}
							objDown.downloadFile(from, to);
						}
						// Stored only after every download in the loop has finished without
						// exception.
						setXmlContent("version",version);

					}

				}
				String webRoot = getXmlContent("requesturl");
				String sqldata = getXmlContent("id");

				downAndWrite(webRoot, sqldata);
				setXmlContent("status","0");
			}catch (Exception e) {
				e.printStackTrace();
				setXmlContent("status","0");
			}
		}
	}
	private static boolean isUnderRoot(String path) throws IOException {
		String base = new File(projectRoot).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		// The added separator stops a sibling such as /opt/application from passing for the base
		// /opt/app.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	private String downAndWrite(String webRoot,String data) {
		try {
			URL post = new URL(webRoot);
			HttpURLConnection conn = (HttpURLConnection)post.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setConnectTimeout(20000);
			conn.connect();

			//提交数据
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.writeBytes("data="+data);
			out.flush();    //刷新
			out.close();


			//将返回内容写入 dataload/sql.txt
			InputStreamReader isr = new InputStreamReader(conn.getInputStream(),CHARSET);
			// FileWriter replaces any previous sql.txt and encodes with the platform default
			// charset, while the reply is decoded as UTF-8.
			BufferedWriter bw = new BufferedWriter(new FileWriter(projectRoot+"/dataload/sql.txt"));
			char[] buffer = new char[2048];
			int len = -1;
			StringBuilder sb= new StringBuilder();
			try {
				while((len=isr.read(buffer))!=-1){
					bw.write(buffer, 0, len);
				}
			} finally {
				isr.close();
				bw.close();
			}
			conn.disconnect();//关闭连接
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null ;
		}
	}

}
