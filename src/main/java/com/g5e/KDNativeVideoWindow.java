/*
 * Plays a single video in a SurfaceView laid over the activity's content, with an optional bold
 * caption pinned to the bottom. Playback is driven by a small state machine: mCurrentState tracks
 * what the MediaPlayer is actually doing, while mTargetState records what the caller last asked
 * for, so play() called before preparation finishes is honored in onPrepared. The surface
 * lifecycle controls the player: a video can only be opened once the surface exists, and losing
 * the surface stops playback. Completion, errors, key and touch input are forwarded to native code
 * through m_NativeHandle, which destroy() zeroes so that no later callbacks reach the native side.
 */
package com.g5e;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

//=============================================================================
@SuppressLint("ViewConstructor")
public class KDNativeVideoWindow extends SurfaceView implements SurfaceHolder.Callback,
  MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnPreparedListener,
  MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
  /**
   * Scaling mode values used by onMeasure; any value other than FIT is treated as FILL.
   */
  private static final int KD_VIDEOWINDOWSCALING_ASPECT_FIT        = 0;
  private static final int KD_VIDEOWINDOWSCALING_ASPECT_FILL       = 1;

  private static final int STATE_ERROR = -1;
  private static final int STATE_IDLE = 0;
  private static final int STATE_PREPARING = 1;
  private static final int STATE_PREPARED = 2;
  private static final int STATE_PLAYING = 3;
  private static final int STATE_PAUSED = 4;
  private static final int STATE_PLAYBACK_COMPLETED = 5;
  
  protected KDNativeContext  m_NativeContext;
  protected long    m_NativeHandle;
  protected float   m_VideoVolume = 1.0F;
  protected String  m_URL = "";
  protected int       m_ScalingMode;
  protected TextView  m_TextView;
  
  /**
   * Current and target states diverge while the player is preparing or when no player exists; for
   * example after setURL followed by play(), current is PREPARING and target is PLAYING until
   * onPrepared starts playback.
   */
  private int         mCurrentState = STATE_IDLE;
  private int         mTargetState = STATE_IDLE;
  private SurfaceHolder mSurfaceHolder;
  private MediaPlayer mMediaPlayer;
  protected boolean    m_WasPlayingWhenFocusLost;
  private int         mVideoWidth;
  private int         mVideoHeight;
  
  //===========================================================================
  public KDNativeVideoWindow( KDNativeContext nativeContext, long nativeHandle )
  {
    super( nativeContext.getActivity() );
    setFocusableInTouchMode( true );
    // Places this surface above an ordinary SurfaceView in the same window, so the video shows
    // over the native rendering surface.
    setZOrderMediaOverlay( true );
    m_NativeContext = nativeContext;
    m_NativeHandle = nativeHandle;
    // Registering for surface callbacks lets surfaceCreated open the video and surfaceDestroyed
    // stop it.
    getHolder().addCallback( this );
    mCurrentState = STATE_IDLE;
    mTargetState = STATE_IDLE;
  }

  //===========================================================================
  private boolean isInPlaybackState()
  {
    // MediaPlayer calls such as start, pause or getCurrentPosition are only valid once preparation
    // has finished, so every query and command checks this first.
    return mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING;
  }
  
  //===========================================================================
  private void openVideo()
  {
    // When setURL runs before the surface exists, nothing is opened here; surfaceCreated calls
    // openVideo again later with the stored URL.
    if ( mSurfaceHolder == null )
    {
      // the surface has not been created yet
      return;
    }
    // The target state is kept so that a play() requested before this reopen still starts the new
    // video once it is prepared.
    release( false );

    try
    {
      mMediaPlayer = new MediaPlayer();
      mMediaPlayer.setOnPreparedListener( this );
      mMediaPlayer.setOnVideoSizeChangedListener( this );
      mMediaPlayer.setOnCompletionListener( this );
      mMediaPlayer.setOnErrorListener( this );

      // A colon means the string is treated as a URI; anything else is opened as an asset path
      // through the native context.
      if ( m_URL.contains( ":" ) ) // probably a valid URI
        mMediaPlayer.setDataSource( getContext(), Uri.parse( m_URL ) );
      else
      {
        AssetFileDescriptor afd = m_NativeContext.openAssetFd( m_URL );
        try
        {
          mMediaPlayer.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
        }
        finally
        {
          // The descriptor may be closed as soon as setDataSource returns or throws, because the
          // player holds its own reference.
          afd.close();
        }
      }
      mMediaPlayer.setDisplay( mSurfaceHolder );
      mMediaPlayer.setAudioStreamType( AudioManager.STREAM_MUSIC );
      mMediaPlayer.setVolume( m_VideoVolume, m_VideoVolume );
      mMediaPlayer.setScreenOnWhilePlaying( true );
      mMediaPlayer.prepareAsync();
      // Only the state is set here; playback starts in onPrepared if the target state asks for it.
      mCurrentState = STATE_PREPARING;
    }
    catch ( Throwable e )
    {
        Log.w( "KDVideoWindow", "Unable to open '" + m_URL + "', " + e );
        // The player may be null or only partly configured here; onError ignores its player
        // argument, so the failure still reaches native code and both states become ERROR.
        onError( mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0 );
    }
  }
  
  //===========================================================================
  private void realizeText()
  {
    // A caption created before the window is attached is kept detached until realize() calls this
    // again.
    if ( getParent() == null )
      return;
    if ( m_TextView != null )
    {
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM );
      ((Activity) getContext()).addContentView( m_TextView, params );
    }
  }
  
  //===========================================================================
  private void release( boolean cleartargetstate )
  {
    if ( mMediaPlayer != null )
    {
      mMediaPlayer.reset();
      mMediaPlayer.release();
      mMediaPlayer = null;
      mCurrentState = STATE_IDLE;
      // Passing false keeps the caller's requested state across a reopen; stop and destroy pass
      // true.
      if ( cleartargetstate )
        mTargetState = STATE_IDLE;
    }
  }

  //===========================================================================
  public void destroy()
  {
    // Zeroing the handle first means any completion, error or delayed stop notification arriving
    // later is not forwarded to native code.
    m_NativeHandle = 0;
    if ( getParent() != null )
    {
      if ( m_TextView != null )
        ((ViewGroup) m_TextView.getParent()).removeView( m_TextView );
      ((ViewGroup) getParent()).removeView( this );
    }
    release( true );
  }

  //===========================================================================
  public int getPlaybackTime()
  {
    return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
  }

  //===========================================================================
  public int getScaling()
  {
    return m_ScalingMode;
  }
  
  //===========================================================================
  public String getText()
  {
    return m_TextView == null ? null : m_TextView.getText().toString();
  }
  
  //===========================================================================
  public String getURL()
  {
    return m_URL;
  }
  
  //===========================================================================
  public float getVolume()
  {
    return m_VideoVolume;
  }
  
  //===========================================================================
  public boolean isPlaying()
  {
    return isInPlaybackState() && mMediaPlayer.isPlaying();
  }
  
  //===========================================================================
  @Override
  public void onCompletion( MediaPlayer mp )
  {
    mCurrentState = STATE_PLAYBACK_COMPLETED;
    mTargetState = STATE_PLAYBACK_COMPLETED;
    // A completed video stays completed; play() can restart it because completion still counts as
    // a playback state.
    if ( m_NativeHandle != 0 )
      kdHandlePlaybackFinished( m_NativeHandle );
  }
  
  //===========================================================================
  @Override
  public boolean onError( MediaPlayer mp, int what, int extra )
  {
    mCurrentState = STATE_ERROR;
    mTargetState  = STATE_ERROR;
    if ( m_NativeHandle != 0 )
      kdHandleError( m_NativeHandle );
    // Returning true tells MediaPlayer the error was handled, so it does not also call
    // onCompletion.
    return true;
  }
  
  //===========================================================================
  @Override
  public boolean onKeyDown( int keyCode, KeyEvent keyEvent )
  {
    // The native side decides whether the key event is consumed; the window receives keys because
    // realize() requests focus.
    return KDNativeWindow.nativeOnKeyEvent( m_NativeHandle, keyEvent.getAction(), keyEvent.getKeyCode(), keyEvent );
  }
  
  //===========================================================================
  @Override
  protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
  {
    int width = getDefaultSize( mVideoWidth, widthMeasureSpec );
    int height = getDefaultSize( mVideoHeight, heightMeasureSpec );
    // Without a known video size the default measured size is kept. Example: a 1280x720 video in a
    // 1080x1920 space gives scale_x 0.84375 and scale_y about 2.667; FIT uses the smaller and
    // measures 1080x607, FILL uses the larger and measures 3413x1920, overflowing the screen
    // horizontally.
    if ( mVideoWidth > 0 && mVideoHeight > 0 )
    {
      float scale_x = (float) width / mVideoWidth;
      float scale_y = (float) height / mVideoHeight;
      float scale = m_ScalingMode == KD_VIDEOWINDOWSCALING_ASPECT_FIT ? Math.min( scale_x, scale_y ) : Math.max( scale_x, scale_y );
      width = (int) ( mVideoWidth * scale );
      height = (int) ( mVideoHeight * scale );
    }
    setMeasuredDimension( width, height );
  }
  
  //===========================================================================
  @Override
  public void onPrepared( MediaPlayer mp )
  {
    mCurrentState = STATE_PREPARED;
    // A play() issued while preparing only set the target, so playback is started here.
    if ( mTargetState == STATE_PLAYING )
    {
      play();
    }
  }
  
  //===========================================================================
  @SuppressLint( "ClickableViewAccessibility" )
  @Override
  public boolean onTouchEvent( MotionEvent motionEvent )
  {
    return KDNativeWindow.nativeOnPointerEvent( m_NativeHandle, motionEvent );
  }
  
  //===========================================================================
  @Override
  public void onVideoSizeChanged( MediaPlayer mp, int width, int height )
  {
    // Sizes are read from the player rather than the arguments; a zero size, as for audio-only
    // sources, leaves the surface and layout unchanged.
    mVideoWidth = mp.getVideoWidth();
    mVideoHeight = mp.getVideoHeight();
    if ( mVideoWidth != 0 && mVideoHeight != 0 )
    {
      // Fixing the buffer size to the video size lets the surface scale it to the measured view
      // size.
      getHolder().setFixedSize( mVideoWidth, mVideoHeight );
      requestLayout();
    }
  }
  
  //===========================================================================
  @Override
  public void onWindowFocusChanged( boolean hasWindowFocus )
  {
    // Playback resumes on focus regain only if it was actually running when focus was lost, so a
    // video paused by the caller stays paused.
    if ( !hasWindowFocus )
    {
      m_WasPlayingWhenFocusLost = isPlaying();
      if ( m_WasPlayingWhenFocusLost )
        pause();
    }
    else if ( m_WasPlayingWhenFocusLost ) 
      play();
    super.onWindowFocusChanged( hasWindowFocus );
  }
  
  //===========================================================================
  public void pause()
  {
    if ( isPlaying() )
    {
      mMediaPlayer.pause();
      mCurrentState = STATE_PAUSED;
    }
    // The target is set even if nothing was playing, so a video still preparing will not start by
    // itself in onPrepared.
    mTargetState = STATE_PAUSED;
  }
  
  //===========================================================================
  public void play()
  {
    // Outside a playback state this only records the request; onPrepared or surfaceChanged acts on
    // it later.
    if ( isInPlaybackState() )
    {
      mMediaPlayer.start();
      mCurrentState = STATE_PLAYING;
    }
    mTargetState = STATE_PLAYING;
  }
  
  //===========================================================================
  public void realize()
  {
    // A window can be attached only once; calling realize twice throws.
    if ( getParent() != null )
      throw new Error( "Window already realized" );

    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT,
      Gravity.CENTER );
    ((Activity) getContext()).addContentView( this, params );
    realizeText();
    // Focus is needed for onKeyDown to receive key events.
    requestFocus();
  }
  
  //===========================================================================
  public void setScaling( int scalingMode )
  {
    m_ScalingMode = scalingMode;
  }
  
  //===========================================================================
  public void setText( String text )
  {
    if ( m_TextView == null )
    {
      // An empty string with no caption view yet creates nothing; once the view exists, empty text
      // just clears it.
      if ( text.isEmpty() )
        return;
      m_TextView = new TextView( getContext() );
      m_TextView.setGravity( Gravity.CENTER );
      m_TextView.setTextColor( Color.WHITE );
      m_TextView.setTypeface( null, Typeface.BOLD );
      // Tablets get a larger caption size.
      m_TextView.setTextSize( KDUtils.isTablet( getContext() ) ? 32.0F : 18.0F );
      m_TextView.setShadowLayer( 2.0F, 0.0F, 0.0F, Color.BLACK );
      realizeText();
    }
    m_TextView.setText( text );
  }
  
  //===========================================================================
  public void setURL( String url )
  {
    // Setting the same URL again does not reopen or restart the video.
    if ( m_URL.equals( url ) )
      return;
    m_URL = url;
    openVideo();
    requestLayout();
    invalidate();
  }
  
  //===========================================================================
  public void setVolume( float volume )
  {
    m_VideoVolume = volume;
    // the stored volume is applied in openVideo() when no player exists yet
    if ( mMediaPlayer != null )
      mMediaPlayer.setVolume( m_VideoVolume, m_VideoVolume );
  }
  
  //===========================================================================
  public void stop()
  {
    release( true );
    // The notification is dispatched asynchronously and checks the handle when it runs, so a
    // destroy() before then suppresses it.
    KDNativeContext.dispatchMainAsync( () -> {
      if ( m_NativeHandle != 0 )
        kdHandlePlaybackFinished( m_NativeHandle );
    } );
  }
  
  //===========================================================================
  @Override
  public void surfaceChanged( SurfaceHolder holder, int format, int width, int height )
  {
    boolean wasPlaying = mTargetState == STATE_PLAYING;
    // Playback resumes only when the caller wants it playing and the new surface size matches the
    // video size.
    boolean samesize = mVideoWidth == width && mVideoHeight == height;
    if ( mMediaPlayer != null && wasPlaying && samesize )
      play();
  }

  //===========================================================================
  @Override
  public void surfaceCreated( SurfaceHolder surfaceHolder )
  {
    mSurfaceHolder = surfaceHolder;
    openVideo();
  }

  //===========================================================================
  @Override
  public void surfaceDestroyed( SurfaceHolder surfaceHolder )
  {
    mSurfaceHolder = null;
    // Losing the surface releases the player and reports playback as finished to native code.
    stop();
  }

  //===========================================================================
  static native void kdHandleError( long handle );
  static native void kdHandlePlaybackFinished( long handle );
}
