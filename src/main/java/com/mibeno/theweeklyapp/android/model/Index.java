package com.mibeno.theweeklyapp.android.model;

import com.mibeno.theweeklyapp.android.application.Constants;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The list of issues. Saved to and loaded from index.json as a JSON array of entries (the server's format plus the
 * local fields: the downloaded issue, favourites and download flags).
 */
public class Index extends ModelObject {

	/**
	 * Copy-on-write, so background threads can iterate it safely; its iterator also supports remove()
	 * (JobMaster.deleteOldIssues).
	 */
	private static class EntryList extends CopyOnWriteArrayList<IndexEntry> {
		private static final long serialVersionUID = 1L;

		EntryList(Collection<IndexEntry> entries) {
			super(entries);
		}

		@Override
		public Iterator<IndexEntry> iterator() {
			final Iterator<IndexEntry> iterator = super.iterator();
			return new Iterator<IndexEntry>() {
				private IndexEntry last;

				@Override
				public boolean hasNext() {
					return iterator.hasNext();
				}

				@Override
				public IndexEntry next() {
					last = iterator.next();
					return last;
				}

				@Override
				public void remove() {
					EntryList.this.remove(last);
				}
			};
		}
	}

	private volatile List<IndexEntry> entries = new EntryList(new ArrayList<IndexEntry>());

	public static Type getListType() {
		return new TypeToken<List<IndexEntry>>() {
		}.getType();
	}

	public void load(File dir) throws IOException {
		if (dir == null) {
			throw new IOException("No cache dir");
		}
		Reader reader = new InputStreamReader(new FileInputStream(new File(dir, Constants.INDEX_FILE)), "UTF-8");
		try {
			List<IndexEntry> list = new Gson().fromJson(reader, getListType());
			if (list == null) {
				throw new JsonSyntaxException("Empty index");
			}
			entries = new EntryList(list);
		} finally {
			reader.close();
		}
		populateChildrenIds();
	}

	/**
	 * Writes a temporary file, then renames it to index.json.
	 */
	public synchronized void save(File dir) throws IOException {
		File tmp = new File(dir, Constants.INDEX_FILE + ".tmp");
		Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
		try {
			new Gson().toJson(entries, getListType(), writer);
		} finally {
			writer.close();
		}
		if (!tmp.renameTo(new File(dir, Constants.INDEX_FILE))) {
			throw new IOException("Could not rename " + tmp);
		}
	}

	/**
	 * Adds the entries whose id is unknown and sorts by release date, newest first. A known entry keeps its object; when
	 * the list comes from the server (fromLocal false), it takes the server's texts and language, and a newer content
	 * version marks it as having an update.
	 */
	public void addUnknownEntriesAndSort(List<IndexEntry> list, boolean fromLocal) {
		List<IndexEntry> merged = new ArrayList<IndexEntry>(entries);
		for (IndexEntry entry : list) {
			int i = merged.indexOf(entry);
			if (i < 0) {
				merged.add(entry);
			} else if (!fromLocal) {
				merged.get(i).updateFromServer(entry);
			}
		}
		Collections.sort(merged, new Comparator<IndexEntry>() {
			@Override
			public int compare(IndexEntry a, IndexEntry b) {
				return Long.compare(b.getReleaseDate(), a.getReleaseDate());
			}
		});
		entries = new EntryList(merged);
	}

	public List<IndexEntry> getEntries() {
		return entries;
	}

	public void setEntries(List<IndexEntry> entries) {
		this.entries = new EntryList(entries);
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}

	public IndexEntry getEntry(String id) {
		for (IndexEntry entry : entries) {
			if (entry.getId().equals(id)) {
				return entry;
			}
		}
		return null;
	}

	public Issue getIssue(String id) {
		IndexEntry entry = getEntry(id);
		return entry == null ? null : entry.getIssue();
	}

	/**
	 * The entry owning the issue, matched by id (entry objects are replaced when the index is reloaded).
	 */
	public IndexEntry getEntryForIssue(Issue issue) {
		return getEntry(issue.getId());
	}

	/**
	 * Passes the ids down from each entry to its issue, articles, pages and media.
	 */
	public void populateChildrenIds() {
		for (IndexEntry entry : entries) {
			entry.populateChildrenIds();
		}
	}

	public String toDebugStatusString() {
		int issues = 0;
		for (IndexEntry entry : entries) {
			if (entry.getIssue() != null) {
				issues++;
			}
		}
		return entries.size() + " entries, " + issues + " with issue";
	}
}
