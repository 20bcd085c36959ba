/*
 * Plays tracks on a remote Cast device instead of the phone, as one PlayMode the MediaController
 * can switch to. The constructor starts device discovery and a one-second polling loop that copies
 * the remote duration and position into the fields the getters read. showConnectMenu lets the user
 * pick a device; the device callbacks then set or clear mDevice and tell the MediaController that
 * its play modes changed. onTrackChanged launches the current track on the device. mMediaControl
 * exists only after that launch succeeds, so play, pause, seek and reset do nothing before then.
 */
package com.drarelio.pristineclassical.Media;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.device.DevicePicker;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.discovery.provider.CastDiscoveryProvider;
import com.connectsdk.service.CastService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.sessions.LaunchSession;
import com.drarelio.pristineclassical.AppController;
import com.drarelio.pristineclassical.AppStateMachine;
import com.drarelio.pristineclassical.MainActivity;

import java.util.List;

public class ConnectPlayMode extends PlayMode implements ConnectableDeviceListener, AudioManager.OnAudioFocusChangeListener {
	
	
    /**
     * The previous play state reported by the device; end-of-track detection compares it with each
     * new state.
     */
    private MediaControl.PlayStateStatus mLastState;
  
	
    
    private IntentFilter mNoisyIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * When audio output is about to become noisy, such as headphones being unplugged, pauses
     * through the app's MediaController, but only if the app state is Playing.
     */
    private BroadcastReceiver mNoisyReciever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("LocalPlayMode", "Got action: " + intent.getAction());
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                Log.i("LocalPlayMode", "Becoming Noisy");

