/*
 * Tracks a multi-chapter download as a list of SubTaskInfo entries and hands out one chapter URL
 * per attempt, with limits both per chapter and for the whole task. writeTo and load write and
 * read the base fields, then the chapter list, the current index and the estimated size, in the
 * same order. Both constructors and load finish with updateLimits, which needs the chapter list to
 * be set first.
 */
package com.syvorio.wowreader.bookonline.download;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChaptersDownloadTaskInfo extends DownloadTaskInfo 
{
	private static final String TAG = "wowSearch:ChaptersDownloadTaskInfo";
	/**
	 * Holds SubTaskInfo elements; every cast in this class relies on that.
	 */
	List chapters = null;
	/**
	 * -1 means no chapter is selected yet, so nextChapterLink scans from the start.
	 */
	int currentChapterIndex = -1;
	/**
	 * Stays -1 until estimateTotalSize finds at least one chapter with a known size.
	 */
	long estimatedTotalSize = -1;

	ChaptersDownloadTaskInfo(String url, String name, String id, 
			String saveTo, List chapters) {
		this();
		this.url = url;
		this.name = name;
		this.id = id;
		this.savePath = saveTo;
		this.chapters = chapters;
		updateLimits();
	}

	ChaptersDownloadTaskInfo() {
		super();
		// writeFields writes taskType first, so create can rebuild this subclass.
		taskType = TASK_TYPE_CHAPTERS;
	}

	// Gets valid following chapter link which hasn't been downloaded.
	private String nextChapterLink() {
		String url = null;
		
		// Keeps the current chapter while it is unfinished and under its limit. Otherwise it takes
		// the first chapter in list order that is both. Each nextUrl call counts one retry on that
		// chapter.
		if (currentChapterIndex == -1 || ((SubTaskInfo)chapters.get(currentChapterIndex)).finished
				|| ((SubTaskInfo)chapters.get(currentChapterIndex)).isRetryLimitReached())
		{
			for (int i = 0; i < chapters.size(); i++)
			{
				SubTaskInfo task = (SubTaskInfo)chapters.get(i);
				if (!task.finished && !task.isRetryLimitReached())
				{
					currentChapterIndex = i;
					
					url =  task.nextUrl();
					break;
				}
			}
			
			// This happens when every chapter is finished or has used up its retries.
			if (url == null)
			{
				Log.d(TAG, "Wrong status or all sub task downloaded!!!!" +
						"Can't get next link from subtask.");
			}
		}
		else
		{
			url = ((SubTaskInfo)chapters.get(currentChapterIndex)).nextUrl();
			if (url == null)
			{
				Log.e(TAG, "Wrong status, current link for subtask is null");
			}
		}
		
		return url;
	}
	
	@Override
	void writeTo(DataOutputStream out) throws IOException
	{
		writeFields(out);

		// This order must match the reads in load.
		out.writeInt(chapters.size());
		for (SubTaskInfo task : (List<SubTaskInfo>) chapters) {
			out.writeUTF(task.title);
			out.writeUTF(task.mUrl);
			out.writeLong(task.size);
			out.writeBoolean(task.finished);
		}

		out.writeInt(currentChapterIndex);
		
	    out.writeLong(estimatedTotalSize);
	}
	
	@Override
	public long getTotalSize()
	{
		// A size of -1 means the exact total is not yet known.
		return size == -1 ? estimatedTotalSize : size;
	}
	
	@Override
	void updateLimits()
	{
		// For example, 10 chapters times 3 gives 30 attempts for the whole task.
		maxRetryTotal = chapters.size() * DownloadTaskInfo.MAX_RETRY_TIMES_PER_LINK;
	}
	
	@Override
	String nextDownloadLink()
	{
		// Each call uses one task-wide attempt before the per-chapter check in nextChapterLink.
		if (retryCount < maxRetryTotal)
		{
			retryCount++;
			return nextChapterLink();
		}
		else
		{
			return null;
		}
	}
	
	@Override
	public String getTitle()
	{
		if (titleCache == null)
		{
			// The title is savePath cut at its last underscore, so "book_12" gives "book".
			titleCache = savePath.substring(0, savePath.lastIndexOf('_'));
		}
		return titleCache;
	}
	
	@Override
	boolean isMaxRetriesReached()
	{
		// This is true only when no chapter is both unfinished and below its limit. The task-wide
		// retryCount is ignored.
		boolean maxReached = true;
		for (SubTaskInfo task : (List<SubTaskInfo>) chapters)
		{
			if (!task.finished && !task.isRetryLimitReached())
			{
				maxReached = false;
				break;
			}
		}
		
		return maxReached;
	}
	
	@Override
	void resetRetryCounters()
	{
		Log.d(TAG, "Clear retry counters");

		retryCount = 0;
		for (SubTaskInfo task : (List<SubTaskInfo>) chapters)
		{
			// Both the task counter and each chapter's counter are cleared, so exhausted chapters
			// can be chosen again.
			task.retryCount = 0;
		}
	}
	
	void updateTotalSize(long sessionSize)
	{
		long size = 0;
		boolean isFinished = true;
		for (int i = 0; i < chapters.size(); i++)
		{
			// The current chapter is skipped because sessionSize supplies its bytes. For example,
			// finished chapters of 100 and 200 plus a sessionSize of 50 give 350. size is set only
			// if every other chapter is finished.
			if (currentChapterIndex != i)
			{
				SubTaskInfo task = (SubTaskInfo)chapters.get(i);
				if (task.finished)
				{
					size += task.size;
				}
				else
				{
					isFinished = false;
					break;
				}
			}
		}

		if (isFinished)
		{
			this.size = size + sessionSize;
		}
	}
	
	@Override
	void load(DataInputStream in) throws IOException
	{
		// Data are saved in this sequence:
		// name
		// id
		// savePath
		// url
		// size
		// offset
		// status
		// chapters size:chapters (title, url, size, finished)
		// current chapter
		// estimated size
		
		readFields(in);
		
		// read chapters of task
		int count = in.readInt();
		chapters = new ArrayList();
		for (int i = 0; i < count; i++)
		{
			// The title is read before the URL, matching writeTo. Retry counts are not stored, so
			// each chapter starts at 0.
			SubTaskInfo subInfo = new SubTaskInfo(in.readUTF(),in.readUTF());
			subInfo.size = in.readLong();
			subInfo.finished = in.readBoolean();
			
			chapters.add(subInfo);
		}

		// read current chapter & estimated size
		currentChapterIndex = in.readInt();
		
		estimatedTotalSize = in.readLong();
		
		// update runtime related info: maxRetryTotal
		updateLimits();
	}
	
	/**
	 * Unlike isMaxRetriesReached, this ignores retry limits.
	 */
	boolean allChaptersFinished() 
	{
		boolean allFinished = true;
		for (SubTaskInfo sub : (List<SubTaskInfo>)chapters)
		{
			if (!sub.finished)
			{
				allFinished = false;
				break;
			}
		}
		return allFinished;
	}
	
	/**
	 * Estimate total size according to chapters' size info
	 */
	void estimateTotalSize()
	{
		long totalSize = 0;
		int count = 0;
		for (SubTaskInfo chapter : (List<SubTaskInfo>) chapters)
		{
			if (chapter.size != -1)
			{
				count++;
				totalSize += chapter.size;
			}
		}
		
		if (count > 0)
		{
			// The average of the known sizes is multiplied by the chapter count after integer
			// division. For example, sizes 100 and 151 over 4 chapters give 251/2=125, times 4 =
			// 500.
			estimatedTotalSize = totalSize / count * chapters.size();
		}
	}
}
