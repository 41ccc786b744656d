package app.menu;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Single shared instance, with each player built on its own thread. Volume 0 means muted: nothing
 * plays and play() only records the path and loop count.
 */
public final class MusicPlayer implements Runnable {
   private static MusicPlayer instance;
   private Player player;
   private VolumeControl volumeControl;
   // volatile: play() waits on another thread for run() to clear it
   private volatile Thread playerThread;
   private int loopCount;
   private int volume = 0;
   public String musicPath;

   private MusicPlayer() {
   }

   public static MusicPlayer getInstance() {
      if ( instance == null ) {
         instance = new MusicPlayer();
      }
      return instance;
   }

   public final void setVolume( int vol ) {
      // A nonzero level with no player starts a track that play() recorded while muted, since no
      // thread was made then.
      if ( vol != 0 ) {
         boolean wasStopped = volume == 0;
         volume = vol;
         if ( volumeControl != null ) {
            volumeControl.setLevel( vol );
         } else if ( wasStopped && musicPath != null ) {
            // clear the path so play() does not treat it as already playing
            String path = musicPath;
            musicPath = null;
            play( path, loopCount );
         }
         return;
      }

      volume = 0;
      stop();
   }

   public final void play( String path, int loops ) {
      if ( path == null ) {
         System.out.println( "music = 1" );
         stop();
         return;
      }
      if ( path.equals( "" ) ) {
         System.out.println( "music = 2" );
         stop();
         return;
      }
      // Asking for the current path again does not restart it. stop() clears musicPath so the
      // track can be replayed.
      if ( path.equals( musicPath ) ) {
         System.out.println( "music = 3" );
         return;
      }

      // Waits in 100 ms steps for the previous loader thread to end, so two threads never build
      // players at once and the player it built is stopped, not left playing.
      while ( playerThread != null ) {
         try {
            Thread.sleep( 100L );
         } catch ( Exception e ) {
         }
      }

      if ( player != null ) {
         stop();
      }

      musicPath = path;
      loopCount = loops;
      if ( volume > 0 ) {
         playerThread = new Thread( this );
         playerThread.start();
      }
   }

   /**
    * Volume and loop count are applied before start. Any error (a missing or unreadable tune) is
    * dropped, and playerThread is cleared either way so play() stops waiting.
    */
   public final void run() {
      try {
         player = Manager.createPlayer( this.getClass().getResourceAsStream( musicPath ),
               "audio/midi" );
         if ( player.getState() == Player.UNREALIZED ) {
            player.realize();
         }
         if ( player.getState() == Player.REALIZED ) {
            player.prefetch();
         }
         volumeControl = (VolumeControl) ((Controllable) player).getControl( "VolumeControl" );
         volumeControl.setLevel( volume );
         player.setLoopCount( loopCount );
         player.start();
      } catch ( MediaException e ) {
      } catch ( Exception e ) {
      }
      playerThread = null;
   }

   public final void stop() {
      try {
         if ( player != null ) {
            if ( player.getState() == Player.STARTED ) {
               player.stop();
            }
            if ( player.getState() == Player.PREFETCHED ) {
               player.deallocate();
            }
            player.close();
            player = null;
            volumeControl = null;
         }
      } catch ( Exception e ) {
      }
      musicPath = null;
   }

   /**
    * Unlike stop(), this leaves musicPath set, so play() with the same path then returns without
    * starting anything.
    */
   public void close() {
      if ( this.player == null ) return;

      try {
         if ( this.player.getState() == Player.STARTED ) {
            this.player.stop();
         }
         this.player.deallocate();
         this.player.close();
         this.player = null;
      } catch ( Exception e ) {
         e.printStackTrace();
      }
   }

   public String getMusicPath() {
      return this.musicPath;
   }

   public int getVolume() {
      return this.volume;
   }
}
