package com.talrabex.uploader.processor.queue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A first-in first-out queue kept in a file, so that items queued and not yet taken survive a
 * restart. The file is written again after every change. Threads may wait on the queue itself:
 * add wakes them.
 */
public class PersistentQueue<T extends Serializable> {

	protected final File file;
	protected final LinkedList<T> items = new LinkedList<T>();

	/**
	 * Opens the queue kept in the given file, creating its folder when needed, and reads back the
	 * items already in it.
	 *
	 * @throws IOException when the file exists but cannot be read as a queue
	 */
	@SuppressWarnings("unchecked")
	public PersistentQueue(String filePath) throws IOException {
		file = new File(filePath);
		File dir = file.getAbsoluteFile().getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Unable to create queue folder " + dir);
		}
		if (file.exists()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				items.addAll((List<T>) in.readObject());
			} catch (ClassNotFoundException | ClassCastException e) {
				throw new IOException("Unreadable queue file " + file, e);
			}
		}
	}

	public synchronized void add(T item) throws IOException {
		items.addLast(item);
		save();
		notifyAll();
	}

	/**
	 * Takes the first item.
	 */
	public synchronized T remove() throws IOException {
		T item = items.removeFirst();
		save();
		return item;
	}

	public synchronized boolean isEmpty() {
		return items.isEmpty();
	}

	public synchronized int size() {
		return items.size();
	}

	/**
	 * A copy of the items, first to last.
	 */
	public synchronized List<T> getList() {
		return new ArrayList<T>(items);
	}

	private void save() throws IOException {
		File tmp = new File(file.getPath() + ".tmp");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
			out.writeObject(new ArrayList<T>(items));
		}
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}
}
