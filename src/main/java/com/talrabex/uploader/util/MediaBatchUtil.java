package com.talrabex.uploader.util;

import com.lunaimaging.inscribe.domain.MediaBatch;
import com.lunaimaging.inscribe.domain.MediaBatchElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Stateless static lookups that scan a batch's element list on every call.
 */
public class MediaBatchUtil
{

	/**
	 * Retrieves a MediaBatchElement from its parent MediaBatch by the source file name
	 * 
	 * @param srcFileName The name of the source file in the batch element
	 * @param mb The MediaBatch the batch element is part of
	 * 
	 * @return The last matching MediaBatchElement if found; null if it doesn't exist
	 * 
	 */
	public static MediaBatchElement getBatchElementByName(String srcFileName, MediaBatch mb)
	{
		MediaBatchElement thisBatchElement = null;

		// A batch with no element list is treated as empty and yields null rather than throwing.
		if (mb.getBatchElements() != null)
		{
			// The loop never breaks, so when several elements match, the last one in list order is
			// returned.
			for (MediaBatchElement mbe : mb.getBatchElements())
			{
				// Remember the matching batch element
				if (mbe.getSrcFileName().equals(srcFileName))
				{
					thisBatchElement = mbe;
				}
			}
		}
		return thisBatchElement;
	}

	/**
	 * Retrieves a MediaBatchElement from its parent MediaBatch by the BatchElementId
	 * 
	 * @param id The ID of the batch element to retrieve
	 * @param mb The MediaBatch the batch element is part of
	 * 
	 * @return The last matching MediaBatchElement if found; null if it doesn't exist
	 * 
	 */
	public static MediaBatchElement getBatchElementById(long id, MediaBatch mb)
	{
		MediaBatchElement thisBatchElement = null;

		if (mb.getBatchElements() != null)
		{
			for (MediaBatchElement mbe : mb.getBatchElements())
			{
				// Remember the matching batch element
				if (mbe.getBatchElementId() == id)
				{
					thisBatchElement = mbe;
				}
			}
		}
		return thisBatchElement;
	}

	/**
	 * Retrieves the batch elements of a book: the elements that share the parent of the element
	 * with the given source file name.
	 * 
	 * @return The book's elements; null if no element has that name
	 */
	public static List<MediaBatchElement> getBookBatchElements(String srcFileName, MediaBatch mb)
	{
		MediaBatchElement bookElement = getBatchElementByName(srcFileName, mb);
		if (bookElement == null)
		{
			return null;
		}
		List<MediaBatchElement> bookElements = new ArrayList<MediaBatchElement>();
		for (MediaBatchElement mbe : mb.getBatchElements())
		{
			if (mbe.getParentElementId() == bookElement.getParentElementId())
			{
				bookElements.add(mbe);
			}
		}
		return bookElements;
	}

	/**
	 * Checks whether a MediaBatch contains the batch element with the given source file name
	 * 
	 * @param srcFileName The name of the source file
	 * @param mb The MediaBatch the batch element is part of
	 * 
	 * @return True if the MediaBatch contains that batch element; false if it doesn't
	 * 
	 */
	public static boolean containsBatchElement(String srcFileName, MediaBatch mb)
	{
		// True exactly when the name lookup finds an element, including the case of duplicate
		// names.
		if (getBatchElementByName(srcFileName, mb) != null)
		{
			return true;
		} else
		{
			return false;
		}
	}
}
