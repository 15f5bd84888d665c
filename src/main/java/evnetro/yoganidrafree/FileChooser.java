/*
 * Lets the user browse folders and pick one file. onCreate fills the list from the starting
 * folder. fill rebuilds the File list and the adapter rows together, in the same order.
 * onListItemClick maps a tapped position back to its File and either opens that folder or returns
 * the file's path and finishes.
 */
package evnetro.yoganidrafree;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the folder named by the extra "folder": the way up, then its folders and its files. A
 * folder opens when tapped; a tapped file is returned under the extra "filename" with its full
 * path. A folder that is missing or can't be read shows only the way up.
 */
public class FileChooser extends ListActivity {
	/**
	 * Holds the File for each shown row, in row order, so a click position indexes it directly.
	 * fill clears it before every rebuild so it never outgrows the adapter.
	 */
	private final List<File> entries = new ArrayList<File>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fill(new File(getIntent().getStringExtra("folder")));
	}

	private void fill(File folder) {
		setTitle(folder.getAbsolutePath());
		entries.clear();
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		// The file system root has no parent, so it gets no ".." row and its list starts at index
		// 0.
		if (folder.getParentFile() != null) {
			entries.add(folder.getParentFile());
			rows.add(row("..", "Parent folder"));
		}
		// listFiles returns null for a folder that is missing or can't be read, and then only the
		// ".." row is left.
		File[] files = folder.listFiles();
		if (files != null) {
			// Folders first, each group by name.
			Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
					: a.getName().compareToIgnoreCase(b.getName()));
			for (File f : files) {
				entries.add(f);
				rows.add(row(f.getName(), f.isDirectory() ? "Folder" : f.length() + " bytes"));
			}
		}
		setListAdapter(new SimpleAdapter(this, rows, R.layout.file_view, new String[] { "name", "info" },
				new int[] { R.id.TextView01, R.id.TextView02 }));
	}

	private static Map<String, String> row(String name, String info) {
		Map<String, String> row = new HashMap<String, String>();
		row.put("name", name);
		row.put("info", info);
		return row;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File chosen = entries.get(position);
		// isFile is false for folders and for an entry deleted since listing. A deleted entry is
		// filled like a folder and shows only its way up.
		if (chosen.isFile()) {
			setResult(RESULT_OK, new Intent().putExtra("filename", chosen.getAbsolutePath()));
			finish();
		} else {
			fill(chosen);
		}
	}
}
