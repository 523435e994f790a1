package io.database.initialize;

import io.database.DatabaseProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import settings.DefaultSettings;
import settings.StaticSettings;

/**
 * Opens, creates and closes one embedded Derby database, and answers questions about its tables.
 * <br><br>
 * The active database lives in StaticSettings.ACTIVE_DATABASE_DIRECTORY; a database opened by
 * name lives in a folder of that name under StaticSettings.DATABASE_SYSTEM_DIRECTORY. The
 * connection is opened by the constructor when the database already exists, otherwise by
 * createDatabase.
 */
public class JavaDBHelper implements DBinterface {

    /**
     * The connection is opened without a user, so every table sits in Derby's default schema.
     */
    private static final String SCHEMA = "APP";

    /**
     * SQLState with which Derby reports that a single database was shut down as asked.
     */
    private static final String SHUTDOWN_STATE = "08006";

    private final File databaseDirectory;
    private final boolean verbose;
    private Connection connection;

    /**
     * Opens the active database, if it exists.
     * @param verbose prints the connection steps to the console
     */
    public JavaDBHelper(boolean verbose) {
        this(StaticSettings.ACTIVE_DATABASE_DIRECTORY, verbose);
    }

    /**
     * Opens the database of the given name under the database system directory, if it exists.
     * @param dbName folder name of the database
     * @param verbose prints the connection steps to the console
     */
    public JavaDBHelper(String dbName, boolean verbose) {
        this(new File(StaticSettings.DATABASE_SYSTEM_DIRECTORY, dbName), verbose);
    }

    private JavaDBHelper(File databaseDirectory, boolean verbose) {
        this.databaseDirectory = databaseDirectory;
        this.verbose = verbose;
        // Derby writes its derby.log to its system home, which is the database system directory
        // rather than the working directory. It is read once, when the engine boots.
        if (System.getProperty("derby.system.home") == null) {
            System.setProperty("derby.system.home", StaticSettings.DATABASE_SYSTEM_DIRECTORY.getAbsolutePath());
        }
        if (dbExists()) {
            connect();
        }
    }

    private String getUrl() {
        return "jdbc:derby:" + databaseDirectory.getAbsolutePath();
    }

    /**
     * A Derby database folder always holds service.properties, so a missing or empty folder is no
     * database.
     */
    public boolean dbExists() {
        return new File(databaseDirectory, "service.properties").exists();
    }

