/*
 * Quartz job base that polls a control service for a list of scheduled interface jobs, triggers
 * each due job through a base URL, and reports the job's new counter and next due time back.
 * Subclasses set the config keys for the list, control-update and next-time URLs and the logger in
 * their constructors, and those setters read through connP, which this constructor creates first.
 * In execute, postURL fetches JSON, getInterFace turns its "data" rows into string maps, and each
 * row that is due and gets a non-negative integer reply goes to updateCenterCtrl. Row values live
 * in instance fields that updateCenterCtrl also reads, so they must be set for a row before it is
 * called.
 */
package com.mellezo.ts.controler;

import com.mellezo.ts.util.ConnectionProducer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class SuperProcess implements Job {
    private Log log = null;

    private ConnectionProducer connP = null;

    private String SendUrl = "";

    private String BaseUrl = "";

    private String UpdateCtrlUrl = "";

    private String UpdateNextTimeUrl = "";

    /**
     * Set false while execute runs and back to true in its finally block; execute returns at once
     * when it is false.
     */
    private boolean flag = true;
    
    /**
     * Time the current row was triggered, sent both inside sParams and as D6 of the control
     * update.
     */
    private String sysCurrentDate;
    /**
     * Per-row state copied from the job list columns; overwritten for each row in turn.
     */
    private String interfaceName;
    private String lastRec;
    private long mainJobID;
    /**
     * Minutes added to lastTime to get the next due time.
     */
    private int circle;
    private int rate;
    private int lastCount;
    private String lastTime;
    private int status;

    /**
     * flag is still true from its initializer here, so connP is always created, and the URL
     * setters that subclass constructors call afterwards depend on it.
     */
    public SuperProcess() {
        if (flag) {
            connP = new ConnectionProducer();
            setBaseUrl("sysbaseurl");
        }
    }
	
	@Override
	public void execute(JobExecutionContext context)
			throws JobExecutionException {
        if (!flag) {
            return;
        }
        flag = false;
		try {
            String text = postURL(SendUrl);
            // A null or empty list ends the run; a reply without a "data" array throws and is
            // logged by the outer catch.
            List<Map<String, String>> list = getInterFace(text);
			if(null == list || list.size() <= 0){
			    return;
			}else{
				StringBuilder sb = new StringBuilder();
				Date lstT = null;
				Date now = null;
				SimpleDateFormat sdf = null;
				for (Map<String, String> map : list) {
					sb = new StringBuilder();
					// D1 to D8 feed the id, interface name, last record, circle, rate, counter,
					// due time and status; a missing or non-numeric column throws, and the outer
					// catch then ends the whole run, leaving later rows for the next fire.
					mainJobID = Long.parseLong(map.get("D1"));
					interfaceName = map.get("D2");
					// Keeps only the first 10 characters of D3; a shorter value throws and ends
					// the run.
					lastRec = map.get("D3").substring(0,10);
					circle = Integer.parseInt(map.get("D4"));
					rate = Integer.parseInt(map.get("D5"));
					lastCount = Integer.parseInt(map.get("D6"));
					lastTime = map.get("D7"); 
					status = Integer.parseInt(map.get("D8"));
					
					now = new Date();
					// lastTime must match yyyy-MM-dd HH:mm:ss; the row counts as due once now is
					// no longer before it.
					lstT = stringToDate(lastTime);
					
					// skip disabled jobs, jobs over their rate and jobs not yet due
					if (status == 0 || lastCount > rate || now.before(lstT)) {
						continue;
					}
					
					sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					sysCurrentDate = sdf.format(now);
					sb.append(BaseUrl);
					sb.append("&sParams=" + lastRec + '$' + sysCurrentDate + '$' + interfaceName);
					
					// sParams joins lastRec, the current time and the interface name with '$'; the
					// space inside the time becomes '+' so the URL carries no space.
					String str = sb.toString().replaceAll(" ", "+");
					String result=postURL(str).trim();
					try {
						// The reply must be an integer: a negative one skips the control update,
						// so the row stays due on the next fire, and non-numeric text is logged
						// and skipped the same way.
						if (null == result || Integer.parseInt(result) < 0) {
							continue;
						}
					} catch (Exception e) {
						log.info("Wrong Result retrun: return must be '0' or '-1'!\n");
						continue;
					}
					// Passes the stored lastTime, so the next due time advances from the schedule
					// rather than from now.
					this.updateCenterCtrl(mainJobID,lastCount,rate,lastTime);								
				}
				flag = true;
			}
		} catch (Exception e) {
            // Any failure, a failed post included, is logged and swallowed, so Quartz records a
            // normal finish.
            log.error("JobProcess:return:" + e.getMessage());
            e.printStackTrace();
			return;
		} finally {
            flag = true;
        }
	}
	
	@SuppressWarnings("unused")
	private void updateNextOpraTime(int circle) throws ParseException, IOException{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String lastdate=sdf.format(new Date());
		String nextTime = addTime(lastdate,circle);
		StringBuilder sb = new StringBuilder(UpdateNextTimeUrl);
		String params = "&data=[{D0:0,"
        + "D1:'" + nextTime + "'}]";
		sb.append(params);

		String str = sb.toString().replaceAll(" ", "+");
		String result = postURL(str).trim();
		if (null == result) {
            log.info("JobProcess:return: \ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd");
        }
	}
	
	/**
	 * Takes id, counter, rate and last time as parameters but reads circle, status and
	 * sysCurrentDate from the fields execute set for the same row.
	 */
	private void updateCenterCtrl(long mainJobID, int lastCount, int rate, String lastTime) throws ParseException, IOException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String lastRec = sdf.format(new Date(System.currentTimeMillis()));

		// once the rate is reached the counter restarts and the job is disabled
		if (lastCount > rate - 1) {
			// With rate 3 the counter goes 0 to 1, 2, 3 over three calls; execute still runs a row
			// at 3 because 3 > 3 is false, and that call resets it to 0 and sets status 0, after
			// which execute skips the row.
			lastCount = 0;
			status = 0;
		}else{
			lastCount += 1;
		}
		
		// E.g. lastTime 10:00:00 with circle 30 gives 10:30:00.
		String nextTime = addTime(lastTime,circle);
		StringBuilder sb = new StringBuilder(UpdateCtrlUrl);
		// Times go in single quotes and numbers bare: D2 is the update time, D4 the next due time,
		// D5 the status, D6 the trigger time.
		String params = "&data=[{D0:0,"
		        + "D1:" + mainJobID + ","
		        + "D2:'" + lastRec + "',"
		        + "D3:" + lastCount + ","
		        + "D4:'" + nextTime + "',"
		        + "D5:" + status + ","
                + "D6:'" + sysCurrentDate + "'}]";
		sb.append(params);

		String str = sb.toString().replaceAll(" ", "+");
		String result = postURL(str).trim();
		if (null == result) {
            log.info("JobProcess:return: \ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd");
        }
	}

	/**
	 * Sends a POST with the fixed body <APP></APP> in UTF-8, reads the whole reply as UTF-8 and
	 * logs it; IOExceptions, including those getInputStream raises for HTTP error statuses, go to
	 * the caller.
	 */
	private String postURL(String urlStr) throws IOException {
		URL url = new URL(urlStr);
		HttpURLConnection connect = (HttpURLConnection) url.openConnection();
		connect.setRequestMethod("POST");
		connect.setDoInput(true);
		connect.setDoOutput(true);
		connect.connect();

		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(connect.getOutputStream(), "UTF-8"));
		out.write("<APP></APP>");
		out.flush();
		out.close();

		InputStream oIns = connect.getInputStream();
		String text = IOUtils.toString(oIns, "UTF-8");
		oIns.close();
		connect.disconnect();
		log.info("JobProcess:return-->>>" + text);
		return text;
	}
	
    /**
     * Copies every key of each object in the "data" array into a fresh map as a string, one map
     * per row in array order; an empty array returns null, not an empty list.
     */
    private List<Map<String, String>> getInterFace(String jsonStr) throws JSONException {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        JSONObject json = new JSONObject(jsonStr);
        JSONArray results = json.getJSONArray("data");
        
        if(results.length() <= 0){
        	return null;
        }
        
        Map<String, String> map = null;
        JSONObject result = null;
        
        for (int i = 0; i < results.length(); i++) {
        	result = results.getJSONObject(i);
        	
        	String key = null;
        	String value = null;
        	Iterator<String> iterator = result.keys();
        	map = new HashMap<String, String>();
        	while (iterator.hasNext()) {
        		key = iterator.next();
        		value = result.getString(key);
        		map.put(key, value);
        	}
        	list.add(map);
        }
        return list;
    }

	/**
	 * Reads the stream as XML with dom4j; a parse error is printed and yields null.
	 */
	@SuppressWarnings("unused")
	private Document getDocument(InputStream oIns) {
		SAXReader oReader = new SAXReader();
		try {
			Document oDocument = oReader.read(oIns);

			return oDocument;
		} catch (DocumentException e) {
			System.out.println("QueryService Servlet: createXmlDocument: " + e.toString());

			return null;
		}
	}

	/**
	 * Works in whole seconds: 23:50:00 with 20 rolls to 00:10:00 of the next day, and a negative
	 * addtime moves the time back.
	 */
	private String addTime(String lastDate, int addtime) throws ParseException {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = formatter.parse(lastDate);
		long Time = (date.getTime() / 1000) + 60 * addtime;
		date.setTime(Time * 1000);
		return formatter.format(date);
	}
	
	/**
	 * Text that does not match the pattern throws ParseException, which execute's outer catch
	 * handles.
	 */
	private Date stringToDate(String str) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = sdf.parse(str);
		return date;
	}
	
	/**
	 * Each URL setter stores the value connP.getConfig returns for the given key and "url", not
	 * the key itself.
	 */
	public void setSendUrl(String sendUrl) {
		SendUrl = connP.getConfig(sendUrl, "url");
	}

	public void setBaseUrl(String baseUrl) {
		BaseUrl = connP.getConfig(baseUrl, "url");
	}

	public void setUpdateCtrlUrl(String updateCtrlUrl) {
		UpdateCtrlUrl = connP.getConfig(updateCtrlUrl,"url");
	}
	
	public void setUpdateNextTimeUrl(String updateNextTimeUrl) {
		UpdateNextTimeUrl = connP.getConfig(updateNextTimeUrl,"url");
	}
	
	public boolean isFlag() {
        return flag;
    }
    public void setFlag(boolean flag) {
        this.flag = flag;
    }
	/**
	 * Must run before execute, since every log call goes through this field; the subclasses call
	 * it in their constructors.
	 */
	public void setLog(Class<? extends SuperProcess> clazz) {
        this.log = LogFactory.getLog(clazz);
    }
}
