/*
 * Control centre stand-in for BASEProcess and ETLProcess. It keeps job rows per kind (base, etl):
 * D1 id, D2 interface, D3 last record, D4 circle (minutes), D5 rate, D6 count, D7 next time,
 * D8 status. /jobs?kind= answers {"data":[rows]}; /run answers 0 for a known interface in sParams
 * (last$now$interface) and -1 otherwise; /update?kind=&data=[{D1:id,D2,D3,D4,D5,...}] stores the
 * reported record time, count, next time and status in the row; /nexttime answers 0.
 */
package standin;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ControlCentre extends HttpServlet {
	private static final long serialVersionUID = 1L;
	public static final Map<String, JSONArray> jobs = new LinkedHashMap<String, JSONArray>();

	static {
		String yesterday = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 86400000L));
		jobs.put("base", new JSONArray().put(row(1, "PATIENT_LIST", yesterday, 1, 1, 0, 1))
				.put(row(2, "PATIENT_LIST", yesterday, 1, 5, 0, 0)));
		jobs.put("etl", new JSONArray().put(row(3, "IMPORT_ROW_LIST", yesterday, 1, 3, 0, 1)));
	}

	private static JSONObject row(int id, String iface, String time, int circle, int rate, int count, int status) {
		return new JSONObject().put("D1", "" + id).put("D2", iface).put("D3", time).put("D4", "" + circle)
				.put("D5", "" + rate).put("D6", "" + count).put("D7", time).put("D8", "" + status);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		doPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = String.valueOf(req.getPathInfo());
		String answer = "0";
		synchronized (jobs) {
			JSONArray rows = jobs.get(String.valueOf(req.getParameter("kind")));
			if (path.equals("/jobs") && rows != null) {
				answer = new JSONObject().put("data", rows).toString();
			} else if (path.equals("/run")) {
				String[] p = String.valueOf(req.getParameter("sParams")).split("\\$");
				answer = p.length == 3 && p[2].matches("[A-Z_]+") ? "0" : "-1";
			} else if (path.equals("/update") && rows != null) {
				JSONObject update = new JSONArray(req.getParameter("data")).getJSONObject(0);
				for (int i = 0; i < rows.length(); i++) {
					JSONObject row = rows.getJSONObject(i);
					if (row.getString("D1").equals(update.get("D1").toString())) {
						row.put("D3", update.get("D2").toString()).put("D6", update.get("D3").toString())
								.put("D7", update.get("D4").toString()).put("D8", update.get("D5").toString());
					}
				}
			}
		}
		resp.setContentType("text/plain;charset=UTF-8");
		resp.getWriter().write(answer);
	}
}
