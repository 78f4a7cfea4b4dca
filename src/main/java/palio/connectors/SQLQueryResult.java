package palio.connectors;

import java.io.Serializable;
import java.util.List;

/**
 * A page of rows read by a connector's SQL query.
 */
public class SQLQueryResult implements Serializable {

	public String[] columnNames;
	public String[] columnTypes;
	public List<Object[]> data;
	/**
	 * The total number of rows, of which data holds one page.
	 */
	public long allCount;
}
