/*
 * Runs file downloads over HttpURLConnection and reports their state to per-download listeners and
 * to one manager-wide TaskListener. New downloads enter submit, are ordered in queuedNames and run
 * on a thread pool up to maxConcurrent at a time, tracked in activeNames and beans. Cancelled
 * downloads restart on threads of their own, tracked in runningThreads and pendingBeans. Each
 * download task connects, resumes from a ".dl" temp file, copies chunks, then renames the file and
 * posts a Message to a main-looper Handler. MessageCallback calls the listeners, frees the slot
 * for the next queued URL, and once nothing is left a 90-second timer shuts everything down.
 */
package app.download;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zaldelia.download.model.DownloadBean;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 *  下载管理器
 */
public class DownloadManager {
    //消息类型
    private static final int TYPE_FAIL = -1;
    /**
     * Each TYPE_ value becomes Message.what and picks the branch in MessageCallback; only
     * TYPE_PROGRESS leaves the task's bookkeeping untouched.
     */
    private static final int TYPE_PROGRESS = 0;
    private static final int TYPE_SUCCESS = 1;
    private static final int TYPE_WAIT_TO_WIFI = 2;
    private static final int TYPE_COMPLETE = 3;
    private static final int TYPE_PAUSE = 4;
    /**
     * System property naming the content server to use instead of the host of every download URL,
     * e.g. "http://127.0.0.1:8080" for the stand-in in stubs/. Unset, the URLs are opened as given.
     */
    public static final String CONTENT_SERVER = "puzzle.content.server";
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static DownloadManager instance;

    /**
     * 1024>>1 is 512 bytes, used as the read array and as both stream buffers; writeStream
     * allocates the array per call, so setBufferSize affects only downloads that start afterwards.
     */
    private static int bufferSize = 1024>>1;
    /**
     * URL to bean for cancelled-and-restarted downloads; notifyFinished and MessageCallback look
     * here when beans has no entry for the URL.
     */
    private final Map pendingBeans  = new Hashtable();
    private final Context appContext;
    /**
     * Recreated by submitQueued when the idle stop has shut it down.
     */
    private ThreadPoolExecutor MyEXECUTOR;
    /**
     * URL to the dedicated Thread started by startDownload; for restart tasks the presence of the
     * URL here is also the go-ahead checked after every chunk, so removing it stops that task.
     */
    private final Map runningThreads = Collections.synchronizedMap(new Hashtable());
    /**
     * URL to bean for queued and executor-run downloads; MessageCallback resolves a message's URL
     * here first.
     */
    private final Map beans = new Hashtable();
    /**
     * Caps activeNames and is the pool's maximum size when createExecutor runs.
     */
    private static int maxConcurrent = 4;
    private final List queuedNames = new LinkedList();//任务队列
    /**
     * Synchronized because worker threads read it under synchronized(activeNames) as the stop
     * signal for executor tasks while the main thread adds and removes names.
     */
    private final List activeNames = Collections.synchronizedList(new LinkedList());//执行队列
    private TimerTask timeoutTask;
    /**
     * stopAll cancels and nulls it, after which scheduleIdleStop schedules nothing more.
     */
    private Timer timer;
    /**
     * Bound to the main looper, so every status message, and the listener calls it triggers, is
     * handled on the main thread whatever thread sent it.
     */
    private final Handler handler;
    private TaskListener listener;

