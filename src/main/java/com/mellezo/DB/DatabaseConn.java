/*
 * Opens a JDBC connection for a connection URL through DriverManager, logging any failure and
 * rethrowing it as an SQLException.
 */
package com.mellezo.DB;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DatabaseConn {

    private Connection conn;
	Logger log = Logger.getLogger("DatabaseConn");

    // 通过DriverManager按连接串获得数据库连接
    public Connection getConnection(String dbName) throws SQLException {
    	try {
             conn = DriverManager.getConnection(dbName);
    	}

	catch (Exception ex) {
			
			log.error(""+ex.toString());
			// The original exception is kept as the cause.
			throw new SQLException(ex.toString(), ex);
		}
		if (conn == null) {
        	log.error("");
        }
    return conn;
	}

		public static void main(String[] args) {
				
			}
}
