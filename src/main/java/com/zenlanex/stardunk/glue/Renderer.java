/*
 * Connects an Android GL surface to the native game library by forwarding touches, UI requests and
 * lifecycle callbacks to native methods. Most of these are queued with surface.queueEvent so the
 * native code runs on the GL thread. The first onSurfaceChanged initializes the native view,
 * starts sound and launches LoadingThread. That thread's completion is queued back as
 * loadingThreadDone, which creates the OnlineManager and clears loadingInProgress. Touch events
 * travel through a pool of reusable EventDeliver objects filled in the constructor.
 */
package com.zenlanex.stardunk.glue;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;

import com.bytestorm.utils.PoolList;
import com.zenlanex.stardunk.Config;
import com.zenlanex.stardunk.Main;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Renderer implements GLSurfaceView.Renderer, View.OnTouchListener, Config{
    /**
     * Number of EventDeliver objects put into the pool; onTouch drops a touch when the pool gives
     * no free element.
     */
    private static final int POOL_SIZE = 20;
    private static final String TAG = "SD::Glue::RendererJ";
    
    public static final int SET_PREMIUM_STATUS = 1;
    public static final int REVOKE_PREMIUM_STATUS = 2;
    public static final int DO_NOT_CHANGE_PREMIUM_STATUS = 3;
    
    public static final int BUTTON_CANCEL = 1;
    public static final int BUTTON_ACCEPT = 2;
    public static final int BUTTON_OTHER = 3;
    
	private native void touchesBegan(float x, float y);
	private native void touchesMoved(float x, float y);
	private native void touchesEnded(float x, float y);
	private native void initialize(int loaderPtr, int width, int height, String version, boolean use16Textures);
	private native void renderView();
	private native void disposeView();
    private static native void initNative();
    private native void back0();
    private native boolean isInMainMenu();
    private native void showMainMenu0();
    private native void onAlertBoxResult0(int id, int button, int whichButtons);
    private native void loadGameResources(int nativeInstance);
    private native void restoreContext(int ptr);
    private native boolean isFriendCodeEntered0();
    private native void sendStarCode0(String code);
    private native void updateTapPoints0(int points);
    private native void updateFeatures0();
    private native void openStarShop0();
    private native String getStarCode0();
    private native int getBestScore0();
    private native String getFacebookFeedBody0();
    private native String getTwitterStatusBody0();
    private static native void syncProfileAfterPurchase0(int nativeLoader, int upgrade, int premium, String feintUserId, String feintUserKey, String deviceId);
    private native void initAndLoadSounds(SoundEngine engine);
    private native void unlockItemsForAchievement0(String id);
    private native void loadingFinished(int ptr, int onlineManager, String nativeProfile, float longitude, float latitude);
    private native void saveProfileData(int ptr);
	
    static {
    	System.loadLibrary("Game");
    	initNative();
    }
    
	/**
	 * Each element is taken in onTouch on the UI thread and handed back by EventDeliver.run on the
	 * GL thread.
	 */
	PoolList<EventDeliver> events = new PoolList<EventDeliver>(POOL_SIZE);
	
	/**
	 * Last coordinates from a DOWN or MOVE event; UP and CANCEL events reuse them instead of their
	 * own position.
	 */
	private float savedY;
	private float savedX;
	private GLSurfaceView surface;
	/**
	 * Set on the first onSurfaceChanged. After that, surface changes only reset the viewport, and
	 * onSurfaceCreated treats a new surface as a lost context.
	 */
	private boolean resume;
	private String version;

	/**
	 * Created lazily with -1 on the GL thread, passed to initialize and loadingFinished, and
	 * disposed in dispose.
	 */
	Loader glThreadLoader;
	/**
	 * Stays true until loadingThreadDone runs; onSurfaceCreated uses it to choose between a fresh
	 * loader and 0.
	 */
	private boolean loadingInProgress = true;
	
	public Renderer(Main activity, GLSurfaceView surface) {
		this.activity = activity;
		this.surface = surface;
		LocationManager lm = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
		// This may be null, in which case loadingThreadDone reports longitude and latitude as 0.
		location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		for (int i= 0; i < POOL_SIZE; i++) {
			events.addPoolElement(new EventDeliver());
		}
		// If the package lookup throws, the exception is swallowed and version stays null.
		try {
	        PackageManager manager = activity.getPackageManager();
	        PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
	        this.version = info.versionName;
		} catch (Throwable e) {
		}
	}
	
	/**
	 * Carries one touch from the UI thread to the GL thread; run dispatches it and then returns
	 * this object to the pool.
	 */
	class EventDeliver implements Runnable {
		int action;
		float x;
		float y;
		@Override
		public void run() {
			processTouchEvent(action, x, y);
			events.remove(this);
		}
	}
	
	/**
	 * Loads game resources off the GL thread with a temporary 1 MiB loader and disposes it. It
	 * then queues loadingThreadDone so the follow-up work runs on the GL thread.
	 */
	class LoadingThread extends Thread {
		public void run() {
			Loader loader = new Loader(activity, 1024*1024);
			loadGameResources(loader.getNativeInstance());
			loader.dispose();
			surface.queueEvent(new Runnable() {
				
				@Override
				public void run() {
					loadingThreadDone();
				}
			});
		}
	}
	
	public void onDrawFrame(GL10 gl) {
		this.renderView();
	}
	
	private boolean use16Textures(String glRenderer) {
	    // It is false only when the renderer string contains "adreno 200" in any case; for example,
	    // "Adreno 200" gives false.
	    return glRenderer.toLowerCase().indexOf("adreno 200") < 0;
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (this.glThreadLoader == null) {
            this.glThreadLoader = new Loader(activity, -1);
        }
        if (!this.resume) {
            // The renderer string is read here because gl is only usable on the GL thread; it
            // picks the texture mode passed to initialize.
            String glRenderer = gl.glGetString(GL10.GL_RENDERER);
            this.resume = true;
            this.initialize(this.glThreadLoader.getNativeInstance(), width, height, "v" + version, use16Textures(glRenderer));
            SoundEngine se = activity.getSoundEngine();
            initAndLoadSounds(se);
            se.start();
            // Started only after the native view and sounds are set up, since its completion hands
            // control back through loadingThreadDone.
            new LoadingThread().start();
        } else {
            gl.glViewport(0, 0, width, height);
        }
    }
	
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A true value means this is not the first creation, so the native side must rebuild its
		// GL resources.
		if (resume) {
			// context has been lost hence lost all persistent state of ogl
			if (!loadingInProgress) {
				Loader loader = new Loader(activity, 1024*1024);
				restoreContext(loader.getNativeInstance());
				loader.dispose();
			} else {
				// While LoadingThread is still running, no loader is passed, only 0.
				restoreContext(0);
			}
		}
	}
	
	public Location location;
	OnlineManager onlineManager;
	
	public boolean onTouch(View view, MotionEvent event) {
		// sleep for a little bit before queueing the event
		try {
			// This sleep blocks the UI thread for 8 ms on every touch event.
			Thread.sleep(8);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		final int action = event.getAction();
		if(MotionEvent.ACTION_DOWN == action || MotionEvent.ACTION_MOVE == action) {
			savedX = event.getX();
			savedY = event.getY();
		}
		// A null result means the pool is empty; the touch is dropped but still reported as
		// consumed by returning true.
		EventDeliver e = events.addNewChecked();
		if(e != null) {
			e.action = action;
			e.x = savedX;
			e.y = savedY;
			this.surface.queueEvent(e);
		}
		return true;
	}

	/**
	 * Runs on the GL thread from EventDeliver; any action other than these four is ignored.
	 */
	void processTouchEvent(int action, float x, float y) {
		switch(action) {
		case MotionEvent.ACTION_DOWN:
    		touchesBegan(x, y);
    		break;
		case MotionEvent.ACTION_UP:
    	case MotionEvent.ACTION_CANCEL:
    		touchesEnded(x, y);
    		break;
    	case MotionEvent.ACTION_MOVE:
    		touchesMoved(x, y);
    		break;
		}
	}
	
	/**
	 * isInMainMenu is asked on the caller's thread, while back0 runs later on the GL thread. A
	 * false result lets the caller handle back itself.
	 */
	public boolean back() {
		if(!isInMainMenu()) {
			this.surface.queueEvent(backAct);
			return true;
		}
		return false;
	}
	
	public void logIn() {
		this.surface.queueEvent(logInAct);
	}
	
	public void openMenu() {
		this.surface.queueEvent(showMainMenuAct);
	}
	
	public void onAlertBoxResult(final int id, final int button, final int whichButtons) {
		this.surface.queueEvent(new Runnable() {

			@Override
			public void run() {
				onAlertBoxResult0(id, button, whichButtons);
			}
		});
	}
	
	public boolean isFriendCodeEntered() {
		return isFriendCodeEntered0();
	}
	
	public void sendStarCode(final String code) {
		this.surface.queueEvent(new Runnable() {
			@Override
			public void run() {
				sendStarCode0(code);
			}
		});
	}
	
	public void updateTapPoints(final int tapPoints) {
		this.surface.queueEvent(new Runnable() {
			@Override
			public void run() {
				updateTapPoints0(tapPoints);
			}
		});	
	}
	
	public void updateFeatures() {
		this.surface.queueEvent(updateFeaturesAct);
	}
	
	public void openStarShop() {
		this.surface.queueEvent(openStarShopAct);
	}
	
	/**
	 * Skipped while gameViewPtr is 0. It uses a temporary -1 loader built from the given context
	 * and disposes it after saving.
	 */
	public synchronized void saveProfile(Context appContext) {
		if(gameViewPtr != 0) {
			Loader profileLoader = new Loader(appContext, -1);
			saveProfileData(profileLoader.getNativeInstance());
			profileLoader.dispose();
		}
	}
	
	public String getStarCode() {
		return getStarCode0();
	}
	
	public int getBestScore() {
		return getBestScore0();
	}
	
	public String getFacebookFeedBody() {
		return getFacebookFeedBody0();
	}
	
	public String getTwitterStatusBody() {
		return getTwitterStatusBody0();
	}
	
	int gameViewPtr;
	Main activity;
	
	/**
	 * The GL loader is disposed and activity cleared before the native view is torn down; the
	 * online manager exists only once loadingThreadDone has run.
	 */
	public void dispose() {
		if(null != this.glThreadLoader) {
			this.glThreadLoader.dispose();
		}
		this.glThreadLoader = null;
		this.activity = null;
		disposeView();
		if(null != onlineManager) {
			onlineManager.dispose();
		}
	}
	
	private Runnable backAct = new Runnable() {
		@Override
		public void run() {
			back0();
		}
	};
	private Runnable showMainMenuAct = new Runnable() {
		@Override
		public void run() {
			showMainMenu0();
		}
	};
	private Runnable logInAct = new Runnable() {
		@Override
		public void run() {
			// Uses the OnlineManager that loadingThreadDone creates.
			onlineManager.logIn();
		}
	};
	private Runnable updateFeaturesAct = new Runnable() {
		@Override
		public void run() {
			// Ignored until gameViewPtr is nonzero.
			if(gameViewPtr != 0){
				updateFeatures0();
			}
		}
	};
	
	private Runnable openStarShopAct = new Runnable() {
		@Override
		public void run() {
			openStarShop0();
		}
	};

	public void unlockItemsForAchievement(final String achievementId) {
		this.unlockItemsForAchievement0(achievementId);
	}
	
	/**
	 * Holds only the latest friends data sent before the OnlineManager exists, so earlier pending
	 * data is overwritten.
	 */
	String friendsDataToSubmit;
	public void submitFriends(String friendsData) {
		if (onlineManager != null) {
			onlineManager.execute(-1, "/submitFriends", friendsData);
		} else {
			friendsDataToSubmit = friendsData;
		}
	}

	/**
	 * feintUserData[0] and [1] become the user id and key. When the array is null, the id, the key
	 * and deviceId are all passed as null.
	 */
	public static void syncProfileAfterPurchase(Loader loadedProfile, int portion, int premium, String[] feintUserData, String deviceId) {
		if (feintUserData != null) {
			syncProfileAfterPurchase0(loadedProfile.getNativeInstance(), portion, premium, feintUserData[0], feintUserData[1], deviceId);
		} else {
			syncProfileAfterPurchase0(loadedProfile.getNativeInstance(), portion, premium, null, null, null);
		}
	}
	
	/**
	 * Runs on the GL thread. Pending friends data is flushed through the new manager before the
	 * native side is told loading finished.
	 */
	void loadingThreadDone() {
		onlineManager = new OnlineManager(activity, gameViewPtr);
		if (friendsDataToSubmit != null) {
			submitFriends(friendsDataToSubmit);
			friendsDataToSubmit = null;
		}
		float longitude = 0;
		float latitude = 0;
		if (location != null) {
			longitude = (float)location.getLongitude();
			latitude = (float)location.getLatitude();
		}
		loadingFinished(glThreadLoader.getNativeInstance(), onlineManager.getNativeInstance(), null, longitude, latitude);
		onlineManager.start();
		activity.intializationDone();
		// Cleared last, so a context loss before this point still calls restoreContext(0).
		loadingInProgress = false;
	}
}
