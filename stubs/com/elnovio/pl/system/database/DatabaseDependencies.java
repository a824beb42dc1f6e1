// Stand-in for the web platform's database registry; the platform and its database are not part
// of this project. The host hands in a database that knows its bind-variable limit.
package com.elnovio.pl.system.database;

/**
 * Hands out the host's database.
 */
public class DatabaseDependencies {
  private static Database _database;

  private DatabaseDependencies() {
  }

  /**
   * Returns the database that the host set.
   */
  public static Database getDatabase() {
    return _database;
  }

  /**
   * Sets the host's database.
   */
  public static void setDatabase(Database database) {
    _database = database;
  }

  /**
   * The host's database.
   */
  public static class Database {
    private final DBSupport _dbSupport;

    /**
     * Creates a database whose queries take at most this many bind variables.
     */
    public Database(int maxNumberOfBindVariables) {
      _dbSupport = new DBSupport(new QuerySupport(maxNumberOfBindVariables));
    }

    /**
     * Returns what the database supports.
     */
    public DBSupport getDBSupport() {
      return _dbSupport;
    }
  }

  /**
   * What a database supports.
   */
  public static class DBSupport {
    private final QuerySupport _querySupport;

    DBSupport(QuerySupport querySupport) {
      _querySupport = querySupport;
    }

    /**
     * Returns what the database's queries support.
     */
    public QuerySupport getQuerySupport() {
      return _querySupport;
    }
  }

  /**
   * What a database's queries support.
   */
  public static class QuerySupport {
    private final int _maxNumberOfBindVariables;

    QuerySupport(int maxNumberOfBindVariables) {
      _maxNumberOfBindVariables = maxNumberOfBindVariables;
    }

    /**
     * Returns how many bind variables one query may take.
     */
    public int getMaxNumberOfBindVariables() {
      return _maxNumberOfBindVariables;
    }
  }
}
