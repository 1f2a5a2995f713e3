/*
 * Contract for a data handler. Given the request string, session, application title, type ID, log
 * prefix and debug flag, it returns a result map. XMLPath is the config directory, relative to the
 * web app root.
 */
package com.mellezo.interFace.base;

import java.util.HashMap;

import javax.servlet.http.HttpSession;

public interface ICDIVData {
	// 配置文件的根目录
	public final static String XMLPath = "WEB-INF/classes/com/mellezo/config/database/";

	// 获取数据的对外接口
	// 此时requestParams完整的参数信息，其中包含控件相关的所有信息
	// 需要实现的方式大致如下：
	// 第一步：根据UI节点ID和当前控件ID取得CommSQL.xml中所有相关的参数
	// 第二步：根据CommSQL.xml所获得的相关参数及控件参数取得数据
	// 第三步：根据所获得的数据以及相关参数格式化数据
	// 第四步：生成XML格式数据回传
	public HashMap<String, Object> getDataXml(String requestParams,
			HttpSession session, String appTitle, String ID,
			String sobjStr, boolean _DebuggerAll) throws Exception;
}
