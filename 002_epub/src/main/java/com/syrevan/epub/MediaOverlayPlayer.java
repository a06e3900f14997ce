package com.syrevan.epub;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Plays a reader's media overlay with android.media.MediaPlayer: each Parallel's audio
 * (timing.path) from its begin to its end time, then the next one, telling its MediaOverlayHost
 * of each start and end and of the end of all. reset() stops and asks the host for the parallels
 * of the pages it shows. Sequence based, a parallel that goes on in the same file where the last
 * one ended plays on without a seek. Runs on the main thread; run() is the end-time check.
 */
class MediaOverlayPlayer implements Runnable, MediaPlayer.OnCompletionListener {
	private MediaOverlayHost host;
	private boolean sequenceBased;
	private final ArrayList parallels = new ArrayList();
	private final MediaPlayer player = new MediaPlayer();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String loadedPath;
	private Parallel current;
	private boolean started;
	private boolean paused;

	MediaOverlayPlayer(Context context){
		player.setOnCompletionListener(this);
	}

	void setHost(MediaOverlayHost host){
		this.host = host;
	}

	void setSequenceBased(boolean sequenceBased){
		this.sequenceBased = sequenceBased;
	}

	void reset(){
		stopPlayingParallel();
		parallels.clear();
		if (host!=null)host.makeParallels(parallels);
	}

	int getParallelCount(){
		return parallels.size();
	}

	Parallel getParallel(int index){
		if (index<0 || index>=parallels.size())return null;
		return (Parallel) parallels.get(index);
	}

	void playFirstParallel(){
		playParallelByIndex(0);
	}

	void playParallelByIndex(int index){
		Parallel parallel = getParallel(index);
		if (parallel!=null)play(parallel, false);
	}

	void playParallel(Parallel parallel){
		play(parallel, false);
	}

	void playNextParallel(){
		playParallelByIndex(parallels.indexOf(current)+1);
	}

	void playPrevParallel(){
		if (current!=null)playParallelByIndex(parallels.indexOf(current)-1);
	}

	void pausePlayingParallel(){
		if (!started || paused)return;
		handler.removeCallbacks(this);
		player.pause();
		paused = true;
	}

	void resumePlayingParallel(){
		if (!paused)return;
		player.start();
		paused = false;
		scheduleEndCheck();
	}

	void stopPlayingParallel(){
		handler.removeCallbacks(this);
		if (started)player.reset();
		loadedPath = null;
		current = null;
		started = false;
		paused = false;
	}

	boolean isPlayingPaused(){
		return paused;
	}

	boolean isPlayingStarted(){
		return started;
	}

	private void play(Parallel parallel, boolean goingOn){
		handler.removeCallbacks(this);
		AudioClip clip = parallel.timing;
		boolean seamless = goingOn && sequenceBased && clip.path.equals(loadedPath) && clip.msBegin==current.timing.msEnd;
		try{
			if (!clip.path.equals(loadedPath)){
				player.reset();
				loadedPath = null;
				player.setDataSource(clip.path);
				player.prepare();
				loadedPath = clip.path;
			}
			if (!seamless)player.seekTo(clip.msBegin);
			if (!player.isPlaying())player.start();
		}catch(Exception e){
			Setting.debug("media overlay: "+clip.path+" "+e);
			started = false;
			return;
		}
		current = parallel;
		started = true;
		paused = false;
		host.onParallelStart(parallel);
		scheduleEndCheck();
	}

	private void scheduleEndCheck(){
		int left = current.timing.msEnd-player.getCurrentPosition();
		handler.postDelayed(this, Math.max(left, 10));
	}

	@Override
	public void run(){
		if (current==null || paused)return;
		if (player.isPlaying() && player.getCurrentPosition()<current.timing.msEnd){
			scheduleEndCheck();
			return;
		}
		Parallel done = current;
		host.onParallelCompleted(done);
		Parallel next = getParallel(parallels.indexOf(done)+1);
		if (next!=null){
			play(next, true);
		}else{
			stopPlayingParallel();
			host.onParallelsCompleted();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp){
		if (current!=null && !paused)run();
	}
}
