/*
 * Wraps one JDBC Connection that is opened lazily through DatabaseConn from the connection string
 * in sdbName, which comes from the url attribute of the database element in Config or from DBOpen.
 * Every method that needs the connection first reopens it if it is null or closed, so calls still
 * work after close(). Parameterised work follows a fixed order: prepareStatement(String) stores
 * prepstmt, the set* methods fill its placeholders, and the no-argument executeUpdate() or
 * executeQuery() runs it. close() releases the statement fields and then the connection.
 */
package com.mellezo.DB;

import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.dom4j.Element;

public class DBConn {
	private static final Log logger = LogFactory.getLog(DBConn.class);

	private Connection conn = null;

	private Statement stmt = null;

	private PreparedStatement prepstmt = null;

	private ResultSet rs = null;

	/**
	 * JDBC URL handed to DriverManager; it stays empty when Config has no database element or that
	 * element lacks a url attribute.
	 */
	private String sdbName = "";

	Logger log = Logger.getLogger("DBConn");

	// 未调用DBOpen时使用 ./Config.xml 中 database 结点的连接串
	public DBConn() {
		// Config falls back to an empty config root when ./Config.xml cannot be read, so
		// element("database") returns null and sdbName keeps its empty value.
		Element oDb = new Config().getRootElement().element("database");
		if (oDb != null) {
			sdbName = oDb.attributeValue("url", "");
		}
	}

	/**
	 * Replaces sdbName but keeps an already open connection, so a new dbName takes effect only
	 * once conn is null or closed; objstr appears only in the error log.
	 */
	public void DBOpen(String dbName, String objstr) {

		try {
			sdbName = dbName;
			if (conn == null || conn.isClosed()) {

				DatabaseConn dc = new DatabaseConn();
				conn = dc.getConnection(sdbName);
			}

		} catch (SQLException e) {
			logger.error(dbName + "," + objstr);
			e.printStackTrace();
		}
	}
	/**
	 * 直接执行sql语句
	 * 
	 * @param sql语句
	 * @return true/false
	 * @throws Exception
	 */
	public boolean executeUpdate(String sql) throws Exception {
		boolean flag = false;
		try {

			// The same reopen check appears in every method that uses conn, so work can resume
			// after close() has set conn to null.
			if (conn == null || conn.isClosed()) {

				DatabaseConn dc = new DatabaseConn();
				conn = dc.getConnection(sdbName);
			}
			Statement stmt = conn.createStatement();
			// True only if at least one row changed: an UPDATE matching 0 rows returns false, and
			// so does an SQLException, which is printed and not rethrown.
			flag = (stmt.executeUpdate(sql) > 0);
			stmt.close();

		} catch (SQLException ex) {
			System.out.println("sql.executeUpdate:" + ex.getMessage());
		}
		return flag;
	}

	public ResultSet executeQuery(String sql) throws Exception {
		// rs is reset first, so a failed query returns null rather than the previous result set.
		rs = null;
		try {
			if (conn == null || conn.isClosed()) {

				DatabaseConn dc = new DatabaseConn();
				conn = dc.getConnection(sdbName);
			}
			// kept in the field, so close() releases it
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

		} catch (SQLException ex) {
			System.out.println("sql.executeQuery:" + ex.getMessage());
		}

		// The caller reads rs while stmt stays open; close() closes stmt, and under JDBC that also
		// closes this result set.
		return rs;
	}

	public Statement createStatement(int resultSetType,
			int resultSetConcurrency) throws Exception {
		if (conn == null || conn.isClosed()) {

			DatabaseConn dc = new DatabaseConn();
			conn = dc.getConnection(sdbName);
		}
		return conn.createStatement(resultSetType, resultSetConcurrency);
	}

	// 构造函数
	public DBConn(String sql) throws Exception {
		// this() loads sdbName from Config first; a connection is then opened without the null or
		// closed check, and sql is prepared into prepstmt.
		this();
		DatabaseConn dc = new DatabaseConn();

		conn = dc.getConnection(sdbName);

		prepareStatement(sql);
	}

