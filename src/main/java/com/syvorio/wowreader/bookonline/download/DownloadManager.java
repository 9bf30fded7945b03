/*
 * Keeps a single manager that queues book and file download tasks, saves them to a binary list
 * file under the base directory, and runs a schedule thread that hands tasks to a worker pool.
 * Public calls such as add, pause, resume, delete and cancel change the shared task list under its
 * own lock, set tasksChanged and notify the schedule thread. That thread then saves the list,
 * reports it to the listener and starts workers for the tasks pickNextTask chooses. Workers report
 * back through onWorkerFinished, onWorkerError and onWorkerCancelled, which drop them from
 * runningWorkers and wake the scheduler. start() has to run before the mutating calls, because
 * they synchronize on scheduleThread and would throw NullPointerException on null.
 */
package com.syvorio.wowreader.bookonline.download;

import android.os.StatFs;
import android.util.Log;

import com.syvorio.wowreader.bookonline.data.BookItem;
import com.syvorio.wowreader.bookonline.online.NovelItem;
import com.syvorio.wowreader.bookonline.local.DownloadRecord;
import com.syvorio.wowreader.bookonline.local.LocalDataManager;
import com.syvorio.wowreader.bookonline.util.AppConfig;
import com.syvorio.wowreader.bookonline.util.ResourceHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadManager {
	/**
	 * Written after the uuid in the list file; loadTaskList uses a saved list only when both the
	 * uuid and this value match exactly.
	 */
	private static final double VERSION = 1.0;
	private static final int CACHE_LIST_RW_BUFFER = 2 * 1024;
	/**
	 * The list file is base dir + "/." + mPackageName + this suffix; saveTaskList writes the
	 * ".part" variant first and renames it to this name.
	 */
	private static final String SUFFIX_DOWNLOADING_LIST = ".DLoadMgr.1";
	private static final String SUFFIX_DOWNLOADING_LIST_PART = SUFFIX_DOWNLOADING_LIST
			+ ".part";
	private static final String TAG = "DownloadManager";
	private static final int MAX_SAME_NAME_SUFIX = 256;

	private static DownloadManager instance = null;
	/**
	 * Only used to build the list file name.
	 */
	private String mPackageName = "wowSearch";
	/**
	 * Device id kept in AppConfig; it stamps the list file so a file written under another id is
	 * ignored on load.
	 */
	private String uuid;

	/**
	 * Also the disk-full threshold: isDiskFull reports full when free bytes drop below this value.
	 */
	int bufferSize = 8192;
	int connectionTimeout = 10000;
	/**
	 * Number of workers the scheduler keeps running at once; the pool built in init has one more
	 * thread than this.
	 */
	private int numOfConcurrentThreads = 1;
	/**
	 * Shared task queue guarded by its own monitor; list order matters because pickNextTask takes
	 * the earliest eligible zero-retry task.
	 */
	List tasks = new LinkedList();
	private DownloadListener downloadHandler;
	private int threadPriority = 1;

	private ScheduleThread scheduleThread = null;
	/**
	 * Volatile because destroy sets it on a caller thread while the schedule loop reads it.
	 */
	private volatile boolean stopped = false;
	/**
	 * Set by the schedule thread after init; from then on setNumOfConcurrentThreads and
	 * setWorkerKeepAliveTime throw.
	 */
	private boolean started = false;

	private int scheduleInterval = 1000;
	/**
	 * Dirty flag: the next schedule pass saves the list, calls onTasksUpdated and clears it.
	 */
	boolean tasksChanged = false;

	private ThreadPoolExecutor workerPool = null;
	private long workerKeepAliveTime = 1000 * 60;
	/**
	 * Workers handed to the pool that have not yet reported back; isTaskRunning looks tasks up
	 * here by identity.
	 */
	private List runningWorkers = new LinkedList();

	/**
	 * Set by pauseAll to stop new workers from being scheduled; adding a task or resuming clears
	 * it.
	 */
	private boolean paused = false;

	/**
	 * When set, the schedule loop waits IDLE_WAITING_TIME instead of scheduleInterval.
	 */
	private boolean idle = false;
	private static final long IDLE_WAITING_TIME = 20000;

	/**
	 * Once a failed worker finds the disk full, this stays set until pickNextTask rechecks the
	 * disk and finds space.
	 */
	private boolean diskFull = false;

	/**
	 * Priority is read when each pool thread is created, so a later setThreadPriority only affects
	 * threads made after it.
	 */
	private class SimpleThreadFactory implements ThreadFactory {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setName("SimpleThreadFactoryThread");
			t.setPriority(threadPriority);
			return t;
		}
	}

	/**
	 * Runs on the schedule thread during its first pass, after the saved list is loaded. With 2
	 * concurrent threads the pool has 3 threads and a queue of 2.
	 */
	private void init() {
		loadTaskList();

		// pool size, max size, keep alive, queue
		workerPool = new ThreadPoolExecutor(numOfConcurrentThreads + 1,
				numOfConcurrentThreads + 1, workerKeepAliveTime,
				TimeUnit.MILLISECONDS,
				new ArrayBlockingQueue(numOfConcurrentThreads),
				new SimpleThreadFactory());

		Log.d(TAG, "DownloadManager init finished");

	}

	// file name like a.a.a.pdf so i can find the last point split it.
	private String makeUniqueFileName(String category, String fileName) {
		// For "a.b.pdf" name is "a.b" and ext is ".pdf"; a name with no '.' makes substring(0, -1)
		// throw StringIndexOutOfBoundsException.
		String name = fileName.substring(0, fileName.lastIndexOf('.'));
		String ext = fileName.substring(fileName.lastIndexOf('.'));
		String newFileName = null;
		// Tries "a.b(0).pdf", "a.b(1).pdf" and so on, stopping at the first name with no file in
		// the category folder and no queued task using it; if all 256 are taken, the "(255)" name
		// is returned.
		for (int i = 0; i < MAX_SAME_NAME_SUFIX; i++) {
			newFileName = name + "(" + i + ")" + ext;
			File file = new File(AppConfig.getResourceFilePath(category,
					newFileName));
			if (!file.exists() && !hasTaskWithFileName(newFileName)) {
				break;
			}
		}
		return newFileName;
	}

	// keep a name to one path element inside its category folder
	private static String toFileName(String name) {
		if (name == null) {
			return null;
		}
		// "a/b" and "a\b" both become "a_b", and a bare "." or ".." becomes "_" or "__".
		String r = name.replace('/', '_').replace('\\', '_');
		if (".".equals(r) || "..".equals(r)) {
			r = r.replace('.', '_');
		}
		return r;
	}

	/**
	 * Matches a task of any category whose savePath equals name exactly.
	 */
	private boolean hasTaskWithFileName(String name) {
		boolean r = false;
		for (Object object : tasks) {
			DownloadTaskInfo task = (DownloadTaskInfo) object;
			if (task.savePath.equals(name)) {
				r = true;
				break;
			}
		}
		return r;
	}

	private boolean isTaskRunning(DownloadTaskInfo task) {
		if (runningWorkers.size() == 0) {
			return false;
		}

		for (Object object : runningWorkers) {
			DownloadWorker worker = (DownloadWorker) object;
			if (worker.getTask() == task) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Chapter tasks get a ChaptersDownloadWorker; every other task type gets a
	 * NormalDownloadWorker.
	 */
	private DownloadWorker createWorker(DownloadTaskInfo task) {
		DownloadWorker worker = null;
		switch (task.taskType) {
		case DownloadTaskInfo.TASK_TYPE_CHAPTERS:
			worker = new ChaptersDownloadWorker(this, task);
			break;
		default:
			worker = new NormalDownloadWorker(this, task);
		}
		return worker;
	}

	private boolean isDiskFull() {
		boolean ret = false;
		try {
			final StatFs fs = new StatFs(AppConfig.getBaseDir());
			final long blockSize = fs.getBlockSize();
			final long availableBlocks = fs.getAvailableBlocks();
			// Free bytes are availableBlocks * blockSize; for example 1 block of 4096 bytes is
			// below the default 8192 and counts as full. Any exception counts as not full.
			ret = availableBlocks * blockSize < bufferSize;
		} catch (final Exception e) {
			Log.w(TAG, "Encouterred exception when checking available disk space!");
			ret = false;
		}
		return ret;
	}

	/**
	 * Only the first call uses dHandler; later calls return the existing manager and ignore the
	 * argument.
	 */
	public synchronized static DownloadManager getInstance(
			DownloadListener dHandler) {
		if (instance == null) {
			instance = new DownloadManager(dHandler);
		}

		return instance;
	}

	public synchronized static DownloadManager peekInstance() {
		return instance;
	}

	/**
	 * A missing or blank uuid is replaced by a random one and stored. The thread count comes from
	 * AppConfig and is rejected if below 1.
	 */
	protected DownloadManager(DownloadListener dHandler) {
		if (dHandler == null) {
			throw new IllegalArgumentException("DownloadHandler is null");
		}
		uuid = AppConfig.getUuid();
		if (uuid == null || "".equals(uuid.trim())) {
			uuid = UUID.randomUUID().toString();
			AppConfig.setUuid(uuid);
		}

		setNumOfConcurrentThreads(AppConfig.getConcurrentThreads());
		this.downloadHandler = dHandler;
	}

	/**
	 * Drops tasks and quits workers without saving the list, then sets stopped and wakes the
	 * schedule thread so its loop ends. Clearing instance lets getInstance build a fresh manager.
	 */
	private synchronized void destroy() {
		synchronized (tasks) {
			tasks.clear();
		}

		synchronized (runningWorkers) {
			for (Object object : runningWorkers) {
				DownloadWorker worker = (DownloadWorker) object;
				worker.quit();
			}

			runningWorkers.clear();
		}

		// If start was never called, scheduleThread is null here and this throws
		// NullPointerException.
		synchronized (scheduleThread) {
			stopped = true;
			scheduleThread.notify();
		}
		instance = null;
	}

	/**
	 * A second start while the thread is alive does nothing.
	 */
	private synchronized void startScheduleThread() {
		if (scheduleThread == null) {
			stopped = false;
			scheduleThread = new ScheduleThread();
			scheduleThread.setName("DownloadManager");
			scheduleThread.setPriority(this.threadPriority);
			scheduleThread.start();
		}
	}

	/**
	 * Each pass holds this thread's monitor, so wait() releases it and callers that notify on the
	 * same object wake the loop early.
	 */
	private class ScheduleThread extends Thread {
		public void run() {
			if (!started) {
				init();
				started = true;
			}

			DownloadTaskInfo task;
			DownloadWorker worker;

			do {
				synchronized (this) {
					try {
						// task list changed
						if (tasksChanged) {
							// Saving under the tasks lock keeps the list from changing during the
							// write.
							synchronized (tasks) {
								saveTaskList();
							}
							downloadHandler.onTasksUpdated(getTasks());
							tasksChanged = false;
						}

						synchronized (runningWorkers) {
							// Starts workers until numOfConcurrentThreads are running, the manager
							// is paused, or no eligible task remains.
							while (runningWorkers.size() < numOfConcurrentThreads
									&& !paused) {
								task = pickNextTask();

								if (task != null) {
									idle = false;
									worker = createWorker(task);
									runningWorkers.add(worker);
									workerPool.execute(worker);
									Log.d(TAG, "New task was scheduled, alive count: "
											+ workerPool.getActiveCount() + " core number thread: "
											+ workerPool.getCorePoolSize());
								} else {
									// Idle only when nothing is running and nothing could be
									// picked, which makes the next wait use the longer timeout.
									if (runningWorkers.size() == 0) {
										// This means, there is no active or
										// runnable task
										idle = true;
									}

									break;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, "Schedule error[" + e + "]");
					}

					// After destroy the wait is skipped so the loop can exit at once.
					if (!stopped) {
						try {
							wait(idle ? IDLE_WAITING_TIME : scheduleInterval);
						} catch (final InterruptedException ex) {
							Log.w(TAG, "The schedule thread was interrupted!");
						}
						Log.e(TAG, "ScheduleThread: running.tasklist["
								+ tasks.size() + "]");
					}

				}

			} while (!stopped);

			// Cleared on exit so a later startScheduleThread can create a new thread.
			scheduleThread = null;
			workerPool.shutdown();
			Log.d(TAG, "Schedule thread quit");
		}
	}

	/**
	 * File layout: UTF uuid, double version, int count, then per task an int passed to
	 * DownloadTaskInfo.create followed by that task's own data. Loaded tasks are appended to
	 * tasks, which is not cleared first.
	 */
	private void loadTaskList() {
		final File file = new File(AppConfig.getBaseDir() + "/." + mPackageName
				+ SUFFIX_DOWNLOADING_LIST);
		if (file.exists() && !file.isDirectory()) {
			DataInputStream dis = null;
			FileInputStream fis = null;

			try {
				fis = new FileInputStream(file);
				dis = new DataInputStream(new BufferedInputStream(fis,
						CACHE_LIST_RW_BUFFER));

				// verify UUID and version
				String uuidInFile = dis.readUTF();
				final double versionInFile = dis.readDouble();

				if (uuid.equals(uuidInFile) && versionInFile == VERSION) {
					final int taskCount = dis.readInt();
					int loadedCount = 0;
					final List taskList = new LinkedList();
					try {
						// Reads until EOF rather than up to the count; a record cut short at the
						// end is not added, so the count check below rejects the whole file.
						while (true) {
							DownloadTaskInfo di = DownloadTaskInfo.create(dis.readInt());
							di.load(dis);
							taskList.add(di);
							loadedCount++;
						}
					} catch (EOFException e) {
						Log.v(TAG, "Downloading task info list loading finished!");
					}

					// A count mismatch or a count of zero discards every loaded task.
					if (taskCount != loadedCount || taskCount <= 0) {
						Log.w(TAG, "Downloading task info cache file damaged!");
					} else {
						synchronized (tasks) {
							for (Object object : taskList) {
								DownloadTaskInfo di = (DownloadTaskInfo) object;
								tasks.add(di);
							}
						}
					}
				} else {
					Log.d(TAG, "UUID is not consistent with the device's");
				}
			} catch (final Exception e) {
				Log.e(TAG,
						"Exception happens when loading downloading info list!" + e);
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
					if (dis != null) {
						dis.close();
					}
				} catch (final Exception e) {
				}
			}
		} else if (file.isDirectory()) {
			// A directory at the list path is deleted; File.delete succeeds only when the
			// directory is empty.
			Log.w(TAG, "Error: Downloading info cache file is a directory!");
			file.delete();
		}
	}

	/**
	 * An empty list deletes the file. Otherwise the list goes to the ".part" file, which is
	 * flushed and synced and renamed over the real file only when all writes succeeded, so a
	 * failure partway leaves the previous list in place.
	 */
	private void saveTaskList() {
		if (tasks.size() == 0) {
			final File file = new File(AppConfig.getBaseDir() + "/." + mPackageName
					+ SUFFIX_DOWNLOADING_LIST);
			if (file.exists()) {
				file.delete();
			}
		} else {
			DownloadTaskInfo di;
			final File file = new File(AppConfig.getBaseDir() + "/." + mPackageName
					+ SUFFIX_DOWNLOADING_LIST_PART);
			if (file.exists()) {
				file.delete();
			}

			DataOutputStream dos = null;
			FileOutputStream fos = null;
			boolean written = false;
			try {
				fos = new FileOutputStream(file);
				dos = new DataOutputStream(new BufferedOutputStream(fos,
						CACHE_LIST_RW_BUFFER));
				dos.writeUTF(uuid);
				dos.writeDouble(VERSION);

				dos.writeInt(tasks.size());
				for (Object object : tasks) {
					di = (DownloadTaskInfo) object;
					di.writeTo(dos);
				}
				written = true;
			} catch (Exception e) {
				Log.e(TAG, "Save downloading task list failed[" + e + "]");
			} finally {
				if (dos != null) {
					try {
						dos.flush();
						fos.getFD().sync();
						dos.close();
						if (written) {
							file.renameTo(new File(AppConfig.getBaseDir() + "/."
									+ mPackageName + SUFFIX_DOWNLOADING_LIST));
						}
					} catch (final Exception e) {
					}
				}
			}

		}
	}

	/**
	 * Returns the first task that is not running and has retryCount 0; otherwise the one with the
	 * lowest retryCount, the earlier task winning ties. Retries [3, 1, 1] pick the second task.
	 */
	private DownloadTaskInfo pickNextTask() {
		DownloadTaskInfo nextTask = null;
		// While the disk was last seen full it is rechecked here; if still full, null is returned
		// and nothing new is scheduled.
		if (diskFull) {
			diskFull = isDiskFull();
		}

		if (!diskFull) {
			synchronized (tasks) {
				if (tasks.size() > 0) {
					int minRetryCount = Integer.MAX_VALUE;
					for (Object object : tasks) {
						DownloadTaskInfo task = (DownloadTaskInfo) object;
						// skip dead links (6) and paused tasks (2)
						if (task.status == DownloadTaskInfo.STATUS_DEAD_LINK
								|| task.status == DownloadTaskInfo.STATUS_PAUSED) {
							// do nothing
						} else {
							// if there is a unexecuted task.
							if (!isTaskRunning(task)) {
								if (task.retryCount == 0) {
									nextTask = task;
									break;
								} else if (task.retryCount < minRetryCount) {
									minRetryCount = task.retryCount;
									nextTask = task;
								}
							}
						}
					}
				}
			}
		}
		return nextTask;
	}

	/**
	 * A task counts as a duplicate when its name is "book" and its id equals the novel id. The
	 * folder is named description_id and each chapter becomes one SubTaskInfo in the given order.
	 * saveInfo starts the save thread even for a duplicate.
	 */
	public synchronized void addBookTask(NovelItem novel, List novelUrls,
			boolean saveInfo) {
		boolean exist = false;
		synchronized (tasks) {
			for (Object object : tasks) {
				DownloadTaskInfo info = (DownloadTaskInfo) object;
				if ("book".equals(info.name) && novel.getId().equals(info.id)) {
					exist = true;
					break;
				}
			}

			if (!exist) {
				String fileName = toFileName(novel.getDescription() + "_" + novel.getId());
				// mkdir
				ResourceHelper.ensureDirectory(AppConfig.getResourceFilePath(
						"book", fileName));

				// add a serial download task
				List urlDetail = new ArrayList();
				for (final Object obj : novelUrls) {
					final NovelItem.NovelChapter chapter = (NovelItem.NovelChapter) obj;
					final SubTaskInfo task = new SubTaskInfo(chapter.getSeq(),
							chapter.getUrl());
					urlDetail.add(task);
				}
				DownloadTaskInfo task = new ChaptersDownloadTaskInfo(
						novel.getFormat2(), "book", novel.getId(), fileName,
						urlDetail);
				if (novel.getExtras() != null) {
					task.setHeaders(novel.getExtras());
				}
				tasks.add(task);
				// A new task lifts a global pause.
				paused = false;
			}
		}

		if (!exist) {
			synchronized (scheduleThread) {
				tasksChanged = true;
				Log.e(TAG, "[addDownloadTask]not found. notify that ScheduleThread to run!");

				scheduleThread.notify();
			}
		} else {
			Log.e(TAG, "[addDownloadTask]found!ignore add action!");
		}
		if (saveInfo) {
			startBookThread(novel);
		}
	}

	private void startBookThread(NovelItem novel) {
		new JsonSaveThread(this, novel).start();
	}

	/**
	 * Sets the dirty flag without notifying, so the change is saved on the scheduler's next pass.
	 */
	void markTaskConnecting(DownloadWorker worker) {
		worker.getTask().status = DownloadTaskInfo.STATUS_CONNECTING;
		tasksChanged = true;
	}

	/**
	 * Tasks with no URL are skipped. A duplicate is one with the same category name and id. If the
	 * description clashes with a queued savePath or an existing file, a numbered name is used and
	 * written to the DownloadRecord; with no record, nothing is queued and the scheduler is not
	 * woken.
	 */
	public synchronized void addTask(String taskName, BookItem info) {
		// check url list
		if (info.getUrls().size() == 0) {
			Log.e(TAG, "Task for " + info.getName() + " has no url!");
		} else {
			boolean exist = false;
			synchronized (tasks) {
				for (Object object : tasks) {
					DownloadTaskInfo di = (DownloadTaskInfo) object;
					if (taskName.equals(di.name) && info.getId().equals(di.id)) {
						exist = true;
						break;
					}
				}
				if (!exist) {
					String fileName = null;
					String description = toFileName(info.getDescription());
					// make sure same filename will not be replaced:
					boolean fileExist = hasTaskWithFileName(description)
							|| new File(AppConfig.getResourceFilePath(
									taskName, description)).exists();
					if (fileExist) {
						fileName = makeUniqueFileName(taskName,
								description);
						DownloadRecord record = LocalDataManager.getInstance()
								.getRecord(taskName, info.getId());
						if (record == null) {
							return;
						}

						record.setFileName(fileName);
						LocalDataManager.getInstance().updateRecord(taskName,
								record);
					}

					DownloadTaskInfo task = new DownloadTaskInfo(
							info.getUrls(), info.getFormat2(), taskName,
							info.getId(),
							fileExist ? fileName : description);
					if (info.getExtras() != null) {
						task.setHeaders(info.getExtras());
					}

					tasks.add(task);
					paused = false;
				}
			}

			if (!exist) {
				synchronized (scheduleThread) {
					tasksChanged = true;
					scheduleThread.notify();
				}
			}
		}
	}

	/**
	 * Runs the chapter worker on its own thread without adding the task to tasks or
	 * runningWorkers, so it is neither saved nor counted toward the concurrency limit.
	 */
	public synchronized void downloadBook(NovelItem novel, List novelUrls,
			boolean saveInfo) {
		String fileName = toFileName(novel.getDescription() + "_" + novel.getId());
		// mkdir
		ResourceHelper.ensureDirectory(AppConfig.getResourceFilePath("book",
				fileName));

		// add a serial download task
		List urlDetail = new ArrayList();
		for (Object obj : novelUrls) {
			NovelItem.NovelChapter chapter = (NovelItem.NovelChapter) obj;
			SubTaskInfo task = new SubTaskInfo(chapter.getSeq(),
					chapter.getUrl());
			urlDetail.add(task);
		}
		DownloadTaskInfo task = new ChaptersDownloadTaskInfo(
				novel.getFormat2(), "book", novel.getId(), fileName, urlDetail);
		if (novel.getExtras() != null) {
			task.setHeaders(novel.getExtras());
		}
		DownloadWorker worker = createWorker(task);
		new Thread(worker).start();
		if (saveInfo) {
			startBookThread(novel);
		}
	}

	/**
	 * Removes the task and worker, marks the task finished and wakes the scheduler. If the manager
	 * was stopped, the notify throws and the catch loads the saved list, removes the task, saves
	 * the list and empties memory again. The local record is then set to status 1 and the listener
	 * gets onTaskAdded.
	 */
	void onWorkerFinished(DownloadWorker worker) {
		synchronized (tasks) {
			// remove from task list
			tasks.remove(worker.getTask());
		}
		synchronized (runningWorkers) {
			worker.getTask().status = DownloadTaskInfo.STATUS_DOWNLOAD_FINISHED;
			runningWorkers.remove(worker);
		}
		try {
			synchronized (scheduleThread) {
				tasksChanged = true;
				scheduleThread.notify();
			}
		} catch (Exception e) {
			Log.d(TAG,
					"Download Manager stopped, but the task just finished, sync the status.");
			// sync status
			synchronized (tasks) {
				loadTaskList();
				tasks.remove(worker.getTask());
				saveTaskList();
				tasks.clear();
			}
		}
		LocalDataManager localMgr = LocalDataManager.getInstance();
		DownloadRecord rec = localMgr.getRecord(worker.getTask().name,
				worker.getTask().id);
		rec.setStatus(1);
		localMgr.updateRecord(worker.getTask().name, rec);
		downloadHandler.onTaskAdded(worker.getTask());
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	/**
	 * The pool is sized from this value in init, so it must be set before start.
	 */
	public void setNumOfConcurrentThreads(int num) {
		if (started) {
			throw new RuntimeException(
					"Should call setNumOfConcurrentThreads before the start method was called!");
		}
		if (num < 1) {
			throw new IllegalArgumentException(
					"The NumOfConcurrentThreads must be greater than 0!");
		} else {
			this.numOfConcurrentThreads = num;
		}
	}

	public void setScheduleInterval(int interval) {
		this.scheduleInterval = interval;
	}

	/**
	 * Only a task still in the list is marked paused; its worker, if any, is asked to quit.
	 */
	public synchronized void pauseTask(DownloadTaskInfo task) {
		boolean found = false;
		synchronized (tasks) {
			if (tasks.contains(task)) {
				task.status = DownloadTaskInfo.STATUS_PAUSED;
				found = true;
			}
		}

		if (found) {
			synchronized (runningWorkers) {
				for (Object object : runningWorkers) {
					DownloadWorker worker = (DownloadWorker) object;
					if (worker.getTask() == task) {
						worker.quit();
						break;
					}
				}
			}

			synchronized (scheduleThread) {
				tasksChanged = true;
				scheduleThread.notify();
			}
		}
	}

	/**
	 * Chapter tasks leave the list on any error, while others stay to be retried. The .part file
	 * is deleted only when the task is no longer listed and the scheduler exists.
	 */
	void onWorkerError(DownloadWorker worker) {
		if (worker.getTask() instanceof ChaptersDownloadTaskInfo) {
			synchronized (tasks) {
				Log.e(TAG, "remove this serial download worker[" + worker);
				tasks.remove(worker.getTask());
			}
		}
		synchronized (runningWorkers) {
			runningWorkers.remove(worker);
		}

		synchronized (tasks) {
			// delete the file if the task was deleted
			if (!tasks.contains(worker.getTask()) && scheduleThread != null) {
				File file = new File(AppConfig.getResourceFilePath(worker.getTask().name, worker.getTask().savePath)
						+ ".part");
				if (file.exists()) {
					file.delete();
				}
			}
		}

		final ScheduleThread st = scheduleThread;
		// A requested quit just wakes the scheduler. Otherwise the disk is checked: with space
		// left the task becomes a dead link once its retries are used up, or failed otherwise;
		// with the disk full it is marked failed and onAllFinished fires when no worker is left.
		if (worker.isQuitRequested()) {
			if (st != null) {
				synchronized (st) {
					st.notify();
				}
			}
		} else {
			diskFull = isDiskFull();
			if (!diskFull) {
				if (worker.getTask().isMaxRetriesReached()) {
					Log.e(TAG, "Retry count exceeds the max limit, mark to dead link!");
					worker.getTask().status = DownloadTaskInfo.STATUS_DEAD_LINK;
				} else {
					worker.getTask().status = DownloadTaskInfo.STATUS_DOWNLOAD_FAILED;
				}
				if (worker.getTask() instanceof ChaptersDownloadTaskInfo) {
					Log.e(TAG, "It's a serial book!!!!!");
					downloadHandler.onTaskRemoved(worker.getTask());
				}
			} else {
				Log.d(TAG, "Download failed due to disk full error, failed task: " + worker.getTask().savePath);
				worker.getTask().status = DownloadTaskInfo.STATUS_DOWNLOAD_FAILED;
				if (runningWorkers.size() == 0) {
					downloadHandler.onAllFinished();
				}
			}
			if (st != null) {
				synchronized (st) {
					tasksChanged = true;
					st.notify();
				}
			}
		}
	}

	/**
	 * Sets the task back to waiting and resets its retry counters, which also lifts a global
	 * pause.
	 */
	public synchronized void resumeTask(DownloadTaskInfo task) {
		paused = false;

		boolean found = false;
		synchronized (tasks) {
			if (tasks.contains(task)) {
				task.status = DownloadTaskInfo.STATUS_WAITTING;
				task.resetRetryCounters();
				found = true;
			}
		}

		if (found) {
			synchronized (scheduleThread) {
				tasksChanged = true;
				scheduleThread.notify();
			}
		}
	}

	/**
	 * While the manager runs, a task already removed from the list has its .part file deleted
	 * here. The scheduler is woken in either case if it exists.
	 */
	void onWorkerCancelled(DownloadWorker worker) {
		if (!stopped) {
			boolean found;
			synchronized (tasks) {
				found = tasks.contains(worker.getTask());
			}

			synchronized (runningWorkers) {
				runningWorkers.remove(worker);
			}

			if (!found) {
				Log.d(TAG, "Task deleting, delete the part file");
				// delete the part file
				final File file = new File(
						AppConfig.getResourceFilePath(worker.getTask().name,
								worker.getTask().savePath)
								+ ".part");
				if (file.exists()) {
					file.delete();
				}
			}
		}

		final ScheduleThread st = scheduleThread;
		if (st != null) {
			synchronized (st) {
				st.notify();
			}
		}

	}

	/**
	 * If a worker holds the task, it is asked to quit and its own callback removes the .part file,
	 * since the task is no longer listed; otherwise the file is deleted here. The scheduler is
	 * notified even when the task was not found.
	 */
	public synchronized void deleteTask(DownloadTaskInfo task) {
		boolean found = false;

		synchronized (tasks) {
			if (tasks.contains(task)) {
				tasks.remove(task);
				found = true;
			}
		}

		if (found) {
			synchronized (runningWorkers) {
				boolean halt = false;
				for (Object object : runningWorkers) {
					DownloadWorker worker = (DownloadWorker) object;
					if (worker.getTask() == task) {
						worker.quit();
						halt = true;
					}
				}
				if (!halt) {
					// delete the part file
					final File file = new File(AppConfig.getResourceFilePath(task.name,
							task.savePath) + ".part");
					if (file.exists()) {
						file.delete();
					}
				}
			}
		}

		synchronized (scheduleThread) {
			tasksChanged = true;
			scheduleThread.notify();
		}

	}

	/**
	 * The pool reads this value in init, so it has to be set before start.
	 */
	public void setWorkerKeepAliveTime(long time) {
		if (started) {
			throw new RuntimeException(
					"Should call setWorkerKeepAliveTime before the start method was called!");
		}
		this.workerKeepAliveTime = time;
	}

	public void setConnectionTimeout(int timeout) {
		this.connectionTimeout = timeout;
	}

	public void setThreadPriority(int threadPriority) {
		this.threadPriority = threadPriority;
	}

	public synchronized void start() {
		startScheduleThread();
	}

	public synchronized void stop() {
		// Destroys the static instance, which may not be this object.
		DownloadManager.instance.destroy();
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public int getNumOfConcurrentThreads() {
		return numOfConcurrentThreads;
	}

	public long getWorkerKeepAliveTime() {
		return workerKeepAliveTime;
	}

	public int getThreadPriority() {
		return threadPriority;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public int getScheduleInterval() {
		return scheduleInterval;
	}

	/**
	 * Marks every task paused, blocks new scheduling and asks every running worker to quit.
	 */
	public synchronized void pauseAll() {
		synchronized (tasks) {
			for (Object object : tasks) {
				DownloadTaskInfo where = (DownloadTaskInfo) object;
				where.status = DownloadTaskInfo.STATUS_PAUSED;
			}
		}

		paused = true;

		synchronized (runningWorkers) {
			for (Object object : runningWorkers) {
				DownloadWorker worker = (DownloadWorker) object;
				worker.quit();
			}
		}

		synchronized (scheduleThread) {
			tasksChanged = true;
			scheduleThread.notify();
		}
	}

	/**
	 * Only paused tasks return to waiting; failed and dead-link tasks keep their status.
	 */
	public synchronized void resumeAll() {
		synchronized (tasks) {
			for (Object object : tasks) {
				DownloadTaskInfo where = (DownloadTaskInfo) object;
				if (where.status == DownloadTaskInfo.STATUS_PAUSED) {
					where.status = DownloadTaskInfo.STATUS_WAITTING;
					where.resetRetryCounters();
				}
			}
		}
		paused = false;

		synchronized (scheduleThread) {
			tasksChanged = true;
			scheduleThread.notify();
		}
	}

	/**
	 * For connecting or downloading tasks the .part file is left to the worker's cancel callback,
	 * which finds the task gone and deletes it.
	 */
	public synchronized void cancelAll() {
		synchronized (tasks) {
			for (Object object : tasks) {
				DownloadTaskInfo task = (DownloadTaskInfo) object;
				if (task.status != DownloadTaskInfo.STATUS_CONNECTING
						&& task.status != DownloadTaskInfo.STATUS_DOWNLOADING) {
					final File file = new File(AppConfig.getResourceFilePath(task.name,
							task.savePath) + ".part");
					if (file.exists()) {
						file.delete();
					}
				}
			}
			tasks.clear();
		}

		synchronized (runningWorkers) {
			for (Object object : runningWorkers) {
				DownloadWorker worker = (DownloadWorker) object;
				worker.quit();
			}
		}

		synchronized (scheduleThread) {
			tasksChanged = true;
			scheduleThread.notify();
		}
	}

	/**
	 * A shallow copy: callers can iterate it while the list changes, but the task objects are
	 * shared.
	 */
	public List getTasks() {
		synchronized (tasks) {
			return (List) ((LinkedList) tasks).clone();
		}
	}

	/**
	 * Only marks the list dirty; it is saved on the scheduler's next pass, at most
	 * scheduleInterval later or IDLE_WAITING_TIME when idle.
	 */
	void requestScheduleUpdate() {
		tasksChanged = true;
	}

	void requestScheduleRefresh() {
		tasksChanged = true;
	}

	/**
	 * Waiting, connecting, downloading and failed tasks all count as active.
	 */
	public synchronized boolean hasActiveTasks() {
		synchronized (tasks) {
			for (Object object : tasks) {
				DownloadTaskInfo task = (DownloadTaskInfo) object;
				if (task.status != DownloadTaskInfo.STATUS_DEAD_LINK
						&& task.status != DownloadTaskInfo.STATUS_PAUSED
						&& task.status != DownloadTaskInfo.STATUS_DOWNLOAD_FINISHED) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Reports the list, clears tasks and workers, then reports the empty list; nothing is saved
	 * and the scheduler is not woken here.
	 */
	public synchronized void resetTasks() {
		this.downloadHandler.onTasksUpdated(getTasks());
		synchronized (tasks) {
			tasks.clear();
		}

		synchronized (runningWorkers) {
			for (Object object : runningWorkers) {
				DownloadWorker worker = (DownloadWorker) object;
				worker.quit();
			}
			runningWorkers.clear();
		}

		this.downloadHandler.onTasksUpdated(getTasks());
	}

	public synchronized void onSdCardMounted() {
		Log.d("downmanage notifySdCardMounted >>>>>", "change");
		// The saved list is loaded only when no tasks are held in memory.
		if (tasks.isEmpty()) {
			loadTaskList();
		}
		this.downloadHandler.onTasksUpdated(getTasks());
		this.downloadHandler.onTasksFinished(getTasks());

		// Wakes the scheduler without setting tasksChanged, so this pass schedules tasks but does
		// not save the list.
		synchronized (scheduleThread) {
			scheduleThread.notify();
		}
	}

	/**
	 * Builds three sample tasks (downloading, paused, dead link) and returns them without adding
	 * them to the manager.
	 */
	public List createTestTasks() {
		List l = new ArrayList();
		List urlList = new ArrayList();
		urlList.add("www.test.com");
		DownloadTaskInfo task = new DownloadTaskInfo(urlList, "www.pageurl.com", "soft", "001", "Test data-task 1.apk");
		task.size = 2789895;
		task.offset = 1500000;
		task.speed = 272989;
		task.status = DownloadTaskInfo.STATUS_DOWNLOADING;
		l.add(task);
		task = new DownloadTaskInfo(urlList, "www.pageurl.com", "soft", "002", "Test data-task 2.apk");
		task.size = 278989;
		task.offset = 36923;
		task.speed = 72989;
		task.status = DownloadTaskInfo.STATUS_PAUSED;
		l.add(task);
		task = new DownloadTaskInfo(urlList, "www.pageurl.com", "soft", "003", "Test data-task 3.apk");
		task.size = 28878989;
		task.offset = 2887989;
		task.speed = 712989;
		task.status = DownloadTaskInfo.STATUS_DEAD_LINK;
		l.add(task);
		return l;
	}
}
