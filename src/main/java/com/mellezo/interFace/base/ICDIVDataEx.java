/*
 * Contract for a data handler that also receives a caller-supplied map, DATAmap, beside the
 * request string, session, application title, type ID, log prefix and debug flag, and returns a
 * result map. XMLPath is the config directory relative to the web app root.
 */
package com.mellezo.interFace.base;

import java.util.HashMap;

import javax.servlet.http.HttpSession;

public interface ICDIVDataEx {
	// 配置文件的根目录
	public final static String XMLPath = "WEB-INF/classes/com/mellezo/config/database/";

	// 获取数据的对外接口
	// requestParams为传递过来的参数，以*为分隔符
	// 此时requestParams完整的参数信息，其中包含控件相关的所有信息
	// 第一步：根据ID去另一个新的XML获得配置配置信息，其中包括验证节点，数据查询节点，格式化节点
	// 第二步：根据查询节点加入参数形成最终的查询SQL语句
	// 第三步：执行查询语句，获得相关结果，并转换为HASHMAP
	// 第四步：根据配置文件信息的格式化节点对HASHMAP里面的数据进行格式化
	// 第五步：将格式化后的数据以格式化配置文件进行处理，相关格式化规则由格式化节点提供
	// 第六步：根据XML格式化调整数据顺序，返回HASHMAP信息
	public HashMap<String, Object> getDataXml(String requestParams,
			HttpSession session, String appTitle, String ID,
			String sobjStr, boolean _DebuggerAll, HashMap<String, Object> DATAmap) throws Exception;
}