    /**
     * Creates the database, runs the statements of the given classpath resource, and records the
     * program's version as both the creation and current version, so a new database counts as
     * up to date. The connection stays open.<br>
     * In the resource, each statement ends with ';' at the end of a line and may span several
     * lines; blank lines and lines starting with '--' are skipped.
     */
    public void createDatabase(String resource) throws SQLException {
        if (verbose) {
            System.out.println("--> Creating database: " + databaseDirectory.getAbsolutePath());
        }
        connection = DriverManager.getConnection(getUrl() + ";create=true");
        InputStream stream = JavaDBHelper.class.getResourceAsStream(resource);
        if (stream == null) {
            throw new SQLException("Database script not found: " + resource);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        try {
            StringBuilder sql = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.replaceAll("\\s+", " ").trim();
                if (line.isEmpty() || line.startsWith("--")) {
                    continue;
                }
                if (sql.length() > 0) {
                    sql.append(" ");
                }
                sql.append(line);
                if (line.endsWith(";")) {
                    executeSQL(sql.substring(0, sql.length() - 1));
                    sql.setLength(0);
                }
            }
        } catch (IOException e) {
            throw new SQLException(e);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                Logger.getLogger("log").log(Level.WARNING, "Database script", e);
            }
        }
        properties_INIT(Double.parseDouble(DefaultSettings.VERSION));
    }

    /**
     * Does nothing when already connected. A failure (e.g. the database is open in another
     * program) is logged and leaves the helper unconnected.
     */
    public void connect() {
        if (isConnected()) {
            return;
        }
        try {
            connection = DriverManager.getConnection(getUrl());
            if (verbose) {
                System.out.println("--> Connected to database: " + databaseDirectory.getAbsolutePath());
            }
        } catch (SQLException e) {
            connection = null;
            Logger.getLogger("log").log(Level.SEVERE, "Database connection", e);
        }
    }

    /**
     * Closes the connection and shuts the database down, so its files are released and may be
     * moved, archived or deleted.
     */
    public void disconnect() {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            Logger.getLogger("log").log(Level.WARNING, "Database disconnect", e);
        }
        connection = null;
        try {
            DriverManager.getConnection(getUrl() + ";shutdown=true");
        } catch (SQLException e) {
            if (!SHUTDOWN_STATE.equals(e.getSQLState())) {
                Logger.getLogger("log").log(Level.WARNING, "Database shutdown", e);
            }
        }
        if (verbose) {
            System.out.println("--> Disconnected from database: " + databaseDirectory.getAbsolutePath());
        }
    }

    public boolean isConnected() {
        try {
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    public Connection getConnection() {
        return connection;
    }

    public String getSchema() {
        return SCHEMA;
    }

    public String getSchemaName() {
        return SCHEMA;
    }

    /**
     * Path of the database folder.
     */
    public String getDatabaseLocation() {
        return databaseDirectory.getPath();
    }

    public void executeSQL(String sql) throws SQLException {
        Statement statement = connection.createStatement();
        try {
            statement.execute(sql);
        } finally {
            statement.close();
        }
    }

    /**
     * Names are matched as Derby stores unquoted identifiers, in upper case.
     */
    public boolean containsTable(String tableName) throws SQLException {
        return getTableNames().contains(tableName.toUpperCase());
    }

    public boolean containsColumn(String tableName, String columnName) throws SQLException {
        return getTableColumnValue(tableName, columnName, "COLUMN_NAME") != null;
    }

    public boolean containsIndex(String tableName, String indexName) throws SQLException {
        DatabaseMetaData md = connection.getMetaData();
        ResultSet rs = md.getIndexInfo(null, SCHEMA, tableName.toUpperCase(), false, true);
        boolean found = false;
        while (rs.next()) {
            if (indexName.toUpperCase().equals(rs.getString("INDEX_NAME"))) {
                found = true;
                break;
            }
        }
        rs.close();
        return found;
    }

    /**
     * Names of all tables in the schema, in upper case.
     */
    public List<String> getTableNames() throws SQLException {
        DatabaseMetaData md = connection.getMetaData();
        ResultSet rs = md.getTables(null, SCHEMA, null, new String[]{"TABLE"});
        List<String> names = new ArrayList<String>();
        while (rs.next()) {
            names.add(rs.getString("TABLE_NAME"));
        }
        rs.close();
        return names;
    }

    /**
     * Returns one field of a column's description as DatabaseMetaData.getColumns gives it (e.g.
     * "COLUMN_SIZE" or "TYPE_NAME"), or null when the table has no such column.
     */
    public String getTableColumnValue(String tableName, String columnName, String field) throws SQLException {
        DatabaseMetaData md = connection.getMetaData();
        ResultSet rs = md.getColumns(null, SCHEMA, tableName.toUpperCase(), null);
        String value = null;
        while (rs.next()) {
            if (columnName.toUpperCase().equals(rs.getString("COLUMN_NAME"))) {
                value = rs.getString(field);
                break;
            }
        }
        rs.close();
        return value;
    }

    /**
     * Writes the one properties row, created now with the given version as creation and current
     * version.
     */
    public void properties_INIT(double version) throws SQLException {
        PreparedStatement stmt = connection.prepareStatement("INSERT INTO " + SCHEMA + ".MV_DB_PROPS"
                + " (CREATED_DATE, CREATED_VERSION, CURRENT_VERSION) VALUES(?,?,?)");
        stmt.setLong(1, System.currentTimeMillis());
        stmt.setDouble(2, version);
        stmt.setDouble(3, version);
        stmt.executeUpdate();
        stmt.close();
    }

    /**
     * @return the properties row, or null when the table is empty
     */
    public DatabaseProperties properties_GET() throws SQLException {
        Statement stmt = connection.createStatement();
        ResultSet rs = stmt.executeQuery("SELECT CREATED_VERSION, CURRENT_VERSION, CREATED_DATE FROM " + SCHEMA + ".MV_DB_PROPS");
        DatabaseProperties props = null;
        if (rs.next()) {
            props = new DatabaseProperties(rs.getDouble(1), rs.getDouble(2), new Date(rs.getLong(3)));
        }
        rs.close();
        stmt.close();
        return props;
    }

    public void properties_UPDATE(double version) throws SQLException {
        PreparedStatement stmt = connection.prepareStatement("UPDATE " + SCHEMA + ".MV_DB_PROPS SET CURRENT_VERSION=?");
        stmt.setDouble(1, version);
        stmt.executeUpdate();
        stmt.close();
    }
}