    /**
     * Only the first Context ever passed is used; later calls return the same instance and ignore
     * their argument.
     */
    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager(context);
        }
        return instance;
    }

    /**
     * Keeps the application context, not the caller's, since the instance outlives any single
     * screen.
     */
    DownloadManager(Context context){
        this.appContext = context.getApplicationContext();
        this.timer = new Timer();
        this.handler = new Handler(Looper.getMainLooper(), new MessageCallback());
        createExecutor();
    }
    /**
     * Wraps the target in another Runnable and returns the thread unstarted; callers start it and
     * record it in runningThreads.
     */
    private Thread newThread(final Runnable target) {
        Runnable task = new Runnable() { public void run() { target.run(); } };
        Thread result = new Thread(task);
        return result;
    }
    private void createExecutor() {
        // One core thread, at most maxConcurrent threads, extra threads released after 300 idle
        // seconds, and a queue that holds one waiting task.
        MyEXECUTOR = new DownloadExecutor(
                1,
                maxConcurrent,
                300L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(1),
                new RejectedExecutionHandler(){
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                        // Only a RunnableWrapper around a NamedTask is recovered; any other
                        // rejected runnable is dropped without notice. The URL stays in
                        // queuedNames, so the submitQueued after the next finished task picks it
                        // up again (submitting it again here, with the pool still full, recursed
                        // until the stack overflowed).
                        if (r instanceof RunnableWrapper){
                            Runnable runnable = ((RunnableWrapper) r).getTask();
                            if (runnable instanceof NamedTask) {
                                String url = ((NamedTask) runnable).getName();
                                if(!TextUtils.isEmpty(url)){
                                    // Freeing the URL's slot in activeNames lets a later
                                    // submitQueued treat it as not running and submit it again.
                                    activeNames.remove(url);
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Fires onIdle at most once per registered listener and then drops it, so a later idle stop
     * notifies no one unless setListener is called again.
     */
    private synchronized void releaseListener() {
        if (listener != null){
            listener.onIdle();
            listener = null;
        }
    }

    /**
     * Restart path, run outside the executor and outside the maxConcurrent limit. A finished bean
     * loses its saved file first, so it always downloads again. An unfinished bean whose file
     * exists is reported complete: through a completion thread if a restart for the URL is
     * pending, or at once on the caller's thread otherwise. In every other case the bean is
     * recorded in pendingBeans and a download thread starts unless one is already recorded for the
     * URL.
     */
    private void startDownload(DownloadBean downloadBean) {
        if(downloadBean.isFinished() && new File(downloadBean.getSavePath()).exists()){
            new File(downloadBean.getSavePath()).delete();
        }
        if (new File(downloadBean.getSavePath()).exists()){//文件已完成
            if(pendingBeans.containsKey(downloadBean.getUrl())){
                if (!runningThreads.containsKey(downloadBean.getUrl())){
                    Thread thread = newThread(createCompleteTask(downloadBean));
                    thread.start();
                    runningThreads.put(downloadBean.getUrl(), thread);
                }
            }else {
                if (downloadBean.getListener() != null){
                    downloadBean.getListener().onComplete(downloadBean.getUrl(),downloadBean.getSavePath(),downloadBean.getTag());
                }
            }
        }else{
            // Replacing the entry makes the newest bean the one MessageCallback and notifyFinished
            // find for this URL.
            pendingBeans.remove(downloadBean.getUrl());
            pendingBeans.put(downloadBean.getUrl(),downloadBean);
            //添加下载记录
            if (!runningThreads.containsKey(downloadBean.getUrl())){
                Thread thread = newThread(createDownloadTask(downloadBean));
                thread.start();
                runningThreads.put(downloadBean.getUrl(),thread);
            }
        }
    }

    /**
     * Returns false, after calling onComplete, when the saved file already exists and the URL is
     * not yet known in beans; finished beans lose their files first, so they always queue.
     * Otherwise the bean replaces any earlier one for the URL and true is returned.
     */
    private boolean shouldQueue(DownloadBean downloadBean) {
        if(downloadBean.isFinished()){
            deleteFiles(downloadBean);
        }
        String key = downloadBean.getUrl();
        if(new File(downloadBean.getSavePath()).exists() && !beans.containsKey(key)){
            if (downloadBean.getListener() != null){
                downloadBean.getListener().onComplete(downloadBean.getUrl(),downloadBean.getSavePath(),downloadBean.getTag());
            }
            return false;
        }
        // A new task arriving during the 90-second idle wait stops the pending shutdown.
        cancelTimeoutTask();
        beans.remove(key);
        beans.put(key,downloadBean);
        return true;
    }
    /**
     * Clears only the restart-side records; beans, queuedNames and activeNames are left as they
     * are.
     */
    private void removeRecord(String url) {
        pendingBeans.remove(url);
        runningThreads.remove(url);
    }
    // A cancelled bean without a thread of its own waited for an executor task on its URL; that
    // task has now ended, so the restart begins.
    private void endCancelled(DownloadBean downloadBean) {
        // A URL still in runningThreads means the message came from the bean's own restart thread,
        // which has ended, so only its records are cleared.
        if (runningThreads.containsKey(downloadBean.getUrl())) {
            removeRecord(downloadBean.getUrl());
        } else {
            startDownload(downloadBean);
        }
    }
    /**
     * Removes the URL from every executor-side structure, which also removes the go-ahead that
     * executor tasks check.
     */
    private void forgetTask(String key) {
        beans.remove(key);
        queuedNames.remove(key);
        activeNames.remove(key);
    }
    /**
     * Safe to call from worker threads because the message is only posted; handling happens later
     * on the main looper.
     */
    private void sendStatus(int type, String name, int percent, Throwable throwable) {
        handler.sendMessage(buildMessage(type, name, percent, throwable));
    }
    /**
     * Also sets the JVM-wide http.maxConnections property used by HttpURLConnection's keep-alive
     * pool; an executor built earlier keeps the maximum pool size it was built with.
     */
    public static void setMaxConnections(int value) {
        System.setProperty("http.maxConnections", "" + value);
        maxConcurrent = value;
    }
    /**
     * A value of 0 makes BufferedInputStream throw inside writeStream, and a negative one makes
     * the array allocation throw into fetchFile; both end the download as TYPE_FAIL.
     */
    public static void setBufferSize(int value) {
        bufferSize = value;
    }
    /**
     * Removing the URL first lets a resubmission move it. A HIGH bean that is not wifi-only, or
     * any non-HIGH wifi-only bean, goes before the first queued LOW bean (names without a bean
     * count as not LOW). A HIGH wifi-only bean goes to the front. Any other bean goes before the
     * last name: with [a, b, c] queued, x lands at index 2, giving [a, b, x, c]; into an empty
     * queue it goes at index 0.
     */
    private void enqueue(DownloadBean downloadBean) {
        queuedNames.remove(downloadBean.getUrl());
        int index = 0;
        if (downloadBean.getLevel() == DownloadBean.LEVEL.HIGH) {
            if (!downloadBean.isWifiOnly()) {
                for (Iterator iter = queuedNames.iterator(); iter.hasNext();) {
                    String key = (String) iter.next();
                    DownloadBean tmp = (DownloadBean) beans.get(key);
                    if (tmp != null && tmp.getLevel() == DownloadBean.LEVEL.LOW) {
                        break;
                    }
                    index++;
                }
            }
        } else if (downloadBean.isWifiOnly()) {
            for (Iterator iter = queuedNames.iterator(); iter.hasNext();) {
                String key = (String) iter.next();
                DownloadBean tmp = (DownloadBean) beans.get(key);
                if (tmp != null && tmp.getLevel() == DownloadBean.LEVEL.LOW) {
                    break;
                }
                index++;
            }
        } else {
            if (queuedNames.size() > 0) {
                index = queuedNames.size() - 1;
            }
        }
        queuedNames.add(index, downloadBean.getUrl());
    }
    /**
     * shutdownNow interrupts running workers and drops the waiting task; only beans is cleared
     * here.
     */
    private void shutdownExecutor() {
        if (!MyEXECUTOR.isShutdown()) {
            MyEXECUTOR.shutdownNow();
        }
        beans.clear();
    }
    /**
     * Synchronized with releaseListener because the idle TimerTask runs on the Timer's thread.
     */
    private synchronized void cancelTimeoutTask() {
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
    }
    /**
     * Submits only while a slot is free; a full pool waits for the next finishTask or pause
     * message to call this again.
     */
    private void dispatchQueued() {
        if (queuedNames.size() == 0) return;
        if (activeNames.size() < maxConcurrent) {
            submitQueued();
        }
    }
    /**
     * Names stay in queuedNames after submission and leave only through forgetTask or a pause, so
     * the activeNames check is what keeps a running URL from being submitted twice. Names without
     * a bean are skipped but kept.
     */
    private void submitQueued() {
        Iterator iter = queuedNames.iterator();
        // The activeNames size is checked again on each pass, since every submission adds one
        // name.
        while (iter.hasNext() && activeNames.size() < maxConcurrent) {
            String name = (String) iter.next();
            if (activeNames.contains(name)){
                continue;
            }
            DownloadBean downloadBean = (DownloadBean) beans.get(name);
            if (downloadBean != null) {
                // After the idle stop the old executor accepts nothing, so a fresh one is built
                // before the first new submission.
                if (MyEXECUTOR.isShutdown()) {
                    createExecutor();
                }
                activeNames.add(downloadBean.getUrl());
                // A saved file that already exists is reported through a completion task without
                // using the network.
                if(new File(downloadBean.getSavePath()).exists()){
                    MyEXECUTOR.submit(createCompleteTask(downloadBean));
                }else {
                    MyEXECUTOR.submit(createDownloadTask(downloadBean));
                }
            }
        }
    }
    /**
     * Only schedules when beans is empty, replacing any earlier timeout. After 90000 ms, or 90
     * seconds, with no new task, the TimerTask shuts down the executor, cancels the timer and
     * calls onIdle on the Timer's thread.
     */
    private void scheduleIdleStop() {
        if (beans.size() == 0) {
            if (timeoutTask != null){
                timeoutTask.cancel();
                timeoutTask = null;
            }
            timeoutTask = new TimerTask() {
                @Override
                public void run() {
                    stopAll();
                    cancel();
                    releaseListener();
                }
            };
            if (timer != null){
                timer.schedule(timeoutTask, 90000L);
            }
        }
    }
    /**
     * MessageCallback reads these Bundle keys back; percent is -1 where no progress applies and
     * throwable is null except for failures and pauses.
     */
    private Message buildMessage(int type, String name, int percent, Throwable throwable) {
        Message message = new Message();
        message.what = type;
        Bundle bundle = new Bundle();
        bundle.putString("key_name",name);
        bundle.putInt("key_progress",percent);
        bundle.putSerializable("key_throwable",throwable);
        message.setData(bundle);
        return message;
    }
    /**
     * Removes the ".dl" temp file and the saved file, so the next fetchFile finds no temp file and
     * downloads from byte 0.
     */
    private boolean deleteFiles(DownloadBean downloadBean){
        //删除temp文件，删除原有文件
        new File(downloadBean.getSavePath() + ".dl").delete();
        new File(downloadBean.getSavePath()).delete();
        return true;
    }
    /**
     * Once the timer is cancelled and nulled here, no later idle stop can be scheduled by this
     * instance.
     */
    private void stopAll() {
        shutdownExecutor();
        if (timeoutTask != null){
            timeoutTask.cancel();
            timeoutTask = null;
        }
        if (timer != null){
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Called from worker threads, so onFinished runs off the main thread, unlike the listener
     * calls made in MessageCallback.
     */
    private void notifyFinished(String url){
        DownloadBean downloadBean = (DownloadBean) beans.get(url);
        if (downloadBean == null){
            downloadBean = (DownloadBean) pendingBeans.get(url);
        }
        if (downloadBean != null){
            if (downloadBean.getListener() != null){
                downloadBean.getListener().onFinished(downloadBean.getFileName(),downloadBean.getSavePath(),downloadBean.getTag());
            }
        }
    }

    /**
     * The URL is forgotten before dispatching, so its slot counts as free and beans may be empty
     * when scheduleIdleStop checks it.
     */
    private void finishTask(String key) {
        forgetTask(key);
        dispatchQueued();
        scheduleIdleStop();
    }

    /**
     * Calls onFinished on the running thread first, then posts TYPE_COMPLETE with 100 percent for
     * MessageCallback.
     */
    private NamedTask createCompleteTask(final DownloadBean downloadBean){
        return new NamedTask(downloadBean.getUrl()) {
            public void run() {
                notifyFinished(downloadBean.getUrl());
                sendStatus(TYPE_COMPLETE, downloadBean.getUrl(),100, null);
            }
        };
    }

    /**
     * Runs either on an executor worker or on a dedicated restart thread; the result of fetchFile
     * is posted as the final message.
     */
    private NamedTask createDownloadTask(final DownloadBean downloadBean) {
        return new NamedTask(downloadBean.getUrl()) {
            public void run() {
                // A wifi-only bean off wifi is not kept: MessageCallback answers TYPE_WAIT_TO_WIFI
                // with finishTask, so the bean must be submitted again later.
                if (DownloadBean.NET_TYPE.NETWORK_TYPE_WIFI.equals(downloadBean.getNetType()) && !DownloadBean.NET_TYPE.NETWORK_TYPE_WIFI.equals(DownloadBean.currentNetworkType(appContext))){
                    sendStatus(TYPE_WAIT_TO_WIFI, downloadBean.getUrl(),-1, null);
                    return;
                }
                //创建存放文件夹（已存在的非空目录沿用，空目录删除后重新创建）
                File parentPath = new File(new File(downloadBean.getSavePath()).getParent());
                // An existing directory is deleted first. This succeeds only when it is empty, and
                // mkdirs then recreates it. In a non-empty directory the delete fails, which skips
                // mkdirs and keeps the directory. One that another thread made in between (the path
                // helpers make theirs at every lookup) counts as made.
                if (!(parentPath.exists() && (!parentPath.isDirectory() || !parentPath.delete())) && !parentPath.mkdirs() && !parentPath.isDirectory()){
                    sendStatus(TYPE_FAIL, downloadBean.getUrl(),-1, new Throwable("parentPath mkdirs fail!!"));
                    return;
                }
                // A finished bean starts over from byte 0 instead of reusing its old files.
                if(downloadBean.isFinished()){
                    boolean result = deleteFiles(downloadBean);//删除原有文件
                    if (!result){
                        sendStatus(TYPE_FAIL, downloadBean.getUrl(),-1, new Throwable("delete old file fail!!"));
                        return;
                    }
                }
                // The ".dl" suffix is three characters, and both rename steps drop exactly the
                // last three characters of this path to get the saved path back.
                File tempFile = new File(downloadBean.getSavePath() + ".dl");
                // The bean's isCancelled flag goes into the isPaused parameter and picks the stop
                // signal: runningThreads for restart tasks, activeNames for executor tasks. The
                // address opened is built from the bean's getFileName value; getUrl serves only as
                // the key.
                Message message = fetchFile(downloadBean.getUrl(), downloadBean.isCancelled(), downloadBean.getNetType(),downloadBean.getFileName(), tempFile);
                handler.sendMessage(message);
            }
        };
    }

    /**
     * This listener hears onTaskDone after each failed, paused, completed or wifi-waiting task,
     * and onIdle once when the idle stop fires.
     */
    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    /**
     * Dispatches on the bean's flags: paused stops a restart thread or an executor task, cancelled
     * restarts the download, and anything else is queued unless shouldQueue reports it complete.
     */
    public  void submit(DownloadBean downloadBean) {
        if (downloadBean.isPaused()){//暂停
            if(downloadBean.isCancelled() && pendingBeans.containsKey(downloadBean.getUrl())){//移除任务
                pendingBeans.remove(downloadBean.getUrl());
                Thread thread = (Thread) runningThreads.remove(downloadBean.getUrl());
                // The restart task checks runningThreads after each chunk, so removing the record
                // above stops it even if the interrupt does not end a blocking read.
                if (thread != null && thread.isAlive() && !thread.isInterrupted()) {
                    thread.interrupt();
                }
                if (downloadBean.getListener() != null){
                    downloadBean.getListener().onPause(downloadBean.getFileName(), downloadBean.getSavePath(),downloadBean.getTag());
                }
            }else{
                // Removing the URL from activeNames makes a running executor task stop at its next
                // chunk. Its bean stays until that task's pause message has been handled.
                if (activeNames.contains(downloadBean.getUrl())){
                    queuedNames.remove(downloadBean.getUrl());
                    activeNames.remove(downloadBean.getUrl());
                }else{
                    // A URL that is not running has nothing to stop, so all its executor-side
                    // records go at once.
                    forgetTask(downloadBean.getUrl());
                }
            }
        }else if (downloadBean.isCancelled()){//取消并重新开始下载
            if(downloadBean.isFinished()){
                deleteFiles(downloadBean);
            }
            // A URL still running in the executor restarts once that task's end message is handled.
            boolean running = activeNames.contains(downloadBean.getUrl());
            // finishTask removes the URL from activeNames, so a running executor task stops at its
            // next chunk and its pause message then finds this bean in pendingBeans and calls
            // endCancelled.
            finishTask(downloadBean.getUrl());
            if (running){
                pendingBeans.put(downloadBean.getUrl(), downloadBean);
            }else{
                // With no executor task on the URL, the restart thread starts right away.
                startDownload(downloadBean);
            }
        }else if (shouldQueue(downloadBean)) {//添加下载任务
            enqueue(downloadBean);
            dispatchQueued();
        }
    }

    /**
     * Appends to tempFile, counting from completeSize. Example: total 4000 and completeSize 1000;
     * a 512-byte read gives totalLen 1512 and percent 37. A progress message goes out only when
     * the integer percent changes, so there are at most about a hundred per download. After each
     * chunk, the wifi condition and then the stop signal are checked, and each stop flushes what
     * was written.
     */
    private Message writeStream(String url,boolean isPaused,DownloadBean.NET_TYPE netType,InputStream openStream, long completeSize, long total, File tempFile) {
        long totalLen;
        InputStream input = null;
        BufferedOutputStream output = null;
        byte[] buffPool = new byte[bufferSize];
        try {
            input = new BufferedInputStream(openStream, bufferSize);
            // Append mode keeps the bytes of an earlier partial run, so a resumed stream continues
            // the file.
            output = new BufferedOutputStream(new FileOutputStream(tempFile, true), bufferSize);
            totalLen = completeSize;
            int lastPercent = 0;
            int len = 0;
            while (true){
                len = input.read(buffPool);
                if (len == -1){//文件下载完毕
                    output.flush();
                    String path=tempFile.getAbsolutePath();
                    //将dl文件重命名为原始文件
                    if (tempFile.renameTo(new File(path.substring(0, path.length() - 3)))) {
                        // onFinished runs here on the worker thread, before the TYPE_SUCCESS
                        // message reaches the main thread.
                        notifyFinished(url);//文件下载完成提示UI
                        return buildMessage(TYPE_SUCCESS, url,100,null);//文件下载完成发送消息
                    } else {
                        return buildMessage(TYPE_FAIL, url,-1,new Throwable("renameTo fail!!"));
                    }
                }
                //读取到数据
                output.write(buffPool, 0, len);
                totalLen += len;
                int percent = (int) (totalLen * 100 / total);//更新下载进度
                // More bytes than the announced length means the temp file cannot be trusted, so
                // it is deleted and the next run starts from 0.
                if(totalLen > total){//文件大小异常
                    boolean result = tempFile.delete();
                    if (!result){
                        return buildMessage(TYPE_FAIL, url,-1,new Throwable("download file err and delete fail!!"));
                    }else{
                        return buildMessage(TYPE_FAIL, url,-1,new Throwable("download file err and delete success!!"));
                    }
                }else{
                    if (percent != lastPercent){//进度更新，发送消息提示UI
                        sendStatus(TYPE_PROGRESS, url,Math.min(percent, 100), null);
                        lastPercent = percent;
                    }
                }
                //wifi环境判断
                if (DownloadBean.NET_TYPE.NETWORK_TYPE_WIFI.equals(netType) && !DownloadBean.NET_TYPE.NETWORK_TYPE_WIFI.equals(DownloadBean.currentNetworkType(appContext))){
                    output.flush();
                    return buildMessage(TYPE_WAIT_TO_WIFI, url, -1,null);
                }
                if(isPaused){
                    synchronized(runningThreads){
                        if(!runningThreads.containsKey(url)) {
                            output.flush();
                            return buildMessage(TYPE_PAUSE, url, Math.min(percent, 100),new Throwable("download pause!!"));
                        }
                    }
                }else{
                    synchronized (activeNames){
                        if (!activeNames.contains(url)){
                            output.flush();
                            return buildMessage(TYPE_PAUSE, url, Math.min(percent, 100),new Throwable("download pause!!"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            return buildMessage(TYPE_FAIL, url,-1,e);
        }finally {
            try {
                if (input != null){input.close();}
                if (openStream != null){openStream.close();}
                if (output != null) {
                    output.flush();
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Returns the message describing the outcome instead of sending it; the connection stays open
     * while writeStream copies the body and is closed in the finally block.
     */
    private  Message fetchFile(String url, boolean isPaused,DownloadBean.NET_TYPE netType,String downloadUrl, File tempFile) {
        //连接网络下载数据
        InputStream openStream=null;
        HttpURLConnection connection=null;
        try {
            String server = System.getProperty(CONTENT_SERVER);
            // With the property set, only the path and query of the download address are kept and
            // resolved against the configured server, so that server's scheme, host and port are
            // used.
            URL realUrl = server == null ? new URL(downloadUrl) : new URL(new URL(server), new URL(downloadUrl).getFile());
            connection = (HttpURLConnection) realUrl.openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestMethod("GET");
            int responseCode=-1;
            try {
                // Any exception while reading the status leaves responseCode at -1, which falls
                // through to the non-200 failure below.
                responseCode = connection.getResponseCode();
            } catch (Exception e) {
            }
            if(responseCode == 200){//开始连接下载
                // getContentLength gives -1 when the length is unknown or exceeds int range, which
                // ends in the "data err" failure below.
                int total = connection.getContentLength();       //获取完整的文件总大小
                if(total > 0){//文件大小正常
                    if (!tempFile.exists()){//首次连接文件不存在
                        boolean newFile = tempFile.createNewFile();
                        if (newFile){
                            openStream = connection.getInputStream();
                            // The stop signal is checked after connecting but before any byte is
                            // written; the temp file left empty then takes the start-over path
                            // next time.
                            if (isPaused){
                                synchronized(runningThreads){
                                    if(!runningThreads.containsKey(url)) {
                                        return buildMessage(TYPE_PAUSE, url,-1, new Throwable("download pause!!"));
                                    }
                                }
                            }else{
                                synchronized(activeNames){
                                    if (!activeNames.contains(url)){
                                        return buildMessage(TYPE_PAUSE, url,-1, new Throwable("download pause!!"));
                                    }
                                }
                            }
                            return writeStream(url, isPaused,netType,openStream, 0,total,tempFile);   //将下载的文件数据流写入到文件中
                        }else{
                            return buildMessage(TYPE_FAIL, url,-1,new Throwable("createNewFile fail!!"));
                        }
                    }
                    // A temp file of length 1 to total resumes; length 0 or longer than total
                    // starts over.
                    long length = tempFile.length();  //文件不完整
                    if (length != 0 && length <= total) {
                        // The whole body is already on disk, so the file is renamed without
                        // reading the response.
                        if (length == total){//文件已下载完成
                            String path=tempFile.getAbsolutePath();
                            //将dl文件重命名为正式文件
                            if (tempFile.renameTo(new File(path.substring(0, path.length() - 3)))) {
                                notifyFinished(url);
                                return buildMessage(TYPE_SUCCESS, url,100, null);//文件下载完成
                            } else {
                                return buildMessage(TYPE_FAIL, url,-1, new Throwable("renameTo fail!!"));
                            }
                        }else{
                            connection.disconnect();
                            connection = (HttpURLConnection) realUrl.openConnection();
                            connection.setConnectTimeout(8000);
                            connection.setReadTimeout(8000);
                            connection.setRequestMethod("GET");
                            // Example: 1000 bytes on disk and total 4000 ask for
                            // "bytes=1000-4000"; writeStream then counts from 1000, so the
                            // percentage continues from 25.
                            connection.setRequestProperty("Range","bytes=" + length + "-" + total);
                            openStream = connection.getInputStream();
                            // Error statuses already made getInputStream throw into the catch
                            // below, so this else is reached by other success codes such as a 200
                            // that ignores Range; the temp file is kept for the next attempt.
                            if (connection.getResponseCode() == 206){
                                if (isPaused){
                                    synchronized(runningThreads){
                                        if(!runningThreads.containsKey(url)) {
                                            return buildMessage(TYPE_PAUSE, url,-1, new Throwable("download pause!!"));
                                        }
                                    }
                                }else{
                                    synchronized(activeNames){
                                        if (!activeNames.contains(url)){
                                            return buildMessage(TYPE_PAUSE, url,-1, new Throwable("download pause!!"));
                                        }
                                    }
                                }
                                return writeStream(url, isPaused,netType,openStream, length,total,tempFile);   //将下载的文件数据流写入到文件中
                            }else {
                                return buildMessage(TYPE_FAIL, url,-1,new Throwable("206 -> code:"+connection.getResponseCode()+",Response fail!!"+connection.getResponseMessage()));
                            }
                        }
                    }else{
                        // The && stops before createNewFile when the delete fails, and that case
                        // is reported as a failure.
                        boolean flag=tempFile.delete()&&tempFile.createNewFile();
                        if (flag){
                            openStream = connection.getInputStream();
                            if (isPaused){
                                synchronized(runningThreads){
                                    if(!runningThreads.containsKey(url)) {
                                        return buildMessage(TYPE_PAUSE, url,-1, new Throwable("download pause!!"));
                                    }
                                }
                            }else{
                                synchronized(activeNames){
                                    if (!activeNames.contains(url)){
                                        return buildMessage(TYPE_PAUSE, url,-1, new Throwable("download pause!!"));
                                    }
                                }
                            }
                            return writeStream(url, isPaused,netType,openStream, 0,total,tempFile);   //将下载的文件数据流写入到文件中
                        }else{
                            return buildMessage(TYPE_FAIL, url,-1, new Throwable("createNewFile or delete fail!!"));
                        }
                    }
                }else{
                    return buildMessage(TYPE_FAIL, url,-1, new Throwable("Response false data err!"));
                }
            }else{
                // Includes the -1 left by a failed status read.
                return buildMessage(TYPE_FAIL, url,-1, new Throwable("200 -> code:"+responseCode+",Response fail!!"+connection.getResponseMessage()));
            }
        }catch (Exception e){
            return buildMessage(TYPE_FAIL, url,-1,e);
        }finally {
            if (connection != null){
                connection.disconnect();
            }
        }
    }

    /**
     * onTaskDone runs on the main thread; onIdle runs on the Timer's thread.
     */
    public interface TaskListener {
        void onTaskDone(String name);
        void onIdle();
    }

    /**
     * Messages whose URL is empty or has no bean in beans or pendingBeans are dropped. Returning
     * false lets the Handler's own handleMessage run as well, which does nothing for this plain
     * Handler.
     */
    private class MessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            Bundle data = message.getData();
            String url = data.getString("key_name");
            if(TextUtils.isEmpty(url)){
                return false;
            }
            DownloadBean downloadBean = (DownloadBean) beans.get(url);
            if (downloadBean == null){
                downloadBean = (DownloadBean) pendingBeans.get(url);
                if (downloadBean == null){
                    return false;
                }
            }
            DownloadListener downloadListener = downloadBean.getListener();
            switch (message.what) {
                case TYPE_PAUSE:
                    if (downloadListener != null){
                        downloadListener.onPause(downloadBean.getFileName(), downloadBean.getSavePath(),downloadBean.getTag());
                    }
                    // Cancelled beans belong to the restart path and are cleared from pendingBeans
                    // and runningThreads, or start a restart that waited for this task. For the
                    // others the freed slot goes to the next queued URL.
                    if (!downloadBean.isCancelled()){
                        // A paused URL left the queue in submit; if it is back in queuedNames, a
                        // new submission owns the bean and it is kept.
                        if (!queuedNames.contains(url)){
                            beans.remove(url);
                        }
                        dispatchQueued();
                        scheduleIdleStop();
                    }else{
                        endCancelled(downloadBean);
                    }
                    if (listener != null){
                        listener.onTaskDone(url);
                    }
                    break;
                case TYPE_FAIL:
                    // Sent as a Serializable in the Bundle and read back with a cast; for
                    // TYPE_FAIL it is never null.
                    Throwable throwable = (Throwable) data.get("key_throwable");
                    if (downloadListener != null){
                        downloadListener.onError(downloadBean.getFileName(), downloadBean.getSavePath(), throwable, downloadBean.getTag());
                    }
                    if (!downloadBean.isCancelled()){
                        finishTask(url);
                    }else{
                        endCancelled(downloadBean);
                    }
                    if (listener != null){
                        listener.onTaskDone(url);
                    }
                    break;
                case TYPE_PROGRESS:
                    // Progress changes no bookkeeping; the task keeps its slot.
                    int progress = data.getInt("key_progress");
                    if (downloadListener != null){
                        downloadListener.onProgress(url, progress, downloadBean.getTag());
                    }
                    break;
                case TYPE_SUCCESS:
                // Both the freshly downloaded and the already-present cases end the same way.
                case TYPE_COMPLETE:
                    if (downloadListener != null){
                        downloadListener.onComplete(downloadBean.getFileName(), downloadBean.getSavePath(),downloadBean.getTag());
                    }
                    if (!downloadBean.isCancelled()){
                        finishTask(url);
                    }else{
                        endCancelled(downloadBean);
                    }
                    if (listener != null){
                        listener.onTaskDone(url);
                    }
                    break;
                case TYPE_WAIT_TO_WIFI:
                    if (downloadListener != null){
                        // After this call the bean is forgotten by finishTask, so waiting for wifi
                        // means submitting it again.
                        downloadListener.onWaitWifi(downloadBean.getFileName(), downloadBean.getSavePath(),downloadBean.getTag());
                    }
                    if (!downloadBean.isCancelled()){
                        finishTask(url);
                    }else{
                        endCancelled(downloadBean);
                    }
                    if (listener != null){
                        listener.onTaskDone(url);
                    }
                    break;
            }
            return false;
        }
    }

}
