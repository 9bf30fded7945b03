package com.syvorio.wowreader.bookonline.download;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DownloadTaskInfo 
{
    private static final String TAG = "DownloadTaskInfo";

	/**
	 * Attempts shared by all links of one task. updateLimits splits them per link.
	 */
	static final int MAX_RETRY_TIMES = 15;
	static final int MAX_RETRY_TIMES_PER_LINK = 3;
	static final int TASK_TYPE_NORMAL = 0;
	static final int TASK_TYPE_VIDEO_PARTS = 1;
	static final int TASK_TYPE_CHAPTERS = 2;
	
	public static final int STATUS_WAITTING = 0;
	public static final int STATUS_DOWNLOADING = 1;
	public static final int STATUS_PAUSED = 2;
	
	public static final int STATUS_DOWNLOAD_FINISHED = 4;
	public static final int STATUS_DOWNLOAD_FAILED = 5;
	public static final int STATUS_DEAD_LINK = 6;
	public static final int STATUS_CONNECTING = 7;
	
	/**
	 * Number of leading file bytes kept to check, on resume, that a part file belongs to this
	 * task.
	 */
	static final int MARK_BUFFER_LENGTH = 20;
	protected int maxRetryTotal;

	// alternative links to the same file; when one link fails,
	// another one is tried
	
	List links;
	String url;			// download url
	String name;
	String id;
	String savePath;	// file path to save

	long speed = 0;		// download speed , maintained by download workers
	long size = -1;	// total file size in bytes

	long offset = 0;	// already downloaded bytes
	
	byte[] markBuffer = null;
	
	int status = STATUS_WAITTING;

	int currentLinkIndex;		// current active link in urls, applied for normal file download
	private int[] linkRetryCounts = null;	

	int retryCount = 0;

	int maxRetriesPerLink;

	Map headers = null;
	String titleCache = null;
	
	// type of this task
	int taskType = TASK_TYPE_NORMAL;	
	
    DownloadTaskInfo()
	{
	}
	
	public DownloadTaskInfo(List links, String url, String name, String id, 
			String saveTo) {
		this();
		this.links = links;
		this.url = url;
		this.name = name;
		this.id = id;
		this.savePath = saveTo;
		updateLimits();
	}

	/**
	 * Only chapter tasks get a subclass. Every other type, video parts included, gets the base
	 * class.
	 */
	static DownloadTaskInfo create(int TASK_TYPE) {
		DownloadTaskInfo task = null;
		switch (TASK_TYPE) {
			case TASK_TYPE_CHAPTERS:
				task = new ChaptersDownloadTaskInfo();
				break;
			default:
				task = new DownloadTaskInfo();
				break;
		}
		return task;
	}
	
	/**
	 * Returns null once every link has used its maxRetriesPerLink tries.
	 */
	private String nextLink()
	{
		String link = null;

		// Stays on the current link until it has used its share of tries.
		if (currentLinkIndex != -1 && 
				linkRetryCounts[currentLinkIndex] < maxRetriesPerLink)
		{
			linkRetryCounts[currentLinkIndex]++;
			link = (String)links.get(currentLinkIndex);
		}
		else
		{
			// retry another link
			currentLinkIndex = -1;
			// Among links with tries left, picks the one with the highest count, keeping the first
			// on ties. -1 means none qualify.
			int minRetry = -1;
			for (int i = 0; i < linkRetryCounts.length; i++)
			{
				if (linkRetryCounts[i] < maxRetriesPerLink && 
						linkRetryCounts[i] > minRetry)
				{
					minRetry = linkRetryCounts[i];
					currentLinkIndex = i;
				}
			}
			
			
			if (currentLinkIndex >= 0)
			{
				linkRetryCounts[currentLinkIndex]++;
				link = (String)links.get(currentLinkIndex);
			}
		}
		
		return link;
	}
	
	/**
	 * taskType, which writeFields writes first, is not read here, so the stream must already be
	 * past it.
	 */
	void readFields(DataInputStream in) throws IOException
	{
		name = in.readUTF();
		id = in.readUTF();
		savePath = in.readUTF();
		url = in.readUTF();
		size = in.readLong();
		offset = in.readLong();
		status = in.readInt();
	}

	/**
	 * @return returns the file name field
	 */
	public String getName()
	{
		return name;
	}
	
	void writeFields(DataOutputStream out) throws IOException
	{
		out.writeInt(this.taskType);
		out.writeUTF(name);
		out.writeUTF(id);
		out.writeUTF(savePath);
		out.writeUTF(url);
		out.writeLong(size);
		out.writeLong(offset);
		out.writeInt(status);
	}
	
	/**
	 * The layout must match load: fields, then the link count and links, currentLinkIndex, and a
	 * flag followed by MARK_BUFFER_LENGTH mark bytes.
	 */
	void writeTo(DataOutputStream out) throws IOException
	{
		writeFields(out);

		out.writeInt(links.size());
		for (String link : (List<String>) links) {
			out.writeUTF(link);
		}
		
		out.writeInt(currentLinkIndex);
		
		if (markBuffer != null)
		{
			out.writeBoolean(true);
			out.write(markBuffer);
		}
		else
		{
			out.writeBoolean(false);
		}
	}
	
	/**
	 * @param headers the headers to set
	 */
	public void setHeaders(Map headers)
	{
		this.headers = headers;
	}
	
	/**
	 * @return the offset
	 */
	public long getOffset() {
		return offset;
	}

	/**
	 * @return the save path
	 */
	public String getSavePath() {
		return savePath;
	}

	/**
	 * @return the size
	 */
	public long getTotalSize() {
		return size;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @return the download speed
	 */
	public long getSpeed() {
		return speed;
	}

	/**
	 * @return the headers
	 */
	public Map getHeaders() {
		return headers;
	}


	void updateLimits()
	{
		linkRetryCounts = new int[links.size()];

		// Splits the total over the links. For example, 3 links get 5 tries each (15 in all). With
		// 16 or more links, integer division gives 0, so each link gets 2.
		maxRetriesPerLink = MAX_RETRY_TIMES / links.size();
		if (maxRetriesPerLink == 0)
			maxRetriesPerLink = 2;
		
		maxRetryTotal = maxRetriesPerLink * linkRetryCounts.length;
	}

	/**
	 * Counts the attempt before choosing a link and returns null after maxRetryTotal attempts.
	 */
	String nextDownloadLink()
	{
		if (retryCount < maxRetryTotal)
		{
			retryCount++;
			return nextLink();
		}
		else
		{
			return null;
		}
	}
	
	public String getId() {
		return id;
	}
	
	public long getSize() {
		return size;
	}

	public int getStatus() {
		return status;
	}
	
	/**
	 * savePath up to its last dot, computed once and then cached.
	 */
	public String getTitle() {
		if (titleCache == null)
		{
			titleCache = savePath.substring(0, savePath.lastIndexOf('.'));
		}
		return titleCache;
	}

	String currentLink()
	{
		return currentLinkIndex != -1 ? (String)links.get(currentLinkIndex) : null;
	}
	
	boolean isMaxRetriesReached()
	{
		Log.d(TAG, "Max retry times test made");
		return retryCount >= maxRetryTotal;
	}

	void resetRetryCounters()
	{
		Log.d(TAG, "Clear retry counters");

		// currentLinkIndex is kept, so the next attempt resumes on the same link.
		retryCount = 0;
		for (int i = 0; i < linkRetryCounts.length; i++)
			linkRetryCounts[i] = 0;
	}
	
	/**
	 * Retry counters are not stored. updateLimits at the end gives every link a fresh budget.
	 */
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
		// links size:links
		// current link index
		// mark buffer flag:mark buffer

		readFields(in);
		
		// read links of task
		int count = in.readInt();
		links = new ArrayList();
		for (int i = 0; i < count; i++)
		{
			links.add(in.readUTF());
		}
		
		// read link info
		currentLinkIndex = in.readInt();
		if (in.readBoolean())
		{
			markBuffer = new byte[MARK_BUFFER_LENGTH];
			in.read(markBuffer);
		}
		
		// update runtime related info: maxRetryTotal & linkRetryCounts
		updateLimits();
	}

	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("DownloadTask: " + url + "\n").
			append("Size[" + size + "] Offset[" + offset 
				+ "] Status["+ status + "] Save to[" + savePath +"]");
		
		return buf.toString();		
	}
}
