/*
 * Runs scheduled jobs off the main thread on one worker thread per service, so jobs queued
 * together are handled one after another. onCreate must run first: it starts the HandlerThread and
 * builds the handler and job map that every other method uses. onStartJob pairs each job with a
 * JobToken, stores that token under the job's parameters and posts both to the worker. The worker
 * calls the subclass's onHandleJob, which polls the token to stop early. onStopJob and onDestroy
 * mark tokens cancelled, and onDestroy also drops queued work and stops the worker.
 */
package com.quatefen.sdk_common.base;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ジョブサービス基底クラス
 */
public abstract class JobHandlerService extends JobService {
	/**
	 * Used both as the worker thread's name and as the log tag.
	 */
	private final String logTag;
	private final int threadPriority;
	/**
	 * Created in onCreate, so these are null until the service is created.
	 */
	private Handler handler;
	private MessageCallback messageCallback;
	/**
	 * Concurrent map, because onStopJob and onDestroy touch it on the main thread while the worker
	 * reads jobs.
	 */
	private Map<JobParameters, JobToken> runningJobs;

	/**
	 * コンストラクタ
	 * @param tag ログタグ
	 * @param priority スレッドの優先度(ex.Process#THREAD_PRIORITY_BACKGROUND)
	 */
	protected JobHandlerService(String tag, int priority) {
		super();
		this.logTag = tag;
		this.threadPriority = priority;
	}

	/**
	 * Looper of the worker thread; its thread is handed to each JobToken so the token can
	 * interrupt it.
	 */
	private Looper looper;
	@Override
	public void onCreate() {
		super.onCreate();

		// ワーカースレッド生成
		final HandlerThread thread = new HandlerThread(this.logTag, this.threadPriority);
		thread.start();
		this.looper = thread.getLooper();

		this.messageCallback = new MessageCallback();
		this.handler = new Handler(this.looper, this.messageCallback );
		this.runningJobs = new ConcurrentHashMap<>();
	}

	@Override
	public final boolean onStartJob(JobParameters params) {
		// このサービスは自前のワーカースレッドでジョブを処理する
		final JobToken token = new JobToken(looper.getThread());
		// Registered before posting, so an onStopJob that arrives before the worker starts still
		// finds and cancels the token.
		this.runningJobs.put(params, token);
		// Every job is posted with what = 0, which lets onDestroy clear all pending ones with a
		// single removeMessages(0).
		this.handler.obtainMessage(0, Pair.create(params, token)).sendToTarget();
		// True tells the system the job goes on asynchronously, so it stays open until jobFinished
		// is called.
		return true;
	}

	@Override
	public final boolean onStopJob(JobParameters params) {
		Log.d(logTag, "onStopJob: "+params.getJobId());
		// 実行中のジョブの停止
		JobToken token = this.runningJobs.remove(params);
		// A null token means the job was already stopped or removed, so there is nothing to
		// cancel.
		if (token != null) {
			token.cancel();
		}
		// False asks the system not to reschedule the stopped job.
		return false;
	}

	@Override
	public void onDestroy() {
		// 実行中のタスクをすべて停止する
		List<JobParameters> params = new ArrayList<>(this.runningJobs.keySet());
		// Works on a copy of the keys, so removing entries from the map does not disturb the
		// iteration.
		while (params.size() > 0) {
			JobToken token = this.runningJobs.remove(params.remove(0));
			if (token != null) {
				token.cancel();
			}
		}
		// Drops jobs still queued but not yet started, so they never reach onHandleJob.
		this.handler.removeMessages(0);
		this.looper.quit();
		this.looper.quitSafely();
		super.onDestroy();
	}

	/**
	 * ジョブ処理を呼び出す
	 * @param params ジョブパラメータ
	 * @param token ジョブ実行制御用トークン
	 * @return true:処理完了としてjobFinishedを呼び出す
	 */
	protected abstract boolean onHandleJob(JobParameters params, JobToken token);

	/**
	 * ジョブ処理を受け取るコールバック
	 */
	private class MessageCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			// Unchecked cast, sound only because onStartJob is the sole sender and always posts a
			// Pair of parameters and token.
			Pair<JobParameters, JobToken> p = (Pair<JobParameters, JobToken>)msg.obj;
			JobParameters params = p.first;
			JobToken token = p.second;
			boolean needRetry = false;
			try {
				// A true result makes the finally block call jobFinished without rescheduling. A
				// false result skips that call. A thrown exception is logged and also ends the job.
				needRetry = onHandleJob(params, token);
			} catch (Exception e) {
				Log.d(logTag, "failed to onHandleJob: "+params.getJobId(), e);
				// An exception is treated like a finished job, so the system is not left waiting
				// on it.
				needRetry = true;
			} finally {
				if (needRetry) {
					jobFinished(params, false);
				}
			}
			// Returning true marks the message as handled by this callback.
			return true;
		}
	}

	/**
	 * ジョブ実行制御用トークン。{@link JobHandlerService#onHandleJob(JobParameters, JobToken)}の呼び出し毎に生成される。
	 * ジョブは自前のスレッドで処理を行うので、キャンセルの有無を確認し処理を終了できるようにする。
	 */
	public class JobToken {

		/**
		 * 処理スレッド
		 */
		private final Thread thread;

		/**
		 * キャンセルフラグ
		 */
		private boolean cancelled;

		/**
		 * One token per job, but all tokens on a service share the same worker thread.
		 */
		JobToken(Thread thread) {
			this.thread = thread;
		}

		/**
		 * キャンセル済みかどうか
		 * @return true:キャンセル済み
		 */
		public synchronized boolean isCancelled() {
			return this.cancelled;
		}

		/**
		 * Only sets the flag; the running job sees it only when it next calls isCancelled.
		 */
		synchronized void cancel() {
			this.cancelJob(false);
		}
		/**
		 * Synchronized with isCancelled, so the flag change is visible to the worker thread;
		 * interrupt=true also interrupts the shared worker thread.
		 */
		synchronized void cancelJob(boolean interrupt) {
			// A second cancel has no effect, so the thread is interrupted at most once per token.
			if (this.cancelled) return;
			this.cancelled = true;
			if (interrupt) {
				this.thread.interrupt();
			}
		}
	}
}