	public Connection getConnection() {
		return conn;
	}

	// 建立sql语句
	public void prepareStatement(String sql) throws Exception {
		if (conn == null || conn.isClosed()) {

			DatabaseConn dc = new DatabaseConn();
			conn = dc.getConnection(sdbName);
		}

		// Overwrites prepstmt, so the set* and no-argument execute methods always act on the most
		// recently prepared statement.
		prepstmt = conn.prepareStatement(sql);
	}

	// 建立sql语句
	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency) throws Exception {
		if (conn == null || conn.isClosed()) {

			DatabaseConn dc = new DatabaseConn();
			conn = dc.getConnection(sdbName);
		}

		// The returned statement is not stored in a field, so close() does not close it and the
		// caller owns it.
		return conn.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	/**
	 * 
	 *建立sql语句 "{call addhouse(?,?)}"
	 * @param sql
	 * @throws Exception
	 * @return CallableStatement
	 */
	public CallableStatement prepareCall(String sql) throws Exception {
		if (conn == null || conn.isClosed()) {

			DatabaseConn dc = new DatabaseConn();
			conn = dc.getConnection(sdbName);
		}
		return conn.prepareCall(sql);
	}

	/**
	 * 对设定的第parameterIndex的?,设值
	 * 
	 * @param parameterIndex
	 *            哪个位置
	 * @param x
	 *            设置的值
	 * @throws Exception
	 */
	public void setString(int parameterIndex, String x) throws Exception {
		// prepstmt is null until prepareStatement(String) has run, so every set* call must come
		// after it; indexes start at 1, as JDBC requires.
		prepstmt.setString(parameterIndex, x);

	}

	public void setInt(int parameterIndex, int x) throws Exception {
		prepstmt.setInt(parameterIndex, x);

	}

	public void setBoolean(int parameterIndex, boolean x) throws Exception {
		prepstmt.setBoolean(parameterIndex, x);

	}

	public void setDate(int parameterIndex, Date x) throws Exception {
		prepstmt.setDate(parameterIndex, x);

	}

	public void setLong(int parameterIndex, long x) throws Exception {
		prepstmt.setLong(parameterIndex, x);

	}

	public void setFloat(int parameterIndex, float x) throws Exception {
		prepstmt.setFloat(parameterIndex, x);

	}

	public void setBinaryStream(int parameterIndex, InputStream x, int length)
			throws Exception {
		prepstmt.setBinaryStream(parameterIndex, x, length);
	}

	/**
	 * 清除参数
	 * 
	 * @throws Exception
	 */
	public void clearParameters() throws Exception {
		// Lets the same prepared statement run again with new values without preparing it a second
		// time.
		prepstmt.clearParameters();
	}

	/**
	 * 返回prepstmt
	 */
	public PreparedStatement getPreparedStatement() {
		return prepstmt;
	}

	// 通过预备机器SQL更新数据库
	public void executeUpdate() throws Exception {
		// Does nothing if nothing has been prepared, and the affected row count is discarded.
		if (prepstmt != null) {
			System.out.println("executeUpdate");
			prepstmt.executeUpdate();
		}
	}

	// 通过预备机器SQL返回数据库选择集
	public ResultSet executeQuery() throws Exception {
		if (prepstmt != null) {
			// Stored in rs as well, the same as for the plain-SQL executeQuery.
			rs = prepstmt.executeQuery();
			return rs;
		} else
			return null;
	}

	/** ***********************************************************************
	 * 方法名：close 功能是：关闭数据库连接 输入参数：无 输出参数：无
	 * ************************************************************************
	 */

	public void close() {
		try {
			// Statements are closed before the connection, and each field is nulled, so a second
			// close() does nothing and a later call opens a fresh connection.
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
			if (prepstmt != null) {
				prepstmt.close();
				prepstmt = null;
			}
			if (conn != null) {
				conn.close();
				conn = null;
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
