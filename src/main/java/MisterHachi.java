import javax.microedition.midlet.MIDlet;

public class MisterHachi extends MIDlet {
    static MisterHachi app;
    static GameCanvas gameLoop;
    
    private static Thread loopThread;

    public void pauseApp() {
        GameCanvas.pause();
    }

    public void destroyApp(boolean unconditional) {
    }

    public void startApp() {
        if (app == null)
            initApp();
        GameCanvas.startDisplay();
    }

    public void initApp() {
        // GameCanvas's constructor reads app, so it must be set before the engine is created.
        app = this;
        
        gameLoop = new GameCanvas();
        loopThread = new Thread(gameLoop);
        loopThread.start();
    }
}