                AppController app = AppController.getInstance();
                if (app.getState().is(AppStateMachine.State.Playing)) {
                    app.getMediaController().pause();
                }

            }
        }
    };

    /**
     * True only between a granted play and the next pause, reset, prepare, disconnect or track
     * change, so a Finished state caused by those steps is not taken as the natural end of a
     * track.
     */
    private boolean mListenForEnd = false;
 
    /**
     * Static hooks that other code may set; each is run, when non-null, after device availability
     * or the chosen device changes.
     */
    public static Runnable devicesAvailableChanged;
	private DiscoveryManager mDiscoveryManager;
	private ConnectableDevice mDevice;
	/**
	 * Recomputed on every discovery event as whether the discovery manager knows of at least one
	 * device.
	 */
	private boolean mAreDevicesAvailable = false;
	
	private LaunchSession mLaunchSession;
	private MediaControl mMediaControl;
    public static Runnable deviceChanged;
	
	public static ConnectPlayMode instance;
	
	

	@Override
	public boolean isConnected() {
        // True as soon as a device is picked in the connect menu, before its connection is ready,
        // and false again after onDeviceDisconnected or onConnectionFailed.
        return mDevice != null;
	}
	
    // A PlaybackStateCompat state: stopped, paused, playing, or buffering while a launch is
    // pending.
    private int mState;

    public ConnectPlayMode(Context context, MediaController mediaController) {
        super(context, mediaController);
       
        instance = this;
        
        DiscoveryManager.init(mContext.getApplicationContext()); 
        mDiscoveryManager = DiscoveryManager.getInstance();

        // Only the Cast service and its discovery provider are registered, so only Cast devices
        // are found.
        mDiscoveryManager.registerDeviceService(CastService.class, CastDiscoveryProvider.class);
        
        mDiscoveryManager.start();
        mDiscoveryManager.addListener(new DiscoveryManagerListener() {
		
			@Override
			public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
				onDevicesAvailableChanged();
			}
			
			@Override
			public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
				onDevicesAvailableChanged();
			}
			
			@Override
			public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
				onDevicesAvailableChanged();
			}
			
			@Override
			public void onDiscoveryFailed(DiscoveryManager manager,
					ServiceCommandError error) {
				// A failed discovery is handled like any other change, so availability is
				// recounted from whatever devices are still known.
				onDevicesAvailableChanged();
			}
		});

        mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        
        // Instantiate our Progress Handler and let it run the update loop
        mProgressHandler = new Handler();
        // Each tick hops to the main looper, asks the device for duration and position, and
        // reschedules itself one second later. The answers arrive asynchronously, so the fields
        // can lag up to one tick behind the device. Without a media control a tick only
        // reschedules, so the loop keeps running whether or not a device is connected.
        mProgressUpdate = new Runnable() {
            @Override
            public void run() {
            	
            	Handler mainHandler = new Handler(mContext.getMainLooper());
            	Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                		if (mMediaControl != null) {
	                    	mMediaControl.getDuration(new MediaControl.DurationListener() {
	            				
	            				@Override
	            				public void onSuccess(Long object) {
	            					mDuration = object;
	            				}
	            				
	            				@Override
	            				public void onError(ServiceCommandError error) { }
	            			});
	            			
	            			mMediaControl.getPosition(new  MediaControl.PositionListener() {
	            				
	            				@Override
	            				public void onSuccess(Long object) {
	            					mProgress = object;
	            				}
	            				
	            				@Override
	            				public void onError(ServiceCommandError error) { }
	            			});
                		}
                		mProgressHandler.postDelayed(mProgressUpdate, 1000);
                    }
                }; 
                mainHandler.post(myRunnable);
            }
        };
        // Starts the polling loop at construction, before any device is connected.
        mProgressUpdate.run();
    }
    
    public ConnectableDevice getDevice() {
    	return mDevice;
    }
    
    private long mDuration;
	private long mProgress;
	private final Runnable mProgressUpdate;
    private final Handler mProgressHandler;
	private AudioManager mAudioManager;
    
    /**
     * Clears end detection first so the stop caused by disconnecting is not reported as a finished
     * track; the device fields themselves are cleared in onDeviceDisconnected.
     */
    public void disconnect() {
    	mListenForEnd = false;
    	if (mDevice != null) {
    		mDevice.disconnect();
    		if (deviceChanged != null) deviceChanged.run();
    	}
    }

	private void onDevicesAvailableChanged() {
		mAreDevicesAvailable = mDiscoveryManager.getAllDevices().size() > 0;
		if (devicesAvailableChanged != null) devicesAvailableChanged.run();
	}

    @Override
    public void onReset() {
    	
        if (mMediaControl != null) {
        	mListenForEnd = false;
        	mState = PlaybackStateCompat.STATE_STOPPED;
        	mAudioManager.abandonAudioFocus(this);
        	// The remote track is paused rather than stopped, so a later play continues the same
        	// launch session.
        	mMediaControl.pause(null);

        }
    }

    @Override
    public void onPlay() {
    	

        if (mMediaControl != null) {
        	mState = PlaybackStateCompat.STATE_PLAYING;

            // Audio focus is requested on the phone even though the sound plays remotely, so
            // another app taking focus pauses the cast stream through onAudioFocusChange.
            int audioFocusSuccess = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            // When focus is refused, nothing is sent to the device and the app's MediaController
            // is asked to pause instead.
            if (audioFocusSuccess != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                AppController app = AppController.getInstance();
                app.getMediaController().pause();
            } else {
                mMediaControl.play(null);
                mListenForEnd = true;

            }
        }
    }

    @Override
    public void onPause() {
    	
        if (mMediaControl !=null) {
        	mAudioManager.abandonAudioFocus(this);
            mListenForEnd = false;
        	mState = PlaybackStateCompat.STATE_PAUSED;
            mMediaControl.pause(null);
        }
    }

    @Override
    public void onPreloadTrack(String mp3Url) {
    }

    @Override
    public void onTrackChanged() {
    	
        // mState becomes STATE_BUFFERING while the launch is still pending. A successful launch
        // later sets STATE_PLAYING and resumes playback.
        mListenForEnd = false;
        mState = PlaybackStateCompat.STATE_STOPPED;
        setupRemoteMediaPlayer();
        mState = PlaybackStateCompat.STATE_BUFFERING;
    }

    @Override
    public void onPrepare() {
        mListenForEnd = false;
    	onReset();
    }

    @Override
    public void onSeek(int seconds) {
        if (mMediaControl != null) {
            // The remote control takes milliseconds, so a seek to 90 seconds sends 90000.
            mMediaControl.seek(1000 * seconds, null);
        }
        
    }
    
    @Override
    public void onSeekPercent(final float percent) {
    	if (mMediaControl != null) {
    		// percent is a fraction of the whole, multiplied by the device's duration in
    		// milliseconds once it answers: 0.25 of a 240000 ms track seeks to 60000 ms. No seek
    		// happens if the duration query fails.
    		mMediaControl.getDuration(new MediaControl.DurationListener() {
				
				@Override
				public void onSuccess(Long object) {
					mMediaControl.seek((long) (object.longValue() * percent), null);
				}
				
				@Override
				public void onError(ServiceCommandError error) { }
			});
    	}
    }

    @Override
    public int getProgressSeconds() {


        // mProgress is in milliseconds and is truncated to whole seconds, so 125900 ms reports
        // 125.
        return mMediaControl == null ? 0 : (int) (mProgress / 1000);
    }

    @Override
    public int getDuration() {

        return mMediaControl == null ? 0 : (int) (mDuration / 1000);
    }

    /**
     * Needs mDevice and mTrackData to be set, since both are dereferenced without a check.
     */
    private void setupRemoteMediaPlayer() {
      
        // CASTING
      
        String mimeType = "audio/mp3";
        // Any URL containing .flac anywhere, even in its query, is sent as audio/flac; every other
        // URL is declared audio/mp3.
        if (mTrackData.getPlayUrl().contains(".flac")) {
        	mimeType = "audio/flac";
        }
        MediaInfo mediaInfo = new MediaInfo.Builder(mTrackData.getPlayUrl(), 
				mimeType)
				.setTitle(mTrackData.getTrackTitle())
				.setDescription(mTrackData.getAlbumTitle())
				.setIcon(mTrackData.getAlbumArtUrl())
				.build(); 
        
        MediaPlayer.LaunchListener listener = new MediaPlayer.LaunchListener() {
			
			@Override
			public void onSuccess(MediaPlayer.MediaLaunchObject object) {
				mLaunchSession = object.launchSession;
				mMediaControl = object.mediaControl;
				
				// A completed track is reported only on a step from Playing to Finished while
				// mListenForEnd is set, so a stop after a pause or a track change is not counted.
				mMediaControl.subscribePlayState(new MediaControl.PlayStateListener() {
					
					@Override
					public void onSuccess(MediaControl.PlayStateStatus object) {
						if (mListenForEnd && mLastState == MediaControl.PlayStateStatus.Playing && object == MediaControl.PlayStateStatus.Finished) { 
							AppController app = AppController.getInstance();
							app.getMediaController().trackCompleted();
						}
						mLastState = object;	
					}
					
					@Override
					public void onError(ServiceCommandError error) {	
					}
				});
				
				// Resuming goes through the app's MediaController rather than the device directly,
				// which keeps the app's state in step with the new launch.
				mState = PlaybackStateCompat.STATE_PLAYING;
				AppController app = AppController.getInstance();
				app.getMediaController().resume();
			}
			
			@Override
			public void onError(ServiceCommandError error) {
				Log.d("App Tag", "Connect error: " + error);
			}
		};

		mDevice.getMediaPlayer().playMedia(mediaInfo, false, listener);
    }

	@Override
	public void onDeviceReady(ConnectableDevice device) {
		// A device that cannot play audio is disconnected instead of being adopted.
		if (device.hasCapability(MediaPlayer.Play_Audio)) {
			mDevice = device;
			if (deviceChanged != null) deviceChanged.run();
            mMediaController.onPlayModesChanged();
		} else {
			device.disconnect();
		}
	}

	@Override
	public void onDeviceDisconnected(ConnectableDevice device) {
		Log.i("ConnectPlayMode", "onDeviceDisconnected");
		// Events for any other device are ignored. Clearing mMediaControl here turns every
		// playback method into a no-op until a new launch succeeds.
		if (mDevice != null && mDevice.equals(device)) {
			mDevice.removeListener(this);
			mDevice = null;
			if (deviceChanged != null) deviceChanged.run();
			mMediaControl = null;
			mLaunchSession = null;
			mAudioManager.abandonAudioFocus(this);
            mMediaController.onPlayModesChanged();
		}
	}

	@Override
	public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType type) {
	}

	@Override
	public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {
		
	}

	@Override
	public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
		mDevice.removeListener(this);
		mDevice = null;
		if (deviceChanged != null) deviceChanged.run();
	}
	
	public void showConnectMenu() {
		final ConnectPlayMode mode = this;
		AdapterView.OnItemClickListener onDeviceSelected = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
            	// mDevice is set and this object attached as listener before connect, so
            	// onDeviceReady, onDeviceDisconnected and onConnectionFailed for the picked device
            	// all arrive here.
            	mDevice = (ConnectableDevice)parent.getItemAtPosition(position);
            	
    			mDevice.addListener(mode);
            	mDevice.connect();
            	if (deviceChanged != null) deviceChanged.run();
            }

        };
        DevicePicker picker = new DevicePicker(MainActivity.latestInstance); 
		AlertDialog pickerDialog = picker.getPickerDialog("Stream to device", onDeviceSelected); 
		pickerDialog.show();
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Every kind of focus loss pauses the app outright, including the one that would allow
		// ducking, and regaining focus resumes; other values are ignored.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
        	AppController app = AppController.getInstance();
        	app.getMediaController().pause();
        }
        else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
        	AppController app = AppController.getInstance();
        	app.getMediaController().pause();
        }
        else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
        	AppController app = AppController.getInstance();
        	app.getMediaController().pause();
        }

        // Resume playback 
        else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
        	AppController app = AppController.getInstance();
        	app.getMediaController().resume();
        }
	}


    public boolean areDevicesAvailable() {
        return mAreDevicesAvailable;
    }
}
