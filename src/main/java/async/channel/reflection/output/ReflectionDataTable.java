package async.channel.reflection.output;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * I am a class that contains formatted data in a table format. I am used to assist some
 * Reflection commands by providing a central location for creating HTTP/1.1 responses to
 * a reflection request.
 */
public class ReflectionDataTable {
	protected ArrayList<String> headers;
	protected ArrayList<ArrayList<String>> dataStore;
	
	public ReflectionDataTable() {
		headers = new ArrayList<>();
		dataStore = new ArrayList<>();
	}
	
	/**
	 * Add a single header to this data table
	 */
	public void addHeader(String header) {
		headers.add(header);
	}
	
	/**
	 * Add all relevant headers for this data table
	 */
	public void addHeaders(String[] headers) {
		// Replaces any headers added before instead of appending. The copy into an ArrayList keeps
		// later addHeader calls working.
		this.headers = new ArrayList<String>(Arrays.asList(headers));
	}
	
	/**
	 * Add a particular data item at a given row and column location in this data table
	 */
	public void addData(int row, String data) {
		// Start a new row if none exists at this index yet
		if (dataStore.size() <= row) {
			// add(index) needs row <= size. With 2 rows, addData(2, x) starts a third row, while
			// addData(4, x) throws IndexOutOfBoundsException.
			dataStore.add(row, new ArrayList());
		}
		dataStore.get(row).add(data);
	}
	
	/**
	 * Add an entire row of data to this data table
	 */
	public void addDataRow(ArrayList<String> row) {
		// The caller's list is stored as is, so later changes to it show up in the output.
		dataStore.add(row);
	}
	
	public ArrayList<String> getHeaders() {
		// Returns the live list. Changes to it alter this table.
		return headers;
	}
	
	public ArrayList<ArrayList<String>> getData() {
		// Returns the live list. Changes to it alter this table.
		return dataStore;
	}
	
	/**
	 * Create a buffer of characters using the headers and data that have been
	 * collected so far.
	 */
	public CharBuffer createCharBuffer(String title) {
		StringBuffer sb = new StringBuffer();
		// Plain-text body: one header line, then one line per row, all tab-separated, with no
		// trailing newline.
		sb.append("HTTP/1.1 200 OK\r\n\r\n");
		
		// A table without columns is only its title
		if (headers.size() == 0) {
			// The title appears only when there are no headers.
			sb.append(title);
		}
		
		// Add the headers onto the first line of the buffer and separate them by tabs
		for (int i=0; i<headers.size(); i++) {
			String header = headers.get(i);
			sb.append(header);
			// Add tabs
			if (i+1 < headers.size()) {
				sb.append("\t");
			}
		}
		
		// Start a new line for new data, if data exists at all
		if (dataStore.size() > 0) {
			// Headers [A, B] with rows [[1, 2], [3, null]] give "A\tB\n1\t2\n3\t".
			sb.append("\n");
		}
		
		// Add each row to a single line and separate the data with tabs
		for (int i=0; i<dataStore.size(); i++) {
			ArrayList<String> row = dataStore.get(i);
			
			for (int j=0; j<row.size(); j++) {
				String dataElem = row.get(j);
				// Add the data if it exists, otherwise leave the cell empty
				if (dataElem != null) {
					sb.append(removeLinks(dataElem));
				}
				else {
					// A null cell adds nothing, but the following tab is still written, so columns
					// stay aligned.
					sb.append("");
				}
				// Add tabs, but only as long as we are not at the end of a row
				if (j+1 < row.size()) {
					sb.append("\t");
				}
			}
			
			// Start a new line of data for each row, but only as long as there are
			// more rows of data to mention
			if (i+1 < dataStore.size()) {
				sb.append("\n");
			}
		}
		
		// Create the character buffer
		CharBuffer cb = CharBuffer.allocate(sb.length());
		cb.put(sb.toString());
		cb.flip();
		
		return cb;
	}
	
	/**
	 * Strip away any noted links from the specified cell in this data table
	 */
	private String removeLinks(String s) {
		if (s.contains(">link=")) {
			// Keeps only the text before the marker: "web>link=/service/web" becomes "web".
			return s.split(">link=")[0];
		}
		else {
			return s;
		}
	}
}
