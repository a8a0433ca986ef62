/*
 * Exports the results of Hive queries to delimited text files. main finds the jar's directory,
 * loads etc/hivedownload.properties from it, may override the separator, then calls connect, run
 * and close in that order. connect logs in through Kerberos with a keytab and opens one JDBC
 * connection and statement, which run reuses for every query. run pairs the i-th
 * semicolon-separated query with the i-th path and writes each row as one line of column values
 * joined by the separator.
 */
package com.eb;

import com.eb.exceptions.UserConfigException;

import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveDownload {

	private static final Logger log = LoggerFactory.getLogger(HiveDownload.class);

	private String separator;

	private Connection conn;
	private Statement stmt;
	private ResultSet rs;

	/**
	 * Init all the connect
	 * @param props
	 * @throws UserConfigException
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public void connect(Properties props) throws UserConfigException, IOException, ClassNotFoundException, SQLException {
		log.debug(props.toString());

		// Falls back to "|" when the property is absent; main puts a third command-line argument
		// here.
		separator = props.getProperty("separator", "|");

		// The KDC and realm go into JVM system properties before the keytab login below needs
		// them.
		System.setProperty("java.security.krb5.kdc", props.getProperty("java.security.krb5.kdc"));
		System.setProperty("java.security.krb5.realm", props.getProperty("java.security.krb5.realm"));

		Configuration conf = new Configuration();
		conf.set("hadoop.security.authentication", props.getProperty("hadoop.security.authentication"));

		// Must come before the login so the authentication mode from the properties is in effect.
		UserGroupInformation.setConfiguration(conf);
		UserGroupInformation.setLoginUser(UserGroupInformation.loginUserFromKeytabAndReturnUGI(
				props.getProperty("user"), props.getProperty("keytab.path")));

		Class.forName("org.apache.hive.jdbc.HiveDriver");

		// User and password are empty because identity comes from the Kerberos login above.
		conn = DriverManager.getConnection(props.getProperty("url"), "", "");
		stmt = conn.createStatement();

		log.info("HiveDownload init success");
	}

	/**
	 * Validate the hql list and the download path
	 * @param hqlList [select... from ...]
	 * @param pathList [download path]
	 * @throws UserConfigException
	 */
	private void validate(String[] hqlList, String[] pathList) throws UserConfigException {
		// For example, "q1;q2" with "a.txt" gives 2 against 1 and fails before any query runs;
		// split drops trailing empty pieces, so "q1;q2;" still counts 2.
		if (hqlList.length != pathList.length) {
			throw new UserConfigException("Hive sql list don't match with download path list");
		}

		log.info("Validate success");
	}

	/**
	 * run the hq and write into file
	 * @param hqls select * from ...; select * from ...;
	 * @param paths path1;path2;...;
	 * @throws UserConfigException
	 * @throws SQLException
	 * @throws IOException
	 */
	public void run(String hqls, String paths) throws UserConfigException, SQLException, IOException {
		String[] hqlList = hqls.split(";");
		String[] pathList = paths.split(";");
		validate(hqlList, pathList);

		for (int i = 0; i < pathList.length; i++) {
			log.debug("Running " + hqlList[i]);

			// The field is reassigned for each query, so close() only sees the last result set.
			rs = stmt.executeQuery(hqlList[i]);
			int col = rs.getMetaData().getColumnCount();

			BufferedWriter bwriter = new BufferedWriter(new FileWriter(pathList[i]));

			try {
				while (rs.next()) {
					StringBuilder sb = new StringBuilder();
					for (int j = 1; j <= col; j++) {
						// With col=3 and values a, b, c and separator "|", the line is "a|b|c"; a
						// SQL NULL shows up as the text null.
						sb.append(j < col ? rs.getString(j) + separator : rs.getString(j));
					}

					log.debug("Content: " + sb.toString());

					bwriter.write(sb.toString());
					bwriter.newLine();
					bwriter.flush();
				}
			} finally {
				// The writer is closed even when reading a row throws, and the exception still
				// propagates.
				bwriter.close();
			}
		}
	}

	/**
	 * Close all the connection
	 */
	public void close() {
		// Result set, then statement, then connection: each is closed before the object it came
		// from.
		close(rs);
		close(stmt);
		close(conn);
	}

	private void close(AutoCloseable ac) {
		// Fields stay null when connect or run never assigned them.
		if (ac == null) { return; }

		log.info("Closing " + ac.getClass().getName());

		try {
			ac.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getSeparator() {
		return separator;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public static void main(String[] args) {
		if( args.length != 2 && args.length != 3 ) {
			System.out.println("Usage: HiveDownload <hqls> <paths> [<separator>]");
			System.exit(1);
		}

		String homeDir = null;
		try {
			String jarPath = HiveDownload.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
			// Keeps the trailing slash so relative names append directly, e.g. "/opt/app/hd.jar"
			// gives "/opt/app/".
			homeDir = jarPath.substring(0, jarPath.lastIndexOf('/') + 1);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			System.exit(1);
		}

		String confPath = homeDir + "etc/hivedownload.properties";

		Properties props = new Properties();
		try (FileReader reader = new FileReader(confPath)) {
			props.load(reader);

		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}

		if (args.length == 3) {
			props.setProperty("separator", args[2]);
		}

		PropertyConfigurator.configure(homeDir + props.getProperty("log4j.path"));

		// The keytab path in the file is taken as relative to the jar's directory.
		props.setProperty("keytab.path", homeDir + props.getProperty("keytab.path"));

		HiveDownload hiveDownload = new HiveDownload();
		try {
			hiveDownload.connect(props);
			hiveDownload.run(args[0], args[1]);
			hiveDownload.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
}
